/*
 * Caches an account's transactions as rows of values for a Swing table, and keeps column totals
 * for the rows currently visible through a row sorter. Nothing is loaded until refresh is called,
 * which fetches the transactions with or without reversed ones and builds every row. Columns 0 to
 * 7 are shown. Indexes 8 to 13 hold per-row values such as cancelled, outstanding-bill,
 * unallocated flags and linked ids, which callers reach through the row accessors, because
 * getColumnCount reports only the eight visible columns.
 */
package za.co.galdafen.account.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.RowSorter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.SQLUtils;

/**
 * Provides a table model for suspense account transactions.
 */
class SuspenseHistoryTableModel extends AbstractTableModel {
	public static final int	   COLUMN_DATE			  = 0;
	public static final int	   COLUMN_TYPE			  = 1;
	public static final int	   COLUMN_DESCRIPTION		  = 2;
	public static final int	   COLUMN_REFNO			  = 3;
	public static final int	   COLUMN_AMOUNT			  = 4;
	public static final int	   COLUMN_UNALLOC		  = 5;
	public static final int	   COLUMN_LINK_ACC		  = 6;
	public static final int	   COLUMN_LINK_ACC_NAME	  = 7;
	private static final int	  TRAN_TYPE_IDX		  = 8;
	private static final int	  TRAN_NOTE_IDX		  = 9;
	private static final int	  TRAN_CANCELLED_IDX	= 10;
	private static final int	  TRAN_BILL_OUTSTANDING_IDX = 11;
	/**
	 * Public, unlike the other hidden indexes; isNotFullyAllocated and isIncomplete both read this
	 * slot.
	 */
	public static final int	   TRAN_HAS_UNALLOCATED_IDX  = 12;
	private static final int	  TRAN_LINKS_IDX		  = 13;
	private Account			   account;
	/**
	 * Parallel to records: row i of records was built from transactions[i].
	 */
	private Transaction[]		 transactions;
	private Object[][]		  records;
	/**
	 * Holds the last showReversed passed to refresh; recalcTotals uses it to decide whether
	 * cancelled rows are counted.
	 */
	private boolean			  show;
	private static String[]	   colNames			   = new String[] { "Rec Date", "Type", Strings.getString("Description"), "Ref No.", "Amount", "UnAllocated", "Linked Acc.", "Account Name" };
	private double[]			  totals;

	public SuspenseHistoryTableModel(Account account) {
		super();
		this.account = account;
	}

	@Override
	public int getColumnCount() {
		return colNames.length;
	}

	@Override
	public int getRowCount() {
		return transactions == null ? 0 : transactions.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Returns cached values only, so rendering triggers no lookups on the transactions.
		return records == null ? null : records[rowIndex][columnIndex];
	}

	@Override
	public String getColumnName(int col) {
		return colNames[col];
	}

	@Override
	public Class<?> getColumnClass(int col) {
		switch (col) {
		case COLUMN_DATE:
			return Date.class;
		case COLUMN_TYPE:
		case COLUMN_DESCRIPTION:
		case COLUMN_REFNO:
		case COLUMN_LINK_ACC_NAME:
			return String.class;
		case COLUMN_LINK_ACC:
			return Long.class;
		default:
			return Double.class;
		}
	}

