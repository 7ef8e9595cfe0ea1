/*
 * Lists accounts with an outstanding balance from one cached query and runs one batch job over the
 * ticked rows. The combo's index picks the job: updateMode switches the table model into it, fills
 * the amount column of the shared records array and publishes a new BatchAction. Running the
 * action fills the amounts again and processes the ticked model rows. It then drops records and
 * calls activate, so the list is queried afresh. The records array is handed to the model, so
 * writes to it appear once fireTableDataChanged is called.
 */
package za.co.galdafen.account.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.ChargeInterestTableItem;
import za.co.galdafen.billing.DebitNoteBillItem;
import za.co.galdafen.billing.InterestBillItem;
import za.co.galdafen.billing.UserAdminFee;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.LiabilityAdjuster;
import za.co.galdafen.data.Strings;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.reporting.ClientEventHistory;
import za.co.galdafen.reporting.PatientLiableSummaryReport;
import za.co.galdafen.reporting.billing.ChargeInterestDocument;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Lists the accounts with an outstanding balance and runs one batch job over the ticked rows: view
 * an account, charge interest on the overdue amount, print final notices, charge an admin fee, make
 * the on-claim balance patient liable, write off small balances or change the account status. The
 * job's action is published as the "action" property whenever the job changes.
 */
public class OutstandingAccountsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** An account with the amount a batch job moved on it. */
	public static final class AccountAmount {
		/**
		 * makeLiable fills this with the rounded on-claim total it moved to the patient, for the
		 * liable summary report.
		 */
		public Account acc;
		public Double amount;

		public AccountAmount(Account acc, double amount) {
			this.acc = acc;
			this.amount = amount;
		}
	}

	/**
	 * Indexes of the jobs in MODES and in the combo; getMode returns the combo's selected index,
	 * so the two lists must keep the same order.
	 */
	public static final int MODE_VIEW = 0;
	public static final int MODE_INTEREST = 1;
	public static final int MODE_FINAL_NOTICE = 2;
	public static final int MODE_ADMIN_FEE = 3;
	public static final int MODE_MAKE_LIABLE = 4;
	public static final int MODE_WRITE_OFF = 5;
	public static final int MODE_CHANGE_STATUS = 6;

	private static final String[] MODES = { "View Accounts", "Charge Interest", "Final Notices", "Admin Fee", "Make Patient Liable",
			"Write Off Small Amounts", "Change Status" };
	/**
	 * changeStatus writes the selected index of this combo as the status code, so this order gives
	 * the codes 0 to 3.
	 */
	private static final String[] STATUSES = { "NORMAL", "BAD DEBT", "HANDED OVER", "SUSPENDED" };

	private final OutstandingAccountsTableModel model = new OutstandingAccountsTableModel();
	private final JTable table = new JTable(model);
	private final JComboBox modeCombo = new JComboBox(MODES);
	private final JTextField valueField = new JTextField(8);
	private final FieldLabel valueLabel = new FieldLabel("");
	private final JComboBox statusCombo = new JComboBox(STATUSES);
	private final JCheckBox patientDueBox = new JCheckBox("Use patient due", true);
	private final JCheckBox includeWCABox = new JCheckBox("Include WCA", true);
	/**
	 * Rows of the last query, shared with the table model. The field is null until the first load
	 * and again after a batch job, which makes activate query anew.
	 */
	private Object[][] records;
	/** The figures of a row an allocation changes, the unallocated amount apart. */
	private static final int[] BALANCE_IDXS = { OutstandingAccountsTableModel.TOTAL_OS_IDX, OutstandingAccountsTableModel.MEDAID_AMNT_IDX,
			OutstandingAccountsTableModel.PAT_DUE_IDX, OutstandingAccountsTableModel.TOTAL_OVERDUE_IDX, OutstandingAccountsTableModel.TOTAL_MA_OVERDUE_IDX,
			OutstandingAccountsTableModel.TOTAL_PL_OVERDUE_IDX, OutstandingAccountsTableModel.TOTAL_INTEREST_IDX, OutstandingAccountsTableModel.WCA_TOTAL_IDX,
			OutstandingAccountsTableModel.WCA_PL_TOTAL_IDX, OutstandingAccountsTableModel.WCA_MA_TOTAL_IDX };
	/**
	 * updateMode builds a new instance on each call, so listeners of the action property are told
	 * every time, even when the job is unchanged.
	 */
	private Action uiAction;

	public OutstandingAccountsPanel(OutstandingAccountsStep step, int defaultSelection, boolean val) {
		super(new BorderLayout(3, 3));
		JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
		options.add(new FieldLabel("Task:"));
		options.add(modeCombo);
		options.add(valueLabel);
		options.add(valueField);
		options.add(statusCombo);
		options.add(patientDueBox);
		options.add(includeWCABox);
		add(options, BorderLayout.NORTH);

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setAutoCreateRowSorter(true);
		add(new JScrollPane(table), BorderLayout.CENTER);

		// A default outside the job list is clamped, so 9 gives Change Status (6) and -1 gives
		// View Accounts (0).
		modeCombo.setSelectedIndex(Math.max(0, Math.min(defaultSelection, MODES.length - 1)));
		// val keeps the panel on the job it was opened for.
		modeCombo.setEnabled(!val);
		ActionListener update = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateMode();
			}
		};
		// Picking a job, pressing Enter in the value field, picking a status or toggling patient
		// due recomputes the job; the WCA box only tells the model.
		modeCombo.addActionListener(update);
		valueField.addActionListener(update);
		statusCombo.addActionListener(update);
		patientDueBox.addActionListener(update);
		includeWCABox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				model.setIncludeWCA(includeWCABox.isSelected());
			}
		});
	}

	/**
	 * Reloads the accounts and, after an allocation, the unallocated amounts and the balances.
	 */
	public void activate() {
		// The first call loads the rows and unticks them all; later calls keep the rows and their
		// ticks and refresh only the figures.
		if (records == null) {
			load();
		} else {
			model.updateAllocatedRecord();
			reloadBalances();
		}
		updateMode();
	}

	public Action getUIAction() {
		return uiAction;
	}

	public int getMode() {
		return modeCombo.getSelectedIndex();
	}

	/**
	 * Columns as OutstandingAccountsTableModel's *_IDX constants; the overdue figures are for
	 * balances older than 30 days.
	 */
	private void load() {
		records = query();
		// Every row starts unticked, whatever the query returned in that column.
		for (Object[] record : records)
			record[OutstandingAccountsTableModel.SELECTED_IDX] = Boolean.FALSE;
		model.setRecords(records);
	}

	private Object[][] query() {
		// The overdue cut-off is thirty days before today; the second date is today less the
		// practice's interest charge gap. Both dates go to the named query along with the practice
		// id.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -30);
		Calendar gap = Calendar.getInstance();
		gap.add(Calendar.DATE, -Practice.getInstance().getInterestChargeGapInDays());
		try {
			return CacheManager.executeQuery(Strings.formatString("Account.GetOutstandingAccounts",
					SQLUtils.valueToParam(Practice.getInstance().getId()), SQLUtils.valueToParam(c.getTime()),
					SQLUtils.valueToParam(gap.getTime())));
		} catch (CacheException e) {
			// On a cache failure the error is shown and the table gets no rows.
			Application.showException(e);
			return new Object[0][];
		}
	}

	/**
	 * After an allocation: the balances and overdue figures of the rows as the accounts stand now,
	 * nothing for an account the allocation settled.
	 */
	private void reloadBalances() {
		// Each kept row takes its balance columns from the new query's row with the same account
		// number, and the last match wins. A row with no match gets 0.0 in every BALANCE_IDXS
		// column, while its other columns, its tick included, stay as they were.
		Object[][] now = query();
		for (Object[] record : records) {
			Object[] fresh = null;
			for (Object[] row : now)
				if (SQLUtils.fieldToLong(row[OutstandingAccountsTableModel.ACCNO_IDX]) == SQLUtils.fieldToLong(record[OutstandingAccountsTableModel.ACCNO_IDX]))
					fresh = row;
			for (int i : BALANCE_IDXS)
				record[i] = fresh == null ? 0.0 : fresh[i];
		}
	}

	/**
	 * Puts the model into the chosen job, works out the amount column for it and publishes the
	 * job's action.
	 */
	private void updateMode() {
		// Only Interest, Admin Fee and Write Off read the value field, as a percentage, a fee code
		// or an upper limit respectively; only Final Notices uses the patient due box.
		int mode = getMode();
		valueLabel.setText(mode == MODE_INTEREST ? "Interest %:" : mode == MODE_ADMIN_FEE ? "Fee code:" : mode == MODE_WRITE_OFF ? "Up to:" : "");
		valueField.setVisible(mode == MODE_INTEREST || mode == MODE_ADMIN_FEE || mode == MODE_WRITE_OFF);
		statusCombo.setVisible(mode == MODE_CHANGE_STATUS);
		patientDueBox.setVisible(mode == MODE_FINAL_NOTICE);

		// Validation errors are held back while the job flags are set one by one, and switched on
		// again before the table redraws.
		model.setShowValidationError(false);
		model.setChargeInterest(mode == MODE_INTEREST);
		model.setFinalNotice(mode == MODE_FINAL_NOTICE, patientDueBox.isSelected());
		model.setAddAdminFee(mode == MODE_ADMIN_FEE);
		model.setMakeLiable(mode == MODE_MAKE_LIABLE);
		model.setWriteOff(mode == MODE_WRITE_OFF);
		model.setChangeStatus(mode == MODE_CHANGE_STATUS, statusCombo.getSelectedIndex());
		// Before the first load there are no rows to fill.
		if (records != null)
			fillAmounts(mode);
		model.setShowValidationError(true);
		model.fireTableDataChanged();

		Action old = uiAction;
		uiAction = new BatchAction(mode);
		firePropertyChange("action", old, uiAction);
	}

	private void fillAmounts(int mode) {
		// Text that is not a number gives NaN, which makes every interest and write-off amount
		// zero.
		double pct = parseValue();
		double fee = 0;
		// The fee is looked up once by code. An unknown code or a read failure leaves it at 0, and
		// every row gets the same fee in the admin fee column, which is 0 in the other jobs.
		if (mode == MODE_ADMIN_FEE && valueField.getText().trim().length() > 0) {
			try {
				UserAdminFee adminFee = UserAdminFee.getUserAdminFee(valueField.getText().trim());
				fee = adminFee == null ? 0 : adminFee.getAmount();
			} catch (IOException e) {
				LogUtils.logException(e);
			}
		}
		for (Object[] record : records) {
			// The interest base is the patient-liable overdue amount less the interest column;
			// e.g. 1 250 overdue, of which 50 is interest, gives 1 200.
			double overdue = SQLUtils.fieldToDouble(record[OutstandingAccountsTableModel.TOTAL_PL_OVERDUE_IDX])
					- SQLUtils.fieldToDouble(record[OutstandingAccountsTableModel.TOTAL_INTEREST_IDX]);
			// Only the interest, make-liable and write-off jobs set the amount column; the other
			// jobs leave it as it was.
			if (mode == MODE_INTEREST) {
				record[OutstandingAccountsTableModel.AMOUNT_IDX] = interest(overdue, pct);
			} else if (mode == MODE_MAKE_LIABLE) {
				record[OutstandingAccountsTableModel.AMOUNT_IDX] = SQLUtils.fieldToDouble(record[OutstandingAccountsTableModel.MEDAID_AMNT_IDX]);
			} else if (mode == MODE_WRITE_OFF) {
				double os = SQLUtils.fieldToDouble(record[OutstandingAccountsTableModel.TOTAL_OS_IDX]);
				// A balance at or under the limit is taken in full and anything above it not at
				// all: with a limit of 50, a balance of 35 gives 35 and a balance of 80 gives 0.
				record[OutstandingAccountsTableModel.AMOUNT_IDX] = os <= pct ? os : 0.0;
			}
			record[OutstandingAccountsTableModel.ADMIN_FEE_IDX] = fee;
		}
	}

	/**
	 * A month's interest on an overdue amount at an annual percentage, as the interest charged
	 * report works it out, in cents; nothing on a credit.
	 */
	static double interest(double overdue, double pct) {
		// Example: 1 200 overdue at 10% gives 1 200 × 10 / 100 / 12 = 10.00; a rate that is not a
		// number gives 0.
		return overdue <= 0 || Double.isNaN(pct) ? 0.0 : Utils.roundDecimalValue(overdue * pct / 100d / 12d);
	}

	private double parseValue() {
		try {
			return Double.parseDouble(valueField.getText().trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/**
	 * Ticks are read through the model, so these indexes are model rows, not sorted view rows.
	 */
	private List<Integer> getTickedRows() {
		List<Integer> rows = new ArrayList<Integer>();
		for (int i = 0; i < model.getRowCount(); i++)
			if (model.isRowSelected(i))
				rows.add(i);
		return rows;
	}

	/** Runs the current job over the ticked rows. */
	private final class BatchAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private final int mode;

		BatchAction(int mode) {
			// The view job is labelled for one account; the other jobs take their name from MODES.
			super(mode == MODE_VIEW ? "View Account" : MODES[mode]);
			this.mode = mode;
		}

		public void actionPerformed(ActionEvent e) {
			if (mode == MODE_VIEW) {
				// View works on the highlighted row, not on the ticks, and converts it to a model
				// row because the table may be sorted.
				int row = table.getSelectedRow();
				if (row >= 0) {
					Account account = model.getAccount(table.convertRowIndexToModel(row));
					try {
						Application.getInstance().browseTo("accounts?action=view,accountid=" + account.getNumber());
					} catch (Exception x) {
						Application.showException(x);
					}
				}
				return;
			}
			List<Integer> rows = getTickedRows();
			if (rows.isEmpty()) {
				Application.showValidationError("Tick the accounts to process");
				return;
			}
			// the amounts follow the value as typed, Enter pressed or not
			fillAmounts(mode);
			try {
				switch (mode) {
				case MODE_INTEREST:
					chargeInterest(rows);
					break;
				case MODE_FINAL_NOTICE:
					printFinalNotices(rows);
					break;
				case MODE_ADMIN_FEE:
					chargeAdminFee(rows);
					break;
				case MODE_MAKE_LIABLE:
					makeLiable(rows);
					break;
				case MODE_WRITE_OFF:
					writeOff(rows);
					break;
				// Change Status, and any index not listed above, ends up here.
				default:
					changeStatus(rows, (short) statusCombo.getSelectedIndex());
				}
			} catch (Exception x) {
				// A failure is shown, and the list below is still reloaded, so it reflects what
				// the database holds now.
				Application.showException(x);
			}
			// Dropping records makes activate run a fresh query, so the rows and their ticks start
			// over.
			records = null;
			activate();
		}
	}

	/**
	 * Reads the amount column of a model row from the shared records array.
	 */
	private double amountAt(int row) {
		return SQLUtils.fieldToDouble(records[row][OutstandingAccountsTableModel.AMOUNT_IDX]);
	}

	/**
	 * One interest bill per account for the interest on its overdue amount, then the interest
	 * charged report.
	 */
	private void chargeInterest(List<Integer> rows) throws IOException, SQLException, ValidationException {
		List<ChargeInterestTableItem> charged = new ArrayList<ChargeInterestTableItem>();
		for (int row : rows) {
			Account account = model.getAccount(row);
			double amount = amountAt(row);
			// Rows with no interest to charge are skipped and get no line on the report.
			if (amount <= 0)
				continue;
			Bill bill = Bill.createBill(account);
			bill.setDateOfService(new Date());
			InterestBillItem item = new InterestBillItem(bill);
			item.setDescription("Interest");
			item.setPrice(amount);
			bill.setInterestItem(item);
			writeCharge(account, bill, item, amount, Transaction.BILL_INTEREST);
			ChargeInterestTableItem ci = new ChargeInterestTableItem();
			ci.selected = true;
			ci.account = account;
			// The report line repeats the interest base that fillAmounts used, plus the
			// unallocated amount; the rate passed to the report is parsed from the field again.
			ci.liable = SQLUtils.fieldToDouble(records[row][OutstandingAccountsTableModel.TOTAL_PL_OVERDUE_IDX])
					- SQLUtils.fieldToDouble(records[row][OutstandingAccountsTableModel.TOTAL_INTEREST_IDX]);
			ci.unallocated = SQLUtils.fieldToDouble(records[row][OutstandingAccountsTableModel.UNALLOC_IDX]);
			charged.add(ci);
		}
		// The report prints only when at least one account was charged.
		if (!charged.isEmpty())
			JasperDocumentPrinter.printDocument(new ChargeInterestDocument(charged.toArray(new ChargeInterestTableItem[charged.size()]), parseValue()));
	}

	private void chargeAdminFee(List<Integer> rows) throws IOException, SQLException, ValidationException {
		for (int row : rows) {
			Account account = model.getAccount(row);
			// The fee comes from the admin fee column set by fillAmounts, so an unknown code
			// charges no account.
			double amount = SQLUtils.fieldToDouble(records[row][OutstandingAccountsTableModel.ADMIN_FEE_IDX]);
			if (amount <= 0)
				continue;
			Bill bill = Bill.createBill(account);
			bill.setDateOfService(new Date());
			DebitNoteBillItem item = new DebitNoteBillItem(bill);
			item.setDescription("Admin Fee");
			item.setPrice(amount);
			bill.setDebitNoteItem(item);
			writeCharge(account, bill, item, amount, Transaction.BILL_ADMIN_FEE);
		}
	}

	/**
	 * Writes a one-item patient bill with its bill transaction, allocated to the item, in one
	 * database transaction.
	 */
	private void writeCharge(Account account, Bill bill, BillItem item, double amount, int subType) throws IOException, SQLException, ValidationException {
		// The bill, its claimed status and the allocated transaction share this connection and its
		// single commit, and are rolled back together on an IO or validation failure.
		Connection con = CacheManager.createConnection(false);
		try {
			bill.write(con);
			bill.setStatus(Bill.STATUS_CLAIMED);
			bill.updateStatus(con);
			Transaction tran = new Transaction(account);
			tran.setType(Transaction.TYPE_BILL);
			tran.setSubType(subType);
			tran.setAmount(amount);
			tran.setMedicalAidAmount(0.0);
			tran.setPatientAmount(amount);
			tran.write(con);
			// The allocation mirrors the transaction: nothing on the medical aid side and the
			// whole amount on the patient side.
			tran.allocateToBillItem(con, item, amount, null, 0.0, amount, Allocation.AllocationRefType.TYPE_BILL);
			con.commit();
		} catch (IOException | ValidationException e) {
			con.rollback();
			throw e;
		} finally {
			con.close();
		}
	}

	/**
	 * Shifts the whole on-claim balance of each account's outstanding items to the patient, then
	 * prints the summary of what was moved.
	 */
	private void makeLiable(List<Integer> rows) throws IOException, SQLException {
		ArrayList<AccountAmount> moved = new ArrayList<AccountAmount>();
		Connection con = CacheManager.createConnection(false);
		try {
			// One connection and one commit serve every ticked account, and the one adjuster is
			// reused for every item.
			LiabilityAdjuster adjuster = new LiabilityAdjuster();
			for (int row : rows) {
				Account account = model.getAccount(row);
				double total = 0;
				for (Bill bill : account.getOutstandingBills()) {
					for (BillItem item : bill.getAllBillItems()) {
						BillItem.BillItemTotals totals = item.getTotals(con);
						// On-claim amounts of 0.001 or less count as nothing, so rounding
						// remainders are neither moved nor added to the total.
						if (totals.medicalAidOutstanding > 0.001) {
							total += totals.medicalAidOutstanding;
							adjuster.manuallyAdjustOnclaimAmount(con, item, 0.0);
						}
					}
				}
				// An account with nothing moved is still listed, with 0.
				moved.add(new AccountAmount(account, Utils.roundDecimalValue(total)));
			}
			con.commit();
		} finally {
			con.close();
		}
		// The report prints after the commit and the connection close.
		JasperDocumentPrinter.printDocument(new PatientLiableSummaryReport("Accounts Made Patient Liable", moved));
	}

	/**
	 * Writes off the outstanding balance of each account's bills, item by item, as credits; then
	 * says what it wrote off.
	 */
	private void writeOff(List<Integer> rows) throws IOException, SQLException {
		Connection con = CacheManager.createConnection(false);
		int accounts = 0;
		double written = 0;
		try {
			for (int row : rows) {
				// Only rows with a positive write-off amount, that is with a balance up to the
				// limit, are processed and counted.
				if (amountAt(row) <= 0)
					continue;
				Account account = model.getAccount(row);
				accounts++;
				for (Bill bill : account.getOutstandingBills()) {
					for (BillItem item : bill.getAllBillItems()) {
						BillItem.BillItemTotals totals = item.getTotals(con);
						if (totals.balanceOutstanding <= 0.001)
							continue;
						Transaction tran = new Transaction(account);
						tran.setType(Transaction.TYPE_WRITEOFF);
						tran.setSubType(Transaction.WRITEOFF);
						// The amounts are negated so the write-off credits the item's outstanding,
						// on-claim and patient parts as they stand; e.g. 40 outstanding with 25 on
						// claim and 15 patient gives −40, −25 and −15.
						tran.setAmount(-totals.balanceOutstanding);
						tran.setMedicalAidAmount(-totals.medicalAidOutstanding);
						tran.setPatientAmount(-totals.patientOutstanding);
						tran.setDate(new Date());
						tran.write(con);
						tran.allocateToBillItem(con, item, -totals.balanceOutstanding, null, -totals.medicalAidOutstanding,
								-totals.patientOutstanding, Allocation.AllocationRefType.TYPE_TRANSACTION);
						written += totals.balanceOutstanding;
					}
				}
			}
			con.commit();
		} finally {
			con.close();
		}
		// When no account was counted, the message quotes the limit as typed.
		if (accounts == 0)
			Application.showValidationError("No ticked account owes an amount up to " + valueField.getText().trim() + " to write off");
		else
			Application.showInformation("Wrote off " + Utils.doubleToDecimalString(written) + " on " + accounts + " account(s)", "Write Off Small Amounts");
	}

	/**
	 * Prints a final notice letter for each account and records it in the account's history; then
	 * lets the user mark all of them.
	 */
	private void printFinalNotices(List<Integer> rows) throws IOException {
		// Without an account the dialog is titled just Final Notice, and its dates apply to every
		// letter.
		FinalNoticeAccountDialog dialog = new FinalNoticeAccountDialog(null);
		dialog.setVisible(true);
		if (dialog.isCancelled())
			return;
		List<Account> printed = new ArrayList<Account>();
		ClientEventHistory history = new ClientEventHistory();
		for (int row : rows) {
			Account account = model.getAccount(row);
			FinalNoticeLetter letter = new FinalNoticeLetter(account, dialog.getPaidByDate(), dialog.getSelectedPeriod());
			// A letter whose document cannot be built is not printed, not recorded and not offered
			// for marking.
			if (!new JasperDocumentBuilder(letter).buildDocument())
				continue;
			JasperDocumentPrinter.printDocument(letter);
			// The history stores the account's patient due or overdue figure, chosen by the
			// patient due box and read from the model row.
			history.addEventHistory(CacheManager.getConnection(), "print", "account.finalnotice", "account", account.getId(), null,
					SQLUtils.fieldToDouble(model.getValueAt(row, patientDueBox.isSelected() ? OutstandingAccountsTableModel.COLUMN_PATDUE
							: OutstandingAccountsTableModel.COLUMN_OVERDUE)), null, Practice.getInstance().getId(),
					User.getCurrentUser().getUserId(), null);
			printed.add(account);
		}
		if (printed.isEmpty())
			return;
		MarkAccountDialog mark = new MarkAccountDialog(GaldaFen.getMainFrame());
		mark.setVisible(true);
		// A status of 0 from the mark dialog leaves the accounts unchanged.
		if (mark.getStatus() != 0) {
			for (Account account : printed) {
				account.setStatus(mark.getStatus());
				writeAccount(account);
			}
		}
	}

	/**
	 * Each account is written on its own, so the accounts before an IO failure keep the new
	 * status.
	 */
	private void changeStatus(List<Integer> rows, short status) throws IOException {
		for (int row : rows) {
			Account account = model.getAccount(row);
			account.setStatus(status);
			writeAccount(account);
		}
	}

	private void writeAccount(Account account) throws IOException {
		try {
			// A validation failure is shown and the caller's loop goes on to the next account; an
			// IOException propagates and stops it.
			account.write();
		} catch (ValidationException e) {
			Application.showException(e);
		}
	}
}
