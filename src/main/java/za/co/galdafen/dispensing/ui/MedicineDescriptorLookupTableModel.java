/*
 * Presents a ListLoaderViewModel's entries as a two-column table: the description string, and the
 * entry itself for indicator rendering. An observable-list listener turns element additions,
 * removals, replacements and property changes into the matching row events. Swapping the view
 * model moves that listener and fires a full data change. The bill and type pick the dispensing
 * rule used for prices: the bill's medical aid option, or otherwise the private option, with acute
 * rules for type 0 and chronic rules for any other type.
 */
package za.co.galdafen.dispensing.ui;

import java.util.List;

import org.jdesktop.observablecollections.ObservableList;
import org.jdesktop.observablecollections.ObservableListListener;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.dispensing.DispensingRule;
import za.co.galdafen.medicalaids.Option;

public class MedicineDescriptorLookupTableModel extends AbstractMedicineLookupTableModel<AbstractMedicineDescriptorViewModel> {

	public static final int COLUMN_DESCRIPTION = 0;
	public static final int COLUMN_INDICATORS = 1;

	private String filter;
	private Bill bill;
	private int type;
	private ListLoaderViewModel viewModel;

	protected ObservableListListener itemsListener = new ObservableListListener() {

		@Override
		public void listElementsRemoved(final ObservableList sourceList, final int index, final List oldChildren) {
			// Removing n elements at index covers rows index to index+n-1, so 3 removed at index 5
			// gives rows 5 to 7. The max keeps the range valid when no children are reported.
			MedicineDescriptorLookupTableModel.this.fireTableRowsDeleted(index, index + Math.max(0, oldChildren.size() - 1));
		}

		@Override
		public void listElementsAdded(final ObservableList sourceList, final int index, final int length) {
			// Two elements added at index 4 give rows 4 to 5.
			MedicineDescriptorLookupTableModel.this.fireTableRowsInserted(index, index + length - 1);
		}

		@Override
		public void listElementReplaced(final ObservableList sourceList, final int index, final Object oldChild) {
			MedicineDescriptorLookupTableModel.this.fireTableRowsUpdated(index, index);
		}

		@Override
		public void listElementPropertyChanged(final ObservableList sourceList, final int index) {
			MedicineDescriptorLookupTableModel.this.fireTableRowsUpdated(index, index);
		}

	};

	private MedicineDescriptorIconProvider[] iconProviders;

	public MedicineDescriptorLookupTableModel() {
		this(null, 0);
	}

	public MedicineDescriptorLookupTableModel(final Bill bill, final int type) {
		this.bill = bill;
		this.type = type;
	}

	@Override
	public int getRowCount() {
		// With no view model the table shows zero rows, so it can be installed before a model is
		// set.
		return this.viewModel == null ? 0 : this.viewModel.getEntries().size();
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public Object getValueAt(final int rowIndex, final int colIndex) {
		@SuppressWarnings("unchecked")
		ObservableList<AbstractMedicineDescriptorViewModel> rows = this.viewModel.getEntries();
		AbstractMedicineDescriptorViewModel medicineModel = rows.get(rowIndex);

		switch (colIndex) {
		case MedicineDescriptorLookupTableModel.COLUMN_DESCRIPTION:
			return medicineModel.getDescription();
		case MedicineDescriptorLookupTableModel.COLUMN_INDICATORS:
			// The indicator column returns the whole entry so that a renderer can read its flags.
			return rows.get(rowIndex);
		default:
			return null;
		}
	}

	@Override
	public Class<?> getColumnClass(final int colIndex) {
		switch (colIndex) {
		case MedicineDescriptorLookupTableModel.COLUMN_DESCRIPTION:
			return String.class;
		case MedicineDescriptorLookupTableModel.COLUMN_INDICATORS:
			return AbstractMedicineDescriptorViewModel.class;
		default:
			return Object.class;
		}
	}

	private double getStandardPrice(final Medicine medicine) {
		return this.getDispensingRule().getStandardPrice(medicine, medicine.getStandardDispensingQty(), false);
	}

	private double getMedAidPrice(final Medicine medicine) {
		// This dereferences bill, so it needs a bill to be set.
		return this.getDispensingRule().getMedicalAidPrice(medicine, medicine.getStandardDispensingQty(), false, this.bill.isAuthorised());
	}

	private DispensingRule getDispensingRule() {
		// With no bill, or a bill without a medical aid option, the private option is used.
		Option option = this.bill != null && this.bill.getMedicalAidOption() != null ? this.bill.getMedicalAidOption() : Option.getPrivateOption();
		return (this.type == 0 ? option.getAcuteDispensingRule() : option.getChronicDispensingRule());
	}

	@Override
	public AbstractMedicineDescriptorViewModel getEntryAt(final int row) {
		// A negative row, such as -1 for no selection, yields null.
		return row < 0 ? null : this.viewModel.getEntries().get(row);
	}

	public ListLoaderViewModel getViewModel() {
		return this.viewModel;
	}

	public void setViewModel(final ListLoaderViewModel viewModel) {
		// Setting the same instance again does nothing. Otherwise the listener moves to the new
		// entries and the whole table is refreshed.
		if (this.viewModel != viewModel) {
			ListLoaderViewModel oldViewModel = this.viewModel;
			if (oldViewModel != null) {
				oldViewModel.getEntries().removeObservableListListener(this.itemsListener);
			}
			this.viewModel = viewModel;
			if (viewModel != null) {
				viewModel.getEntries().addObservableListListener(this.itemsListener);
			}
			this.fireTableDataChanged();
		}
	}

}
