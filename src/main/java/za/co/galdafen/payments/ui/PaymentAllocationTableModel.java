/*
 * Presents the payment entries of a PaymentAllocationViewModel as a twelve-column Swing table. It
 * keeps a private copy of the view model's observable list in step through an
 * ObservableListListener, which mirrors each add, remove and replace and fires the matching table
 * event. setViewModel must be called before any edit or allocation action, because those forward
 * straight to the view model. Edits arrive with a view column index, are mapped to the model
 * column through the owning EditingTable, and only the allocation and write-off columns accept
 * them.
 */
package za.co.galdafen.payments.ui;

import com.jgoodies.validation.ValidationResult;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.jdesktop.observablecollections.ObservableList;
import org.jdesktop.observablecollections.ObservableListListener;

import za.co.galdafen.billing.AdditionalBillDetails;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.DebitItem;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.EditingTable;
import za.co.galdafen.oaf.components.table.TotallingTableModel;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.payments.PaymentItem;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;

/**
 * A model for the debit items in a payment.
 */
final class PaymentAllocationTableModel extends ValidatingTableModel implements TotallingTableModel {

	/**
	 * Pairs one payment item with a document ordinal; the table holds the same objects as the view
	 * model's list, so a change made through either is seen by both.
	 */
	static final class PaymentEntry {
		private PaymentItem paymentItem;
		private int documentOrdinal;

		void setPaymentItem(PaymentItem paymentItem) {
			this.paymentItem = paymentItem;
		}

		PaymentItem getPaymentItem() {
			return paymentItem;
		}

		void setDocumentOrdinal(int documentOrdinal) {
			this.documentOrdinal = documentOrdinal;
		}

		int getDocumentOrdinal() {
			return documentOrdinal;
		}

		public DebitItem getDebitItem() throws SQLException {
			return this.paymentItem.getDebitItem();
		}
	}

	static final int COLUMN_DATE = 0;
	static final int COLUMN_INVOICE_NO = 1;
	static final int COLUMN_CODE = 2;
	static final int COLUMN_DESCRIPTION = 3;
	static final int COLUMN_PATIENT = 4;
	static final int COLUMN_CHARGED = 5;
	static final int COLUMN_OUTSTANDING = 6;
	static final int COLUMN_AMOUNT = 7;
	static final int COLUMN_WRITE_OFF = 8;
	static final int COLUMN_MED_AID = 9;
	static final int COLUMN_PATIENT_DUE = 10;
	static final int COLUMN_BALANCE = 11;

	/**
	 * Headers in the order of the COLUMN_ constants; each constant is the index of its header
	 * here, and the array length sets the column count.
	 */
	private static final String[] colNames = new String[] { "Date", "Inv No", "Code", "Desc", "Patient", "Chg",
			"Outst.", "Alloc", "WO", "Med Aid", "Pat Due", "Bal."};

	/**
	 * Row store indexed by table row; a copy of the view model's list that only bind,
	 * setPatientPaymentItems and itemsListener change.
	 */
	private ArrayList<PaymentEntry> entries = new ArrayList<PaymentEntry>();

	private double availableFunds = Double.NaN;
	private double totalAllocated = Double.NaN;
	private double availableDiscount = Double.NaN;
	private boolean move_onclaim = false;
	private EditingTable paymentsTable;

	private PaymentAllocationViewModel viewModel;

	protected ObservableListListener itemsListener = new ObservableListListener() {
		@Override
		public void listElementsRemoved(ObservableList list, int index, List removed) {
			// Removes each element by equality, taking the first matching entry, then reports the
			// contiguous range starting at index that the list removed.
			for (Iterator<?> i = removed.iterator(); i.hasNext();) {
				entries.remove((PaymentEntry) i.next());
			}
			fireTableRowsDeleted(index, index + removed.size() - 1);
		}

		@Override
		public void listElementsAdded(ObservableList list, int index, int length) {
			PaymentEntry child;
			// Inserts the new elements from last to first at the same index so they end up in list
			// order: adding A,B at index 2 inserts B at 2, then A at 2, which pushes B to 3.
			for (int i = 0; i < length; i++) {
				child = (PaymentEntry) list.get(index + length - 1 - i);
				entries.add(index, child);
			}
			fireTableRowsInserted(index, index + length - 1);
		}

		@Override
		public void listElementReplaced(ObservableList list, int index, Object oldValue) {
			// Takes the new value from the list, since only the old one is passed in.
			entries.set(index, (PaymentEntry) list.get(index));
			fireTableRowsUpdated(index, index);

		}

		@Override
		public void listElementPropertyChanged(ObservableList list, int index) {
			// The entry object is shared with the list, so only a repaint of the row is needed.
			fireTableRowsUpdated(index, index);
		}
	};

