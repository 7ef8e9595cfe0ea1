/*
 * Swing table model for the items of one payment batch: one row per item, plus one blank row at
 * the end while editable is true. setPaymentBatch copies the batch's items into a list, rebuilds
 * the per-column totals and tells listeners. removeItem deletes one item and rebuilds the totals.
 * getValueAt works out most money cells from the item and its debit item. getTotal reads the
 * cached totals, which stay null until setPaymentBatch has run, so setPaymentBatch must be called
 * first.
 */
package za.co.galdafen.payments.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.payments.PaymentBatchItem;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class PaymentBatchItemTableModel extends AbstractTableModel {

	/**
	 * Column indices match the positions in colNames; getValueAt, getColumnClass and the totals
	 * array all index by these constants.
	 */
	public static final int COLUMN_ACC_NO = 0;
	public static final int COLUMN_RECEIPT_NO = 1;
	public static final int COLUMN_DATE_OF_SERVICE = 2;
	public static final int COLUMN_PAYMENT_TYPE = 3;
	public static final int COLUMN_DESCRIPTION = 4;
	public static final int COLUMN_PATIENT = 5;
	public static final int COLUMN_CHARGED = 6;
	public static final int COLUMN_AMOUNT = 7;
	public static final int COLUMN_MED_AID = 8;
	public static final int COLUMN_PAT_DUE = 9;
	public static final int COLUMN_WRITE_OFF = 10;
	public static final int COLUMN_BALANCE = 11;

	private String[] colNames = { "Acc.", "Rcpt. No.", "D.O.S", "Pmt. Type",
			"Description", "Patient", "Charged", "Amount", "Med. Aid",
			"Pat. Due", "Wr. Off", "Balance" };

	/**
	 * Null until setPaymentBatch; getRowCount and getValueAt treat null as a batch with no items.
	 */
	private List<PaymentBatchItem> entries = null;

	/**
	 * When true, getRowCount counts one extra blank row after the items.
	 */
	private boolean editable = true;

	/**
	 * Has one slot per column plus one spare; only the money columns are added up in updateTotals,
	 * so every other slot stays 0.
	 */
	private double[] totals;

	@Override
	public int getColumnCount() {
		return colNames.length;
	}

	@Override
	public int getRowCount() {
		// For example, 3 items while editable gives 4 rows; the fourth is the blank row, for which
		// getValueAt returns null.
		return (entries == null ? 0 : entries.size()) + (editable ? 1 : 0);
	}

	@Override
	public Object getValueAt(int row, int column) {
		// The row >= size check covers the trailing blank row.
		if (entries == null || row >= entries.size()) {
			return null;
		}
		PaymentBatchItem item = entries.get(row);
		try {
			switch (column) {
			case COLUMN_ACC_NO:
				return item.getAccount() == null ? null : item.getAccount()
						.getNumber();
			case COLUMN_RECEIPT_NO:
				return item.getPaymentBatch().getReferenceNumber();
			case COLUMN_DATE_OF_SERVICE:
				return item.getDateOfService();
			case COLUMN_PAYMENT_TYPE:
				// Only the codes 1, 5, 2 and 3 are given names; any other code shows an empty
				// string.
				return item.getPaymentType() == 1 ? "Cash"
						: item.getPaymentType() == 5 ? "Card"
								: item.getPaymentType() == 2 ? "Cheque"
										: item.getPaymentType() == 3 ? "Bank Transfer"
												: "";
			case COLUMN_DESCRIPTION:
				return item.getDescription();
			case COLUMN_PATIENT:
				return getPatient(item);
			case COLUMN_CHARGED:
				return item.getDebitItem() == null ? null : item.getDebitItem()
						.getAmount();
			case COLUMN_AMOUNT:
				return item.getAmount();
			case COLUMN_MED_AID:
				// A suspense amount, when present, is shown as is; otherwise the debit item's
				// medical aid outstanding less the item's medical aid amount is shown, e.g.
				// outstanding 500 and amount 200 gives 300.
				return item.getSuspenseAmount() != null ? item
						.getSuspenseAmount() : getDebitMaOutstanding(item)
						- (item.getMedicalAidAmount() == null ? 0
								: item.getMedicalAidAmount());
			case COLUMN_PAT_DUE:
				// The debit item's patient outstanding less the item's patient amount, e.g.
				// outstanding 150 and patient amount 40 gives 110.
				return getDebitPatOutstanding(item)
						- Utils.toNonNullValue(item.getPatientAmount());
			case COLUMN_WRITE_OFF:
				return item.getWriteOffAmount();
			case COLUMN_BALANCE:
				return item.getAmountOutstanding();
			default:
				break;
			}
		} catch (Exception e) {
			LogUtils.logException(e);
			return null;
		}
		return null;
	}

	/**
	 * Returns 0.0 when the item has no debit item, so the subtraction in the Pat. Due cell and
	 * total still has a number to work from.
	 */
	private Double getDebitPatOutstanding(PaymentBatchItem item) {
		return item.getDebitItem() == null ? 0.0 : item.getDebitItem()
				.getPatientOutstanding();
	}

	private Double getDebitMaOutstanding(PaymentBatchItem item) {
		return item.getDebitItem() == null ? 0.0 : item.getDebitItem()
				.getMedicalAidOutstanding();
	}

	/**
	 * Casts the debit to Bill; if the debit is of some other type, the ClassCastException lands in
	 * getValueAt's catch and the cell shows null.
	 */
	private Object getPatient(PaymentBatchItem item) {
		return item.getDebit() == null ? null
				: ((Bill) item.getDebit()).getPatient() == null ? null
						: ((Bill) item.getDebit()).getPatient()
								.getShortDisplayName();
	}

	/**
	 * JTable uses these classes to pick renderers; the Patient column falls through to Object.
	 */
	@Override
	public Class<?> getColumnClass(int column) {
		switch (column) {
		case COLUMN_ACC_NO:
			return Long.class;
		case COLUMN_DATE_OF_SERVICE:
			return Date.class;
		case COLUMN_CHARGED:
		case COLUMN_AMOUNT:
		case COLUMN_MED_AID:
		case COLUMN_PAT_DUE:
		case COLUMN_WRITE_OFF:
		case COLUMN_BALANCE:
			return Double.class;
		case COLUMN_DESCRIPTION:
		case COLUMN_PAYMENT_TYPE:
		case COLUMN_RECEIPT_NO:
			return String.class;
		default:
			return Object.class;
		}
	}

	@Override
	public String getColumnName(int column) {
		return colNames[column];
	}

	/**
	 * The items are copied into a new ArrayList because the list from Arrays.asList cannot shrink,
	 * and removeItem needs to remove from it.
	 */
	public void setPaymentBatch(PaymentBatch batch) {

		entries = new ArrayList<PaymentBatchItem>(Arrays.asList(batch
				.getItems()));
		// The totals are rebuilt before the event fires, so listeners that read getTotal see the
		// new batch.
		updateTotals();
		fireTableDataChanged();
	}

	private void updateTotals() {
		// A new array each time, so totals from earlier contents never carry over.
		totals = new double[getColumnCount() + 1];
		Arrays.fill(totals, 0d);
		if (entries != null) {
			for (int i = 0; i < entries.size(); i++) {
				PaymentBatchItem item = entries.get(i);
				if (item != null) {
					totals[COLUMN_AMOUNT] += Utils.toNonNullValue(item
							.getAmount());
					totals[COLUMN_CHARGED] += item.getDebitItem() == null ? 0
							: item.getDebitItem().getAmount();
					totals[COLUMN_MED_AID] += item.getSuspenseAmount() != null ? item
							.getSuspenseAmount() : getDebitMaOutstanding(item)
							- Utils.toNonNullValue(item.getMedicalAidAmount());
					// Same as the cell value, so this total matches the sum of the visible
					// Pat. Due cells.
					totals[COLUMN_PAT_DUE] += getDebitPatOutstanding(item)
							- Utils.toNonNullValue(item.getPatientAmount());
					// A null write-off counts as 0.
					totals[COLUMN_WRITE_OFF] += item.getWriteOffAmount() == null ? 0
							: Utils.toNonNullValue(item.getWriteOffAmount());
					totals[COLUMN_BALANCE] += Utils.toNonNullValue(item
							.getAmountOutstanding());
				}
			}
		}
	}

	public PaymentBatchItem getEntryAt(int index) {
		// Any index at or past the end of the list, including the blank row, returns null.
		return entries.size() > 0 && index < entries.size() ? entries.get(index)
				: null;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		if (!editable) {
			return false;
		}
		switch (column) {
		case COLUMN_ACC_NO:
		case COLUMN_DATE_OF_SERVICE:
		case COLUMN_PAYMENT_TYPE:
		case COLUMN_DESCRIPTION:
		case COLUMN_MED_AID:
		case COLUMN_PAT_DUE:
		case COLUMN_AMOUNT:
			return false;
		default:
			return false;
		}
	}

	public boolean isEditable() {
		return editable;

	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void allocateToMedicalAid(int row) {
	}

	public void allocateToPatient(int row) {
	}

	public boolean allocateDefaultAmount(int row, int column) {
		return false;
	}

	public boolean setCellValue(Object value, int row, int column) {
		return true;
	}

	/**
	 * The item is found by equals; it must be in the list, since indexOf gives -1 otherwise and
	 * List.remove(-1) throws IndexOutOfBoundsException.
	 */
	public void removeItem(PaymentBatchItem item) {
		int indexOf = entries.indexOf(item);
		entries.remove(indexOf);
		fireTableRowsDeleted(indexOf, indexOf);
		updateTotals();
	}

	/**
	 * Takes a COLUMN_* index; columns that are not summed return 0.
	 */
	public double getTotal(int column) {
		return totals[column];
	}

}
