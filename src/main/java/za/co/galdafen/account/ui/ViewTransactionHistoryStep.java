/*
 * Builds the account transaction-history screen: a lazily created ViewTransactionHistoryPanel
 * lists the account's transactions, and the action groups registered in the constructor act on the
 * transaction the panel reports as selected. A selection event either stores a Transaction and
 * re-evaluates whether reversal is enabled, or, for any other selection object, opens the bill
 * history or payment allocation step for the stored transaction. Reversal runs on one connection
 * with auto-commit off and is rolled back on any exception. Extra actions are created from plugins
 * connected to the core viewTransactionAction extension point. The filter, view-mode and
 * hide-reversed flags are held in this step and pushed to the panel.
 */
package za.co.galdafen.account.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ui.BillHistoryStep;
import za.co.galdafen.billing.ui.ReversalNotesDialog;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.journals.ui.PrintJournalSlip;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.payments.ui.ViewPaymentAllocationStep;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.reporting.ReportDatesChooser;
import za.co.galdafen.reporting.accounts.PrintStatementAction;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.ui.PrintTableAction;
import za.co.galdafen.ui.PrintableTableFactory;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class ViewTransactionHistoryStep extends AccountUIStep {

	/**
	 * Reverses the selected transaction once the user confirms reversal notes. It refuses when
	 * nothing is selected, when the transaction is a bill (bills are reversed from the bill
	 * history view), and when canCancel returns false.
	 */
	private final class ReverseAction extends AbstractAction {

		public ReverseAction() {
			putValue(Action.NAME, "Reverse Transaction");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			boolean reversed = false;
			Transaction transaction = ui.getSelectedTransaction();
			if (transaction == null) {
				Application.showError(getUI(), "Please select a Transaction");
				return;
			} else if (transaction.getType() == Transaction.TYPE_BILL) {
				Application
						.showError(
								getUI(),
								"<html>Bills must be reversed from the <b><u>Bill History</u></b> view.<br>Select the Bill and press <b>[ENTER]</b> or <b>double click</b> the bill to see the Bill History</html>");
				return;
			} else if (!transaction.canCancel()) {
				Application.showError(getUI(),
						"This Transaction cannot be Reversed.");
				return;
			}

			// Nothing is written unless the dialog reports confirmation; the notes it collects are
			// passed to reverse.
			ReversalNotesDialog dlg = new ReversalNotesDialog(null, transaction);
			dlg.setLocationRelativeTo(getUI());
			dlg.setVisible(true);
			if (!dlg.confirmed()) {
				return;
			}

			Connection connection = null;
			try {
				connection = CacheManager.createConnection();
				// With auto-commit off, every write made inside reverse is committed or rolled
				// back as one unit.
				connection.setAutoCommit(false);
				transaction.reverse(connection, dlg.getNotes(), true, User
						.getCurrentUser().getId());
				connection.commit();
				reversed = true;
			} catch (Exception ex) {
				if (connection != null) {
					try {
						connection.rollback();
					} catch (SQLException sqlex) {
						LogUtils.logException(sqlex);
					}
				}
				Application.showException(ex);
			} finally {
				// The connection is closed on both the success and failure paths; errors from
				// close are logged rather than shown.
				if (connection != null) {
					try {
						connection.close();
						connection = null;
					} catch (SQLException sqlex) {
						LogUtils.logException(sqlex);
					}
				}
			}
			// The refresh and the action update run whether or not the reversal succeeded; refresh
			// receives false, the same argument the hide-reversed toggle passes as its hide value.
			ui.refresh(false);
			updateActions();

			if (reversed) {
				GaldaFen.showInformation("Transaction has been reversed",
						"Transaction Reversal");
			}
		}
	}

	/**
	 * Asks for a date range and report options, then replaces the current view with a transaction
	 * report step whose return step is this history view.
	 */
	private final class PrintTransactionReportAction extends AccountAction {

		public PrintTransactionReportAction() {
			super(
					"<html><body align=\"center\">View / Print<br><b><u>T</u>ransaction</b> Report</body></html>");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_T);
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			ReportDatesChooser dlg = new ReportDatesChooser(
					GaldaFen.getMainFrame(), "TransactionReport", false, false,
					false, true, false, false, false, false, false, false,
					false, true, true, true);
			dlg.setVisible(true);

			// Nothing is built when the chooser returns no start date.
			if (dlg.getReportDate() != null) {
				ViewTransactionReportStep step = ViewTransactionReportStep
						.createTransactionReportStep(task,
								ViewTransactionHistoryStep.this,
								getParentStep(), dlg.getReportDate(),
								dlg.getReportEndDate(), account,
								dlg.getDetailed(), dlg.getShowPracticeDetails(),
								dlg.getByTranDate(), dlg.getShowReversals());
				// The factory returns null when the report document fails to build, and the
				// current view then stays.
				if (step != null) {
					GaldaFen.getMainFrame().setUiStep(step);
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * za.co.galdafen.account.ui.AccountAction#setAccount(za.co.galdafen.account
		 * .Account)
		 */
		@Override
		public void setAccount(Account selectedAccount) {
			super.setAccount(selectedAccount);
			// Negative account numbers disable the report; the check runs after super.setAccount,
			// so it is the last enabled-state change made here.
			if (selectedAccount != null && selectedAccount.getNumber() < 0) {
				setEnabled(false);
			}
		}
	}

	/**
	 * Reprints a slip for a journal, or for a bill whose subtype is a debit note with or without
	 * VAT; any other type gets an error message.
	 */
	private final class ReprintJournalSlipAction extends AccountAction {

		public ReprintJournalSlipAction() {
			super(
					"<html><body align=\"center\">Reprint <b><u>J</u>ournal Slip</b></body></html>");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_J);
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			Transaction transaction = ui.getSelectedTransaction();
			if (transaction == null) {
				Application.showError(getUI(), "Please select a Transaction");
				return;
			}

			if (isValidJournalType(transaction)) {
				Bill bill = null;
				// For debit notes, the bill of the first allocation is passed along; for plain
				// journals, or when there are no allocations, bill stays null.
				if (isDebitNote(transaction)) {
					Allocation[] allocs = transaction.getAllocations();
					if (allocs != null) {
						for (Allocation a : allocs) {
							bill = a.getBill();
							break;
						}
					}
				}

				PrintJournalSlip.printLabels(account, transaction, bill);
			} else {
				Application.showError(getUI(),
						"Can only print Journal Slips for Journals");
			}
		}

		private boolean isValidJournalType(Transaction transaction) {
			if (transaction.getType() == Transaction.TYPE_JOURNAL) {
				return true;
			} else if (isDebitNote(transaction)) {
				return true;
			}

			return false;
		}

		private boolean isDebitNote(Transaction transaction) {
			if (transaction.getType() == Transaction.TYPE_BILL
					&& (transaction.getSubType() == Transaction.BILL_DEBIT_NOTE || transaction
							.getSubType() == Transaction.BILL_DEBIT_NOTE_NO_VAT)) {
				return true;
			}
			return false;
		}

	}

	/**
	 * Toolbar tool on Ctrl+T that drops down a popup holding Advanced and Simple view items and a
	 * hide-reversed item; the popup and its items are built once, on first use.
	 */
	private final class ToggleReversedTransactionAction extends
			AbstractAction {

		private JMenuItem showReversed;

		private JCheckBoxMenuItem showSimple;

		private JCheckBoxMenuItem showAdvanced;

		private JPopupMenu popup;

		public ToggleReversedTransactionAction() {
			putValue(Action.NAME, "showhide");
			putValue("toggle", false);
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
					KeyEvent.VK_T, KeyEvent.CTRL_DOWN_MASK));
			putValue(
					Action.SMALL_ICON,
					Application.getInstance().getMediumIcon("filterdrop.png"));
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			// The popup is anchored just below the component that fired the event, so the event
			// source must be a Component.
			Component c = (Component) actionEvent.getSource();
			getPopup().show(c, 0, c.getHeight());
		}

		private JPopupMenu getPopup() {
			if (popup == null) {
				popup = new JPopupMenu();
				// Advanced is created before Simple, and each view listener updates both items, so
				// both exist before either can be clicked. The explicit indices are 0 and 1, the
				// separator takes 2, and the reversal item goes to 3.
				popup.add(getShowAdvancedView(), 0);
				popup.add(getShowSimpleView(), 1);
				popup.addSeparator();
				popup.add(getShowReversals(), 3);
			}
			return popup;
		}

		private JMenuItem getShowReversals() {
			if (showReversed == null) {
				showReversed = new JCheckBoxMenuItem(
						"<html>Hide <b>reversed</b> items</html>");
				showReversed.setSelected(true);
				showReversed.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Each click flips the step's hide field and refreshes the panel with it;
						// the check state of the item is not read.
						hide = !hide;
						ui.refresh(hide);
					}
				});
			}
			return showReversed;
		}

		private JCheckBoxMenuItem getShowAdvancedView() {
			if (showAdvanced == null) {
				showAdvanced = new JCheckBoxMenuItem(
						"<html><b>Advanced</b> View</html>");
				showAdvanced.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Both view items flip the shared advancedMode flag and then set both
						// check marks from it, so exactly one of Advanced and Simple ends up
						// checked.
						advancedMode = !advancedMode;
						ui.setAdvancedMode(advancedMode);
						showAdvanced.setSelected(advancedMode);
						showSimple.setSelected(!advancedMode);
					}
				});
			}
			return showAdvanced;
		}

		private JCheckBoxMenuItem getShowSimpleView() {
			if (showSimple == null) {
				showSimple = new JCheckBoxMenuItem(
						"<html><b>Simple</b> View</html>");
				// advancedMode starts false, so Simple starts checked and Advanced unchecked.
				showSimple.setSelected(!advancedMode);
				showSimple.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						advancedMode = !advancedMode;
						ui.setAdvancedMode(advancedMode);
						showAdvanced.setSelected(advancedMode);
						showSimple.setSelected(!advancedMode);
					}
				});
			}
			return showSimple;
		}
	}

	/**
	 * Created lazily by getUI; it is null until then, which is why setFilter and updateActions
	 * test it.
	 */
	private ViewTransactionHistoryPanel ui;

	/**
	 * Holds only plugin-supplied actions added by loadExtensionActions.
	 */
	private ArrayList<Action> actions = new ArrayList<Action>();

	/**
	 * Null when the step is view-only, in which case updateActions skips reversal handling.
	 */
	private ReverseAction reverseAction;

	private boolean viewOnly;

	/**
	 * Last transaction reported by the panel; read by transactionSelected and updateActions.
	 */
	private Transaction transaction;

	private PrintTransactionReportAction printTransactionReportAction;

	private PrintStatementAction printStatementAction;

	/**
	 * Flipped by the hide-reversed menu item and passed to the panel on refresh.
	 */
	private boolean hide;

	private boolean advancedMode;

	/**
	 * Kept so that a filter set before the panel exists is applied when getUI creates it.
	 */
	private ListFilter<Transaction> filter;

	/**
	 * Registers action groups in this order: reverse (only when not view-only), print statement,
	 * transaction report, journal-slip reprint (only when the practice prints journal slips), then
	 * plugin actions. After the groups come the filter tool and the table-print tool.
	 */
	public ViewTransactionHistoryStep(Task task, UIStep parent, Account account,
			boolean viewOnly) {
		super("View Transaction History", task, parent, account);

		this.viewOnly = viewOnly;
		if (!viewOnly) {
			ActionGroup actions = new ActionGroup();
			actions.addAction(reverseAction = new ReverseAction());
			addActionGroup(actions);
		}

		ActionGroup printActions = new ActionGroup();
		printActions
				.addAction(printStatementAction = new PrintStatementAction(this));
		printStatementAction.setAccount(account);
		addActionGroup(printActions);

		ActionGroup actionGroup = new ActionGroup();
		actionGroup
				.addAction(printTransactionReportAction = new PrintTransactionReportAction());
		printTransactionReportAction.setAccount(account);
		addActionGroup(actionGroup);

		if (Practice.getInstance().isPrintJournalSlips()) {
			ActionGroup reprintSlipAction = new ActionGroup();
			reprintSlipAction.addAction(new ReprintJournalSlipAction());
			addActionGroup(reprintSlipAction);
		}

		loadExtensionActions();
		addTool(new ToggleReversedTransactionAction());

		// The table and the title are looked up at print time, so the factory reaches the panel
		// that getUI creates later.
		addTool(new PrintTableAction(new PrintableTableFactory() {
			@Override
			public JTable getTable() {
				return ui.getTable();
			}

			@Override
			public String getPrintTitle() {
				return "Transaction History for Account "
						+ getAccount().getNumber()
						+ " "
						+ getAccount().getName();
			}
		}));
	}

	/**
	 * Defaults to an editable history, so the reverse action is registered.
	 */
	public ViewTransactionHistoryStep(Task task, UIStep parent, Account account) {
		this(task, parent, account, false);
	}

	/**
	 * Builds the panel once. A Transaction selection updates the stored transaction, while any
	 * other selection object opens the detail view for the transaction stored earlier.
	 */
	public JComponent getUI() {
		if (ui == null) {
			ui = new ViewTransactionHistoryPanel(getAccount());
			ui.addObjectSelectionListener(new ObjectSelectionListener() {
				@Override
				public void objectSelected(ObjectSelectionEvent event) {
					Object o = event.getSelection();
					if (o instanceof Transaction) {
						setTransaction((Transaction) o);
					} else {
						transactionSelected();
					}
				}
			});
			// Applies any filter that was set before the panel existed.
			ui.setFilter(filter);
		}
		return ui;
	}

	/**
	 * Each connected extension may name an Action class in its class parameter. That class is
	 * loaded through the declaring plugin's class loader and created with its no-argument
	 * constructor. A class that fails to load or instantiate is reported and skipped, and the
	 * group is added only when at least one action was created.
	 */
	@SuppressWarnings("unchecked")
	private void loadExtensionActions() {
		PluginManager mgr = GaldaFen.getInstance().getPluginManager();
		ExtensionPoint ext = mgr.getRegistry().getExtensionPoint(
				"za.co.galdafen.plugin.core", "viewTransactionAction");
		for (Extension action : (Collection<Extension>) (Collection) ext
				.getConnectedExtensions()) {
			Extension.Parameter p = action.getParameter("class");
			Action a = null;
			if (p != null) {
				PluginClassLoader cl = mgr.getPluginClassLoader(action
						.getDeclaringPluginDescriptor());
				try {
					a = (Action) cl.loadClass(p.valueAsString()).newInstance();
				} catch (Exception ex) {
					Application.showException(ex);
				}
			}
			if (a != null) {
				actions.add(a);
			}
		}

		if (actions.size() > 0) {
			ActionGroup actionGroup = new ActionGroup();
			for (Action a : actions) {
				actionGroup.addAction(a);
			}
			addActionGroup(actionGroup);
		}
	}

	private void setTransaction(Transaction transaction) {
		this.transaction = transaction;
		updateActions();
	}

	/**
	 * Bills open the bill history step; write-offs, payments, adjustments and journals open the
	 * payment allocation step; other types do nothing. It expects setTransaction to have stored a
	 * transaction first.
	 */
	private void transactionSelected() {
		switch (transaction.getType()) {
		case Transaction.TYPE_BILL:
			showBillHistory(transaction);
			break;
		case Transaction.TYPE_WRITEOFF:
		case Transaction.TYPE_PAYMENT:
		case Transaction.TYPE_ADJUSTMENT:
		case Transaction.TYPE_JOURNAL:
			showPaymentAllocations(transaction);
			break;
		}
	}

	/**
	 * Only the first allocation's bill is shown, so a bill transaction with no allocations opens
	 * nothing.
	 */
	private void showBillHistory(Transaction transaction) {
		try {
			Allocation[] allocs = transaction.getAllocations();
			if (allocs.length > 0) {
				BillHistoryStep step = BillHistoryStep.createBillHistoryStep(
						allocs[0].getBill(), task, this, viewOnly);
				getMainFrame().setUiStep(step);
			}
		} catch (CacheException e) {
			Application.showException(e);
		}
	}

	/**
	 * viewOnly is passed through to the allocation step.
	 */
	private void showPaymentAllocations(Transaction transaction) {
		ViewPaymentAllocationStep step = new ViewPaymentAllocationStep(task,
				this, transaction, viewOnly);
		getMainFrame().setUiStep(step);
	}

	public boolean accept() throws ValidationException {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see za.co.galdafen.oaf.UIStep#activate()
	 */
	@Override
	public void activate() {
		// Relies on getUI having already created the panel.
		ui.activate();
	}

	@Override
	public void updateActions() {
		if (reverseAction != null && transaction != null) {
			if (transaction.getType() == Transaction.TYPE_ADJUSTMENT
					&& transaction.getSubType() == Transaction.ADJUSTMENT_ON_CLAIM_CHANGED) {
				if (ui != null && ui.isSuperUser()) {
					reverseAction.setEnabled(true);
				} else {
					reverseAction.setEnabled(false);
				}

			} else {
				reverseAction.setEnabled(true);
			}
		}
	}

	public void setFilter(ListFilter<Transaction> filter) {
		this.filter = filter;
		if (ui != null) {
			ui.setFilter(filter);
		}
	}

}