	public void setViewModel(PaymentAllocationViewModel viewModel) {
		// Rebinds only on a real change; unbind runs before the swap so the listener leaves the
		// old list, otherwise that list would keep altering this model's rows.
		if (!Utils.equals(this.viewModel, viewModel)) {
			unbind();
			this.viewModel = viewModel;
			bind();
		}
	}

	protected void bind() {
		// Copies the current items before registering the listener, so the listener only sees
		// later changes.
		this.entries.clear();
		if (this.viewModel != null) {
			this.setPatientPaymentItems(this.viewModel.getPaymentItems());
			this.viewModel.getPaymentItems().addObservableListListener(itemsListener);
		}

		fireTableDataChanged();
	}

	protected void unbind() {
		if (this.viewModel != null) {
			this.viewModel.getPaymentItems().removeObservableListListener(itemsListener);
		}
	}

	public PaymentAllocationTableModel(EditingTable paymentsTable) {
		this.paymentsTable = paymentsTable;
	}

	@Override
	public Class<?> getColumnClass(int col) {
		switch (col) {
		case COLUMN_DATE:
			return Date.class;
		case COLUMN_INVOICE_NO:
		case COLUMN_CODE:
		case COLUMN_DESCRIPTION:
		case COLUMN_PATIENT:
			return String.class;
		case COLUMN_CHARGED:
		case COLUMN_OUTSTANDING:
		case COLUMN_AMOUNT:
		case COLUMN_WRITE_OFF:
		case COLUMN_MED_AID:
		case COLUMN_PATIENT_DUE:
		case COLUMN_BALANCE:
			return Double.class;
		}
		return super.getColumnClass(col);
	}

	public PaymentEntry getEntryAt(int row) {
		return this.entries.get(row);
	}

	@Override
	public String getColumnName(int col) {
		return colNames[col];
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		// Only the allocated amount and write-off cells are editable; every other column is read
		// from the payment item or its debit.
		return col == COLUMN_AMOUNT | col == COLUMN_WRITE_OFF;
	}

	@Override
	public int getColumnCount() {
		return colNames.length;
	}

	@Override
	public int getRowCount() {
		return this.entries.size();
	}

	@Override
	public Object getValueAt(int row, int col) {

		if (row < 0)
			return null;

		try {
			PaymentItem pi = this.entries.get(row).getPaymentItem();
			switch (col) {
			case COLUMN_DATE:
				return pi.getDateOfService();
			case COLUMN_INVOICE_NO:
				// The invoice number shown is the id of the debit the item belongs to.
				return pi.getDebitItem().getDebit().getId();
			case COLUMN_CODE:
				return pi.getCode();
			case COLUMN_DESCRIPTION:
				return pi.getDescription();
			case COLUMN_PATIENT:
				return getPatientName(pi);
			case COLUMN_CHARGED:
				return pi.getChargedAmount();
			case COLUMN_OUTSTANDING:
				return pi.getDebitItem().getBalanceOutstanding();
			case COLUMN_AMOUNT:
				return pi.getAmount();
			case COLUMN_WRITE_OFF:
				return pi.getWriteOffAmount();
			case COLUMN_MED_AID:
				return pi.getMedicalAidOutstanding();
			case COLUMN_PATIENT_DUE:
				return pi.getPatientOutstanding();
			case COLUMN_BALANCE:
				return pi.getAmountOutstanding();
			default:
				return null;	
			}
		} catch (SQLException e) {
			// A database failure is shown to the user and the cell reads as null.
			Application.showException(e);
		}
		return null;
	}

	private Object getPatientName(PaymentItem pi) throws SQLException {
		Object patientName = null;
		// Casts the debit to Bill; the name from the bill's additional details wins, and when
		// those are absent or fail to load with an IOException (logged as a warning) the patient's
		// short display name is used, or null if the bill has no patient.
		Bill bill = (Bill)pi.getDebitItem().getDebit();
		AdditionalBillDetails details = null;
		try {
			details = bill.getAdditionalDetails();
		} catch (IOException e) {
			LogUtils.logThrowable(Level.WARNING, e);
		}
		if (details != null){
			patientName = details.getPatientName();
		}
		else{
			patientName = bill.getPatient() == null ? null : bill.getPatient().getShortDisplayName();
		}
		return patientName;
	}

