/*
 * Table model over a list of bills, one row per bill, with column totals. Most cells are read
 * straight from the Bill, but the Med Aid and patient paid columns are cached per row in an array
 * that calcTotals rebuilds. The calcTotals flag marks both the totals and that cache as stale.
 * refresh and setHideReversed set the flag, and getTotal or a read of either paid column rebuilds
 * them. While hideReversed is true, reversed bills still appear as rows but are left out of the
 * totals.
 */
package za.co.galdafen.account.ui;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.billing.AdditionalBillDetails;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

public class BillsTableModel extends AbstractTableModel {

	private transient List<Bill> bills;
	public static final int COL_DOS = 0;
	public static final int COL_BILLNO = 1;
	public static final int COL_DESCR = 2;
	public static final int COL_PATIENT = 3;
	public static final int COL_CHARGED = 4;
	public static final int COL_DISC_WO = 5;
	public static final int COL_PAID = 6;
	public static final int COL_ONCLAIM = 7;
	public static final int COL_DUE = 8;
	public static final int COL_MA_PAID = 9;
	public static final int COL_PAT_PAID = 10;
	public static final int COL_DOCTOR = 11;
	public static final int COL_REVERSED = 12;

	/**
	 * Twelve names for indexes 0 to 11, so getColumnCount is 12 and COL_REVERSED, at index 12, is
	 * not among the reported columns.
	 */
	private static String[] colNames = { Strings.getString("DateOfService"),
			Strings.getString("BillNo"), Strings.getString("Description"), Strings.getString("Patient"),
			Strings.getString("Charged"), Strings.getString("AccountHistoryTableModel.DiscWO"), Strings.getString("Paid"),
			Strings.getString("Claim"), Strings.getString("Due"),
			Strings.getString("MedicalAidPaid"), Strings.getString("PatientPaid"), Strings.getString("Doctor") };
	private double[] totals;
	/**
	 * Rows match the bills list as it was at the last calcTotals; a slot is filled on the first
	 * read of its paid column.
	 */
	private Object[][] cache;
	/**
	 * Starts true, so the first getTotal or paid-column read computes the totals.
	 */
	private boolean calcTotals = true;
	private boolean hideReversed = true;
	private boolean[] changed;

	public BillsTableModel(List<Bill> bills) {
		this.bills = bills;
		calcTotals = true;
	}

	public int getColumnCount() {
		return colNames.length;
	}

	public int getRowCount() {
		return bills == null ? 0 : bills.size();
	}

	public Object getValueAt(int rowIndex, int columnIndex) {

		if (bills == null || rowIndex < 0 || rowIndex >= bills.size()) {
			return null;
		}
		Bill bill = bills.get(rowIndex);
		AdditionalBillDetails details;
		switch (columnIndex) {
		case COL_BILLNO:
			return bill.getBillNumber();
		case COL_DESCR:
			return getBillDescription(bill);
		case COL_PATIENT:
			details = null;
			try {
				// A failed lookup is logged, and the patient's short display name is used instead.
				details = bill.getAdditionalDetails();
			} catch (IOException e) {
				LogUtils.logThrowable(Level.WARNING, e);
			}
			if (details == null) {
				return bill.getPatient() == null ? null : bill.getPatient()
						.getShortDisplayName();
			} else {
				return details.getPatientName();
			}
		case COL_DOS:
			return bill.getDateOfService();
		case COL_CHARGED:
			return bill.getTotalPrice();
		case COL_PAID:
			return bill.getTotalPaid();
		case COL_ONCLAIM:
			return bill.getTotalOnClaim();
		case COL_DUE:
			return bill.getTotalPatientDue();
		case COL_MA_PAID:
			// The cache is only allocated by calcTotals, so it is recalculated here when out of
			// date before these columns are read.
			if (calcTotals) {
				calcTotals();
			}
			if (cache[rowIndex][columnIndex] == null) {
				// Stored as an absolute value, the same way the totals are.
				cache[rowIndex][columnIndex] = Math.abs(bill
						.getMedicalAidPaymentTotal());
			}
			return SQLUtils.fieldToDouble(cache[rowIndex][columnIndex]);
		case COL_PAT_PAID:
			if (calcTotals) {
				calcTotals();
			}
			if (cache[rowIndex][columnIndex] == null) {
				cache[rowIndex][columnIndex] = Math.abs(bill
						.getPatientPaymentTotal());
			}
			return SQLUtils.fieldToDouble(cache[rowIndex][columnIndex]);
                case COL_DISC_WO:
                        return bill.getTotalDiscount();
		case COL_DOCTOR:
			return bill.getDoctor() == null ? null : bill.getDoctor()
					.getDisplayName();
		case COL_REVERSED:
			return bill.isReversed();
		}
		return null;
	}