	@SuppressWarnings("unchecked")
	final void refresh(boolean showReversed, RowSorter<? extends TableModel> sorter) {
		this.show = showReversed;
		// With no account, both arrays are cleared and totals gets getColumnCount() + 1 = 9 zeroed
		// slots, against 8 when rows are loaded.
		if (account == null) {
			transactions = null;
			records = null;
			totals = new double[getColumnCount() + 1];
			Arrays.fill(totals, 0d);
			return;
		}
		try {
			transactions = account.getTransactions(showReversed);

			// Each row gets 8 + 57 + 12 = 77 slots, of which indexes 0 to 13 are filled.
			records = new Object[transactions.length][getColumnCount() + 57 + 12];
			totals = new double[getColumnCount()];
			Arrays.fill(totals, 0d);
			for (int i = 0; i < transactions.length; i++) {
				Transaction tran = transactions[i];
				records[i][COLUMN_DATE] = transactions[i].getDate();
				records[i][COLUMN_TYPE] = tran.getDescription();
				records[i][COLUMN_DESCRIPTION] = getDescription(tran);
				records[i][COLUMN_REFNO] = getRefNo(tran, i);
				records[i][COLUMN_AMOUNT] = transactions[i].getAmount();
				records[i][COLUMN_UNALLOC] = tran.getUnallocatedAmount();
				records[i][COLUMN_LINK_ACC] = getLinkedAccount(transactions[i]);
				records[i][COLUMN_LINK_ACC_NAME] = getLinkedAccountName(getLinkedAccount(transactions[i]));
				records[i][TRAN_TYPE_IDX] = transactions[i].getType();
				records[i][TRAN_NOTE_IDX] = transactions[i].getNotes();
				records[i][TRAN_CANCELLED_IDX] = transactions[i].isCancelled();
				records[i][TRAN_BILL_OUTSTANDING_IDX] = billHasAmountsOutstanding(transactions[i]);
				records[i][TRAN_HAS_UNALLOCATED_IDX] = checkAllocations(i);
				records[i][TRAN_LINKS_IDX] = getLinks(i);
			}
			// Listeners are notified before totals are recomputed, so the sorter reflects the new
			// rows when recalcTotals asks which ones are visible.
			fireTableDataChanged();
			this.recalcTotals(sorter);
		}
		catch (CacheException e) {
			Application.showFatalException("Failed to load Transaction History", e);
		}
	}

	private String getLinkedAccountName(Long id) {
		if (id != null) {
			return Account.getAccount(id).getName();
		}
		return null;
	}

	/**
	 * Bills get a funds-transfer text only when they have a linked transaction, and an empty
	 * string otherwise. Other types show the first line of their notes, so "Refund\nper request"
	 * becomes "Refund".
	 */
	private String getDescription(Transaction tran) {
		String desc = "";
		Transaction linkedTran = tran.getLinkedTransaction();
		if (tran.getType() == Transaction.TYPE_BILL) {
			if (linkedTran != null) {
				desc = "Funds Transfer to account " + linkedTran.getAccount().getNumber();
			}
		}
		else {
			desc = tran.getNotes() == null ? "" : tran.getNotes().split("\\n")[0];
		}

		return desc;
	}

	/**
	 * @param i
	 * @return List of ids linked to the supplied record; empty if no links exist.
	 */
	private Long[] getLinks(int i) {
		// An out-of-range index yields an empty array.
		Transaction tran = (i < transactions.length && i >= 0) ? transactions[i] : null;
		List<Long> links = new ArrayList<Long>();
		if (tran != null) {
			// For a bill, collects the ids of the non-bill transactions on its first allocation's
			// bill. For any other type, collects the bill-transaction id of each allocated bill,
			// skipping allocations with no bill.
			if (tran.getType() == Transaction.TYPE_BILL) {
				// collect the ids of the non-bill transactions on this bill
				for (Transaction linkedTran : tran.getAllocations()[0].getBill().getTransactions()) {
					if (linkedTran.getType() != Transaction.TYPE_BILL) {
						links.add(linkedTran.getId());
					}
				}
			}
			else {
				Allocation[] allocations = tran.getAllocations();
				for (Allocation allocation : allocations) {
					Bill bill = allocation.getBill();
					if (bill != null) {
						links.add(bill.getBillTransaction().getId());
					}
				}
			}
		}
		return links.toArray(new Long[links.size()]);
	}

	/**
	 * @param row
	 * @return the ids linked to the given row
	 */
	public Long[] getLinksAt(int row) {
		return (Long[]) records[row][SuspenseHistoryTableModel.TRAN_LINKS_IDX];
	}