	public void setPatientPaymentItems(ObservableList<PaymentEntry> items) {
		this.entries.clear();
		if (items != null) {
			// A null list leaves the table empty; otherwise the entries are copied in list order.
			this.entries.ensureCapacity(items.size());
			for (int i = 0; i < items.size(); i++) {
				PaymentEntry item = items.get(i);
				entries.add(item);
			}
		}
		fireTableDataChanged();
	}

	@Override
	public boolean setCellValue(Object value, int row, int col) {
		PaymentEntry entry = this.entries.get(row);
		// The column arrives as a view index and is converted to the model index before the
		// switch, so reordered columns still reach the right setter; the row is used as given.
		col = this.paymentsTable.convertColumnIndexToModel(col);

		switch (col) {
		case COLUMN_AMOUNT:
			// Returns the view model's verdict on the new value; any other column is accepted
			// without change.
			return this.viewModel.setAmount(entry, row, (Double)value);
			
		case COLUMN_WRITE_OFF:
			return this.viewModel.setWriteOff(entry, row, (Double)value);
		}
		return true;
	}

	@Override
	public Number getSummableCellValue(int row, int col) {
		// Reuses getValueAt, so a cell whose read failed counts as null.
		return (Number)getValueAt(row, col);
	}

	@Override
	public boolean isColumnSummable(int col) {
		switch(col){
		case COLUMN_CHARGED:
		case COLUMN_OUTSTANDING:
		case COLUMN_AMOUNT:
		case COLUMN_WRITE_OFF:
		case COLUMN_MED_AID:
		case COLUMN_PATIENT_DUE:
		case COLUMN_BALANCE:
			return true;
		}
		return false;
	}

	public int getColumnIndex(String name) {
		// Maps lower-case keys to column constants and returns -1 for any other name.
		if (name.equals("date")) {
			return COLUMN_DATE;
		} else if (name.equals("invoice")) {
			return COLUMN_INVOICE_NO;
		} else if (name.equals("description")) {
			return COLUMN_DESCRIPTION;
		} else if (name.equals("patient")) {
			return COLUMN_PATIENT;
		} else if (name.equals("charged")) {
			return COLUMN_CHARGED;
		} else if (name.equals("outstanding")) {
			return COLUMN_OUTSTANDING;
		} else if (name.equals("amount")) {
			return COLUMN_AMOUNT;
		} else if (name.equals("writeoff")) {
			return COLUMN_WRITE_OFF;
		} else if (name.equals("medaid")) {
			return COLUMN_MED_AID;
		} else if (name.equals("patientdue")) {
			return COLUMN_PATIENT_DUE;
		} else if (name.equals("balance")) {
			return COLUMN_BALANCE;
		}
		return -1;
	}

	/**
	 * Linear search by equals; returns the first matching row, or -1 for null or no match.
	 */
	public int getIndexOf(Object object) {
		if (object == null)
			return -1;
		int i = 0;
		for (Iterator<PaymentEntry> it = this.entries.iterator(); it.hasNext(); i++) {
			PaymentEntry entry = it.next();
			if (object.equals(entry))
				return i;
		}
		return -1;
	}

	public ValidationResult ValidateModel() {

		// Gathers the validation results of every entry's payment item into one result under the
		// PatientPaymentItem key.
		EntityValidationSupport support = new EntityValidationSupport(this, "PatientPaymentItem");

		for(PaymentEntry entry:this.entries){
			support.addAll(entry.getPaymentItem().validate());
		}
		
		return support.getResult();
	}

	/**
	 * This and the allocation actions below forward the row, and the column where given, to the
	 * bound view model and return its result.
	 */
	public void allocateCustomAmount(int row) {
		this.viewModel.allocateCustomAmount(row);
	}

	public void allocateToMedicalAid(int row) {
		this.viewModel.allocateToMedicalAid(row);
	}

	public void allocateToPatient(int row) {
		this.viewModel.allocateToPatient(row);
	}

	public int fillOutstandingAmountAll(int row) {
		return this.viewModel.fillDefaultAmountAll(row);
	}

	public int fillDefaultAmountAll(int row) {
		return this.viewModel.fillDefaultAmountAll(row);
	}

	public boolean allocateDefaultAmount(int row, int col) {
		return this.viewModel.allocateDefaultAmount(row, col);
	}

	public int allocateDefaultBillAmount(int row, int col) {
		return this.viewModel.allocateDefaultBillAmount(row, col);
	}
}
