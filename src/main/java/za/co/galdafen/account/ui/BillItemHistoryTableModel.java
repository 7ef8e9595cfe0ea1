/*
 * Table model over an array of bill item history records, with 21 fixed columns addressed by the
 * COL_ constants. When the history is set, it precomputes for each row the running Med Aid and
 * patient balances up to and including that row. getValueAt returns these for the two balance
 * columns. getColumnClass reports Date, Double or String per column, so tables can pick renderers
 * by type.
 */
package za.co.galdafen.account.ui;

import java.util.Date;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.billing.BillItemHistory;

public class BillItemHistoryTableModel extends AbstractTableModel {

	private BillItemHistory[] billItemHistory;

	/**
	 * Parallel to billItemHistory: balances[i] holds the running totals through row i, or null
	 * where that record is null.
	 */
	private LineBalance[] balances;

	private class LineBalance {
		double plBalance;
		double maBalance;
	}

	public static final int COL_DATE = 0;
	public static final int COL_EVENT = 1;
	public static final int COL_TRAN_DESC = 2;
	public static final int COL_USER = 3;
	public static final int COL_AMOUNT = 4;
	public static final int COL_MA_AMOUNT = 5;
	public static final int COL_OLD_MA_AMOUNT = 6;
	public static final int COL_NEW_MA_AMOUNT = 7;
	public static final int COL_PL_AMOUNT = 8;
	public static final int COL_OLD_PL_AMOUNT = 9;
	public static final int COL_NEW_PL_AMOUNT = 10;
	public static final int COL_REFNO = 11;
	public static final int COL_SRC = 12;
	public static final int COL_SRCREF = 13;
	public static final int COL_SRCID = 14;
	public static final int COL_ALLOCID = 15;
	public static final int COL_ACTION = 16;
	public static final int COL_REFTYPE = 17;
	public static final int COL_REFID = 18;
	public static final int COL_MA_BAL = 19;
	public static final int COL_PL_BAL = 20;

	/**
	 * Indexed by the COL_ constants, so its order must match them.
	 */
	private static String[] colNames = { "Date", "Event", "Desc", "User",
			"Amount", "Med Aid", "Old Med Aid", "New Med Aid", "Pat.",
			"Old Pat.", "New Pat.", "Ref No", "Src", "Src Ref", "Src Id",
			"Alloc Id", "Action", "Ref Type", "Ref Id", "Med Aid Bal",
			"Pat Bal" };

	private double[] totals;

	public BillItemHistoryTableModel() {

	}

	public void setBillItemHistory(BillItemHistory[] billItemHistory) {
		this.billItemHistory = billItemHistory;
		createLineBalances();
	}

	/**
	 * Sums the amounts in array order, so each balance depends on the order the records arrive in.
	 * Example: Med Aid amounts 100, -30 and 50 give balances of 100, 70 and 120. A null record
	 * leaves a null slot, but i still advances, which keeps later balances on their own rows. A
	 * null array leaves balances as they were.
	 */
	private void createLineBalances() {
		if (billItemHistory != null) {
			balances = new LineBalance[billItemHistory.length];
			double plTotal = 0;
			double maTotal = 0;
			int i = 0;
			for (BillItemHistory hist : billItemHistory) {
				if (hist != null) {
					maTotal += hist.getMaAmount();
					plTotal += hist.getPlAmount();
					LineBalance lb = new LineBalance();
					lb.plBalance = plTotal;
					lb.maBalance = maTotal;
					balances[i] = lb;
				}
				i++;
			}
		}
	}

	@Override
	public int getColumnCount() {
		return colNames.length;
	}

	@Override
	public int getRowCount() {
		// Zero rows when no history has been set.
		return billItemHistory == null ? 0 : billItemHistory.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// A missing history or an out-of-range row gives null instead of throwing.
		if (billItemHistory == null || rowIndex < 0
				|| rowIndex >= billItemHistory.length) {
			return null;
		}
		BillItemHistory h = billItemHistory[rowIndex];
		LineBalance balance = balances[rowIndex];

		switch (columnIndex) {
		case COL_DATE:
			return h.getAuditTs();
		case COL_AMOUNT:
			return h.getAmount();
		case COL_MA_AMOUNT:
			return h.getMaAmount();
		case COL_OLD_MA_AMOUNT:
			return h.getOldMaAmount();
		case COL_NEW_MA_AMOUNT:
			return h.getNewMaAmount();
		case COL_PL_AMOUNT:
			return h.getPlAmount();
		case COL_OLD_PL_AMOUNT:
			return h.getOldPlAmount();
		case COL_NEW_PL_AMOUNT:
			return h.getNewPlAmount();
		case COL_TRAN_DESC:
			return h.getDescription();
		case COL_USER:
			return h.getUserName();
		case COL_REFNO:
			return h.getRefNo();
		case COL_EVENT:
			return h.getEvent();
		case COL_SRC:
			return h.getSrc();
		case COL_SRCREF:
			return h.getSrcRef();
		case COL_SRCID:
			return h.getSrcId();
		case COL_ALLOCID:
			return h.getAllocId();
		case COL_ACTION:
			return h.getAction();
		case COL_REFTYPE:
			return h.getRefType();
		case COL_REFID:
			return h.getRefId();
		case COL_MA_BAL:
			// The ternary widens 0 to a double, so the cell is always a Double, matching
			// getColumnClass.
			return balance == null ? 0 : balance.maBalance;
		case COL_PL_BAL:
			return balance == null ? 0 : balance.plBalance;
		}
		return null;
	}

	@Override
	public String getColumnName(int column) {
		return colNames[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		// Any index not listed falls through to Double.
		switch (column) {
		case COL_DATE:
			return Date.class;
		case COL_AMOUNT:
		case COL_MA_AMOUNT:
		case COL_OLD_MA_AMOUNT:
		case COL_NEW_MA_AMOUNT:
		case COL_PL_AMOUNT:
		case COL_OLD_PL_AMOUNT:
		case COL_NEW_PL_AMOUNT:
		case COL_MA_BAL:
		case COL_PL_BAL:
			return Double.class;
		case COL_TRAN_DESC:
		case COL_USER:
		case COL_REFNO:
		case COL_EVENT:
		case COL_SRC:
		case COL_SRCREF:
		case COL_SRCID:
		case COL_ALLOCID:
		case COL_ACTION:
		case COL_REFTYPE:
		case COL_REFID:
			return String.class;
		default:
			return Double.class;
		}
	}

	/**
	 * Like setBillItemHistory, this rebuilds balances, and it also notifies table listeners.
	 */
	final void refresh(BillItemHistory[] billItemHistory) {
		this.billItemHistory = billItemHistory;
		createLineBalances();
		fireTableDataChanged();
	}

}
