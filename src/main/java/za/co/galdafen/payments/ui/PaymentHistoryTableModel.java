/*
 * Loads an account's credit history and shows it as a table, one row per transaction.
 * refresh(forceUpdate) fetches the transactions from the account. In one pass it copies each
 * transaction into a row of records and adds to the column totals. getValueAt then converts each
 * stored value through SQLUtils. Until a load succeeds, payments is null: the row count is 0,
 * isLoaded is false and totals is null. Remit dates are looked up once per row during refresh,
 * from the payment batch for medical aid payments and from the receipt for all others.
 */
package za.co.galdafen.payments.ui;

import java.util.Arrays;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.payments.Receipt;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

public class PaymentHistoryTableModel extends AbstractTableModel {

	public static final int COLUMN_DATE = 0;
	public static final int COLUMN_DESCRIPTION = 1;
	public static final int COLUMN_RECEIPT = 2;
	public static final int COLUMN_REMITDATE = 3;
	public static final int COLUMN_PAID = 4;
	public static final int COLUMN_UNALLOCATED = 5;
	public static final int COLUMN_VAT = 6;
	public static final int COLUMN_MA_AMNT = 7;
	public static final int COLUMN_PAT_AMNT = 8;

	/**
	 * Set once in the constructor; every refresh reads the history from this account.
	 */
	private Account account;
	private Transaction[] payments;
	/**
	 * records[row][column] holds the raw cell values, written by refresh in COLUMN_* order.
	 */
	private Object[][] records;
	private double[] totals;

	/**
	 * Static, so the header texts are looked up through Strings only once, when the class is
	 * initialised.
	 */
	private static String colNames[] = {

	Strings.getString("TranDate"), Strings.getString("Description"),
			Strings.getString("Receipt"), Strings.getString("RemitRecpt"),
			Strings.getString("Paid"), Strings.getString("Unallocated"),
			Strings.getString("VAT"), Strings.getString("MedicalAidAmount"),
			Strings.getString("PatientAmount") };

	public PaymentHistoryTableModel(Account account) {
		super();
		this.account = account;
	}

	@Override
	public int getColumnCount() {
		return colNames.length;
	}

	@Override
	public int getRowCount() {
		return payments == null ? 0 : payments.length;
	}

	@Override
	public Object getValueAt(int row, int column) {
		if (payments == null) {
			return null;
		}

		// Each case reads the same column index from records, which works because refresh writes
		// the values in COLUMN_* order.
		switch (column) {
		case COLUMN_DATE:
			return SQLUtils.fieldToDate(records[row][column]);

		case COLUMN_DESCRIPTION:

			return SQLUtils.fieldToString(records[row][column]);

		case COLUMN_RECEIPT:

			return SQLUtils.fieldToString(records[row][column]);

		case COLUMN_REMITDATE: {

			return SQLUtils.fieldToDate(records[row][column]);

		}
		case COLUMN_PAID:
			return SQLUtils.fieldToDouble(records[row][column]);

		case COLUMN_UNALLOCATED:
			return SQLUtils.fieldToDouble(records[row][column]);
		case COLUMN_VAT:
			return SQLUtils.fieldToDouble(records[row][column]);
		case COLUMN_MA_AMNT:
			return SQLUtils.fieldToDouble(records[row][column]);
		case COLUMN_PAT_AMNT:
			return SQLUtils.fieldToDouble(records[row][column]);
		}
		return null;
	}

	private Object getRemitDate(Transaction payment) {

		// Transactions that are not payments have no remit date.
		if (payment == null || Transaction.TYPE_PAYMENT != payment.getType()) {
			return null;
		}

		// sub type 4 is an electronic remittance, looked up as a payment batch
		if (payment.getSubType() == Transaction.PAYMENT_MEDICAL_AID) {
			try {
				PaymentBatch paymentBatch = PaymentBatch.get(payment
						.getReferenceNumber());
				// A reference number with no matching batch gives null.
				if (paymentBatch == null)
					return null;

				return paymentBatch.getPaymentDate();
			} catch (CacheException e) {
				LogUtils.logException(e);
				return null;
			}
		} else {

			try {

				Receipt receipt = Receipt.getReceipt(payment
						.getReferenceNumber());
				if (receipt == null)
					return null;

				return receipt.getReceiptDate();
			} catch (CacheException e) {
				// A failed batch lookup is only logged, but a failed receipt lookup is shown to
				// the user through GaldaFen.showException.
				GaldaFen.showException(e);
				return null;
			}

		}

	}

	@Override
	public String getColumnName(int column) {
		return colNames[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		switch (column) {
		case COLUMN_DATE:
			return Date.class;
		case COLUMN_REMITDATE:
			return Date.class;
		case COLUMN_DESCRIPTION:
		case COLUMN_RECEIPT:
			return String.class;
		case COLUMN_PAID:
		case COLUMN_UNALLOCATED:
		case COLUMN_VAT:
		case COLUMN_MA_AMNT:
		case COLUMN_PAT_AMNT:
			return Double.class;
		}
		// Unknown column indices also report Double.
		return Double.class;
	}

	final void refresh(boolean forceUpdate) {
		try {
			// forceUpdate is passed straight to the account. If this call throws, the fields keep
			// their earlier values and no event fires.
			payments = account.getCreditsHistory(forceUpdate);

			// New arrays sized to the new history, so rows from an earlier load are dropped.
			records = new Object[payments.length][getColumnCount()];
			totals = new double[getColumnCount()];
			Arrays.fill(totals, 0d);

			for (int i = 0; i < payments.length; i++) {
				Transaction payment = payments[i];
				// Amounts are stored and totalled as absolute values, e.g. a payment of -250 shows
				// as 250 and adds 250 to the total; the unallocated amount keeps its sign.
				totals[COLUMN_PAID] += Math.abs(payment.getAmount());
				totals[COLUMN_UNALLOCATED] += payment.getUnallocatedAmount();
				totals[COLUMN_VAT] += Math.abs(payment.getVat().doubleValue());
				totals[COLUMN_MA_AMNT] += Math.abs(payment
						.getMedicalAidAmount());
				totals[COLUMN_PAT_AMNT] += Math.abs(payment.getPatientAmount());
				// The col++ order must match the COLUMN_* constants 0 to 8; reordering one without
				// the other puts values under the wrong headers.
				int col = 0;
				records[i][col++] = payment.getDate();
				records[i][col++] = payment.getDescription();
				records[i][col++] = payment.getReferenceNumber();
				// One batch or receipt lookup per row, so a long history makes refresh slower.
				records[i][col++] = getRemitDate(payment);
				records[i][col++] = Math.abs(payment.getAmount());
				records[i][col++] = payment.getUnallocatedAmount();
				records[i][col++] = Math.abs(payment.getVat().doubleValue());
				records[i][col++] = Math.abs(payment.getMedicalAidAmount());
				records[i][col++] = Math.abs(payment.getPatientAmount());
			}

			// Fired once, after payments, records and totals all agree.
			fireTableDataChanged();
		} catch (CacheException e) {
			GaldaFen.showException("Failed to load Payment History", e);
		}
	}

	public double getTotal(int column) {
		// Indexed by COLUMN_* constants; date and text columns total 0.
		return totals[column];
	}

	public Transaction getPaymentAt(int row) {
		// A negative row, such as the -1 from an empty selection, returns null.
		return row < 0 ? null : payments[row];
	}

	public boolean isLoaded() {
		// True after the first successful refresh.
		return payments != null;
	}

}
