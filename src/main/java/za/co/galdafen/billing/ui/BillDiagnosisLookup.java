/*
 * Provides a popup lookup, attached to a text component, for picking one of the diagnoses already
 * recorded on a bill. The table model gathers the bill's primary, secondary and per-item diagnoses
 * whose code starts with the typed filter, sorts them by code ignoring case, and shows one column
 * of display names. attach wires up a FilteredLookupController; on focus it filters by the
 * editor's current text and shows the popup just below the editor. The selected row is turned back
 * into a diagnosis code for the caller.
 */
package za.co.galdafen.billing.ui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.AbstractLookupTableModel;
import za.co.galdafen.ui.FilteredLookupController;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;

public final class BillDiagnosisLookup extends AbstractLookup {
	
	public static final class BillDiagnosisLookupTableModel extends AbstractLookupTableModel {

		private Bill bill;
		
		/**
		 * Null until the first refresh. After each refresh it is sorted by code ignoring case, and
		 * indexOf's binary search depends on that order.
		 */
		private Diagnosis[] diagnoses;
		/**
		 * Created once by sort, then reused.
		 */
		private Object comparator;
		private String filter;
		
		public BillDiagnosisLookupTableModel(Bill bill) {
			this.bill = bill;
		}
		
		
		/**
		 * Returns row 0 for any non-empty text and -1 otherwise, because setFilter has already
		 * narrowed the rows to codes that start with the text.
		 */
		@Override
		public int find(String text) {
			if(text != null && text.length() != 0) {
				return 0;
			}
			return -1;
		}
		/**
		 * Searches this table model for the row whose diagnosis code matches
		 * <code>keyValue</code>, ignoring case.
		 * 
		 * @param keyValue the code which we are seeking
		 * @return the index of <code>keyValue</code> if it is found, else -1.
		 */
		@Override
		public int indexOf(String keyValue) {
			if(diagnoses == null) {
				return -1;
			}
			// Uses the same case-insensitive code order as sort, so a lower-case code still finds
			// its row. Any negative search result becomes -1.
			int index = Utils.binarySearch(diagnoses, keyValue, new AttributeComparator<Diagnosis, String>() {

				@Override
				public int compare(Diagnosis left, String right) {
					return left.getCode().compareToIgnoreCase(right);
				}
				
			});
			return index >= 0 ? index : -1;
		}
		
		
		@Override
		public Object getKey(int row) {
			// Row -1, which is what a table with no selection reports, maps to null.
			if(row < 0) {
				return null;
			}
			return diagnoses[row].getCode();
		}

		@Override
		public int getRowCount() {
			if(diagnoses == null) {
				return 0;
			}
			return diagnoses.length;
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if(diagnoses != null) {
				return diagnoses[rowIndex].getDisplayName();
			}
			return null;
		}

		public Diagnosis getDiagnosis(int row) {
			if(diagnoses == null || row < 0 || row >= diagnoses.length) {
				return null;
			}
			return diagnoses[row];
		}
		
		public String getFilter() {
			return filter;
		}

		public void setFilter(String filter) {
			// Refreshes when the filter changes or when either the old or the new filter is null,
			// so setting null always rebuilds the list.
			if(this.filter == null || filter == null || (!this.filter.equals(filter))) {
				this.filter = filter;
				refresh();
			}
		}

		private void refresh() {
			if (filter == null || filter.length() == 0) {
				diagnoses = null;
			}
			// getBillDiagnoses treats a null filter as an empty prefix, so an empty or null filter
			// lists every diagnosis on the bill.
			diagnoses = getBillDiagnoses();
			sort();
			fireTableDataChanged();
		}
		
		private void sort() {
			if(diagnoses == null) {
				return;
			}
			if(comparator == null) {
				comparator = new Comparator<Diagnosis>() {
					@Override
					public int compare(Diagnosis o1, Diagnosis o2) {
						return o1.getCode().compareToIgnoreCase(o2.getCode());
					}
				};
			}
			Arrays.sort(diagnoses, (Comparator<Diagnosis>) comparator);
		}
		