	private Long getLinkedAccount(Transaction transaction) {
		if (transaction.hasLinkedTransaction()) {
			return transaction.getLinkedTransaction().getAccount().getNumber();
		}
		return null;
	}

	private String getRefNo(Transaction transaction, int i) {
		String retval = null;
		// For a bill whose first allocation has a bill, the bill number is shown as text, for
		// example 1042 becomes "1042"; in every other case the transaction's reference number is
		// used.
		if (transaction.getType() == Transaction.TYPE_BILL) {
			Allocation[] allocations = transaction.getAllocations();
			if (allocations != null && allocations.length > 0) {
				if (allocations[0].getBill() != null) {
					retval = allocations[0].getBill().getBillNumber() + "";
				}
			}
		}
		return retval == null ? transaction.getReferenceNumber() : retval;
	}

	private boolean billHasAmountsOutstanding(Transaction transaction) {
		// Non-bill transactions are always false; a bill is true when its first allocation's bill
		// has more than zero outstanding.
		return transaction.getType() == Transaction.TYPE_BILL ? transaction.getAllocations()[0].getBill().getTotalOutstanding() > 0 : false;
	}

	/**
	 * @param sorter
	 */
	public void recalcTotals(RowSorter<? extends TableModel> sorter) {
		totals = new double[getColumnCount()];
		Arrays.fill(totals, 0d);
		// Without loaded rows, every total stays zero.
		if (records == null) {
			return;
		}
		for (int i = 0; i < records.length; i++) {
			// convertRowIndexToView returns -1 for rows filtered out, so only visible rows are
			// summed; a sorter is required whenever rows are loaded.
			if (sorter.convertRowIndexToView(i) > -1) {
				// Sums start at index 2: the amount is added to totals[2] and the unallocated
				// amount to totals[3].
				int col = 2;
				// Cancelled rows count only when reversed transactions were loaded.
				if (show || !SQLUtils.fieldToBoolean(getValueAt(i, TRAN_CANCELLED_IDX))) {
					totals[col++] += SQLUtils.fieldToDouble(getValueAt(i, COLUMN_AMOUNT));
					totals[col++] += SQLUtils.fieldToDouble(getValueAt(i, COLUMN_UNALLOC));
				}
			}
		}
	}

	public double getTotal(int col) {
		return totals[col];
	}

	public Transaction getTransactionAt(int rowIndex) {
		if (rowIndex < 0 || rowIndex >= transactions.length) return null;
		return transactions[rowIndex];
	}

	public String getTransactionNote(int selectedRow) {
		return SQLUtils.fieldToString(records[selectedRow][TRAN_NOTE_IDX]);
	}

	public boolean isTranCancelled(int row) {
		return SQLUtils.fieldToBoolean(records[row][TRAN_CANCELLED_IDX]);
	}

	public boolean isOutstandingBill(int row) {
		return SQLUtils.fieldToBoolean(records[row][TRAN_BILL_OUTSTANDING_IDX]);
	}

	public boolean isNotFullyAllocated(int row) {
		return SQLUtils.fieldToBoolean(records[row][TRAN_HAS_UNALLOCATED_IDX]);
	}

	public boolean isIncomplete(int row) {
		return SQLUtils.fieldToBoolean(records[row][TRAN_HAS_UNALLOCATED_IDX]);
	}

	/**
	 * @param i Record number
	 */
	private boolean checkAllocations(int i) {
		// A cancelled or out-of-range row is never flagged. A bill is flagged when its first
		// allocation's bill has patient-due greater than zero, and any other type when its
		// unallocated amount is positive.
		Transaction tran = (i < transactions.length && i >= 0) ? transactions[i] : null;
		if (tran == null || tran.isCancelled()) {
			return false;
		}
		if (tran.getType() == Transaction.TYPE_BILL) {
			return tran.getAllocations()[0].getBill().getTotalPatientDue() > 0;
		}
		return tran.getUnallocatedAmount() > 0;
	}
}