	/**
	 * Uses the primary diagnosis when there is one; otherwise the first present of the debit note,
	 * interest and admin fee items; otherwise the literal "BILL".
	 */
	private String getBillDescription(Bill bill) {
		if (bill.getPrimaryDiagnosis() == null) {
			if (bill.getDebitNoteItem() != null) {
				return bill.getDebitNoteItem().getDescription();
			}
			if (bill.getInterestItem() != null) {
				return bill.getInterestItem().getDescription();
			}
			if (bill.getAdminFeeBillItem() != null) {
				return bill.getAdminFeeBillItem().getDescription();
			}
			return "BILL";
		} else {
			return bill.getPrimaryDiagnosis().getDescription();
		}
	}

	public String getColumnName(int column) {
		return colNames[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		switch (column) {
		case COL_DOS:
			return Date.class;
		case COL_DESCR:
		case COL_PATIENT:
		case COL_DOCTOR:
			return String.class;
		case COL_BILLNO:
			return Long.class;
		default:
			return Double.class;
		}
	}

	/**
	 * The new list and the data-change event are applied on the EDT, so this method can be called
	 * from a background thread. Totals are recomputed lazily on the next getTotal call.
	 */
	final void refresh(final List<Bill> bills) {
		Runnable update = new Runnable() {

			@Override
			public void run() {
				BillsTableModel.this.bills = bills;
				changed = new boolean[bills.size()];
				calcTotals = true;
				BillsTableModel.this.fireTableDataChanged();
			}
		};
		if (EventQueue.isDispatchThread()) {
			update.run();
		} else {
			EventQueue.invokeLater(update);
		}
	}

	/**
	 * Returns 0 when no bills have ever been set; only indexes 4 to 10 ever hold non-zero totals.
	 */
	public double getTotal(int column) {
		if (calcTotals) {
			calcTotals();
		}
		if (totals != null) {
			return totals[column];
		}
		return 0.0d;
	}

	protected void calcTotals() {
		if (bills != null) {
			// The extra slot lets index 12 fit; reallocating these arrays drops every cached paid
			// value.
			totals = new double[getColumnCount() + 1];
			cache = new Object[bills.size()][getColumnCount() + 1];
			Arrays.fill(totals, 0);
			for (int i = 0; i < bills.size(); i++) {
				Bill bill = bills.get(i);
                                int index=COL_CHARGED;
				// Reversed bills are skipped only for the totals; their rows stay in the table.
				if (hideReversed) {
					if (!bill.isReversed()) {
                                                addBillTotals(bill, index);
					}
				} else {
                                        addBillTotals(bill, index);
				}
			}

			// The flag stays true when bills is null, so the next call tries again.
			calcTotals = false;
		}
	}

        /**
         * Adds one bill into seven consecutive totals starting at COL_CHARGED: charged, discount,
         * paid, on claim, due, Med Aid paid and patient paid, which match columns 4 to 10. The
         * order of these lines must follow the constants. The two payment totals are added as
         * absolute values, and a NaN counts as 0. Example: Med Aid paid of -250 adds 250 to
         * totals[9].
         */
        private void addBillTotals(Bill bill, int index){
                totals[index++] += bill.getTotalPrice();
                totals[index++] += bill.getTotalDiscount();
                totals[index++] += bill.getTotalPaid();
                totals[index++] += bill.getTotalOnClaim();
                totals[index++] += bill.getTotalPatientDue();
                double maPaid = bill.getMedicalAidPaymentTotal();
                double patPaid = bill.getPatientPaymentTotal();
                totals[index++] += Double.isNaN(Math.abs(maPaid)) ? 0 : Math.abs(maPaid);
                totals[index++] += Double.isNaN(Math.abs(patPaid)) ? 0 : Math.abs(patPaid);
        }
	/**
	 * Null when no list is set or the row is out of range.
	 */
	public Bill getBillAt(int rowNo) {
		if (bills == null)
			return null;
		if (rowNo < 0 || rowNo >= bills.size()) {
			return null;
		}
		return bills.get(rowNo > bills.size() ? rowNo - 1 : rowNo);
	}

	/**
	 * Uses the list's equals-based lookup and returns -1 when the bill is absent.
	 */
	public int getIndexOf(Bill bill) {
		return bills.indexOf(bill);
	}

	/**
	 * Fires no table event; the new setting shows in the totals only on the next getTotal or
	 * paid-column read.
	 */
	public void setHideReversed(boolean hideReversed) {
		this.hideReversed = hideReversed;
		calcTotals = true;
	}

}