		// Collects the bill's primary, secondary and item diagnoses whose code starts with the filter
		private Diagnosis[] getBillDiagnoses() {
			// The set drops repeats, such as a diagnosis that is both primary and on an item, as
			// far as Diagnosis equals and hashCode allow. The prefix test is case-sensitive,
			// unlike the sort.
			Set<Diagnosis> diagnoses = new HashSet<Diagnosis>(8);
			String prefix = filter == null ? "" : filter;
			if (bill.getPrimaryDiagnosis() != null && bill.getPrimaryDiagnosis().getCode().startsWith(prefix)) {
				diagnoses.add(bill.getPrimaryDiagnosis());
			}
			Diagnosis[] secondaryDiagnoses = bill.getSecondaryDiagnoses();
			for (int i = 0; i < secondaryDiagnoses.length; i++) {
				if (secondaryDiagnoses[i] != null && secondaryDiagnoses[i].getCode().startsWith(prefix)) {
					diagnoses.add(secondaryDiagnoses[i]);
				}
			}
			for (BillItem item : bill.getAllBillItems()) {
				if (item.getDiagnosis() != null && item.getDiagnosis().getCode().startsWith(prefix)) {
					diagnoses.add(item.getDiagnosis());
				}
			}
			return diagnoses.toArray(new Diagnosis[diagnoses.size()]);
		}

	}

	public static final BillDiagnosisLookup attach(Bill bill, 
			final JTextComponent component, int offsetX, int offsetY, int width, int height) {
		final BillDiagnosisLookup lookup = BillDiagnosisLookup.getLookup(bill, component, width, height);
		FilteredLookupController controller = new FilteredLookupController(component, lookup, offsetX, offsetY) {

			@Override
			public void focusGained(FocusEvent e) {
				// Anchors the popup at the x offset just below the editor's bottom edge, converted
				// to screen coordinates. It filters by the text already typed before showing, so
				// the list matches it.
				Point point = new Point(x, y + editor.getSize().height);
				SwingUtilities.convertPointToScreen(point, editor);
				lookup.find(editor.getText());
				super.showPopup(point);
			}

		};
		controller.setFixedList(Boolean.FALSE.booleanValue());
		return lookup;
	}
	
	/**
	 * Return a lookup to select {@link Diagnosis}s for a Bill.
	 * 
	 * @param bill the bill containing all the diagnoses
	 * @param editor the editor whose preferred width is used when <code>preferredWidth</code> is 0
	 * @param preferredWidth the preferred width of the lookup
	 * @param height the preferred height of the lookup
	 * @return the lookup.
	 */
	private static BillDiagnosisLookup getLookup(Bill bill, JTextComponent editor, int preferredWidth, int height) {
		// A width of 0 means the editor's preferred width: with 0 and an editor preferring 180
		// pixels, the lookup is 180 wide by height.
		int width = preferredWidth == 0 ? editor.getPreferredSize().width : preferredWidth;
 		Dimension preferredSize = new Dimension(width, height);
 		return new BillDiagnosisLookup(bill, preferredSize);
	}
	
	private BillDiagnosisLookup(Bill bill, Dimension prefSize) {
		super(prefSize, Boolean.FALSE.booleanValue(), Boolean.FALSE.booleanValue());
		setTableModel(new BillDiagnosisLookupTableModel(bill));
	}

	@Override
	public String getSelectedText() {
		Diagnosis diagnosis = getSelectedDiagnosis();
		return (diagnosis == null) ? null : diagnosis.getCode();
	}
	
	private Diagnosis getSelectedDiagnosis() {
		// getSelectedRow gives -1 when nothing is selected, which getDiagnosis turns into null.
		return ((BillDiagnosisLookupTableModel) tableModel).getDiagnosis(lookupTable.getSelectedRow());
	}
	
	@Override
	public Object getSelectedObjectKey() {
		Diagnosis diagnosis = getSelectedDiagnosis();
		return (diagnosis == null) ? null : diagnosis.getCode();
	}

	@Override
	public void find(String text) {
		// Empty text clears the selection before filtering, so no old row stays selected once the
		// full list returns.
		if(text == null || text.length() == 0) {
			lookupTable.getSelectionModel().clearSelection();
		}
		((BillDiagnosisLookupTableModel) tableModel).setFilter(text);
	}

	public void refresh() {
		((BillDiagnosisLookupTableModel) tableModel).refresh();
	}
	
}
