/*
 * Shows a suspense account's transaction history in a SuspenseHistoryPanel and lets the user
 * reverse, record, transfer or inspect its transactions. The constructor builds every action group
 * and tool before the panel exists, including actions contributed by plugins. getUI creates the
 * panel on first call, and selecting a transaction there opens a bill-history or
 * payment-allocation step depending on its type. The filter account is kept in a field and pushed
 * to the panel when it is created, on each activate, and on each setFilterAccount once the panel
 * exists.
 */
package za.co.galdafen.account.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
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
import za.co.galdafen.billing.ui.BillHistoryStep;
import za.co.galdafen.billing.ui.RecordDebitNoteAction;
import za.co.galdafen.billing.ui.ReversalNotesDialog;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.payments.ui.RecordCreditJournalAction;
import za.co.galdafen.payments.ui.ViewPaymentAllocationStep;
import za.co.galdafen.practice.User;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.ui.PrintTableAction;
import za.co.galdafen.ui.PrintableTableFactory;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class SuspenseHistoryStep extends AccountUIStep {
	private final class TransferCreditAction extends AbstractAction {
		/**
		 * Kept so the action can reach the panel through step.getUI(); the only construction
		 * passes the enclosing step, whose UI is a SuspenseHistoryPanel.
		 */
		UIStep	step;

		public TransferCreditAction(UIStep step) {
			// The HTML label puts the text on two centred lines, and the underlined A matches the
			// VK_A mnemonic set below.
			super("<html><body align=\"center\"><b>Transfer Credit</b> to<br>another <u>A</u>ccount</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_A);
			this.step = step;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Transaction tran = ((SuspenseHistoryPanel) step.getUI()).getSelectedTransaction();
			if (tran == null) {
				Application.showError(step.getUI(), "Please select a Transaction.");
				return;
			}
			// only credit journals (type 5, sub type 1) can be transferred
			if (tran.getType() != Transaction.TYPE_JOURNAL || tran.getSubType() != Transaction.JOURNAL_CREDIT) {
				Application.showError(
						step.getUI(),
						"Cannot transfer funds for this transaction type\n"
								+ "Only Credit Journals with unallocated amounts can be transferred");
				return;
			}
			// Only a strictly positive unallocated amount opens TransferCreditStep; zero or a
			// negative value shows the error instead.
			if (tran.getUnallocatedAmount() > 0) {
				Application.getInstance().setUiStep(new TransferCreditStep(tran));
			}
			else {
				Application.showError(step.getUI(), "This transaction has no unallocated funds available to transfer");
			}
		}

	}

	/**
	 * Reverses the selected non-bill transaction inside one database transaction, after the user
	 * confirms and supplies notes in a ReversalNotesDialog.
	 */
	private final class ReverseAction extends AbstractAction {

		public ReverseAction() {
			putValue(NAME, "Reverse Transaction");
			putValue(MNEMONIC_KEY, KeyEvent.VK_R);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Transaction tran = ui.getSelectedTransaction();
			if (tran == null) {
				Application.showError(getUI(), "Please select a Transaction");
				return;
			}
			// Bills are refused here so that they are reversed only through the Bill History step.
			if (tran.getType() == Transaction.TYPE_BILL) {
				Application.showError(
						getUI(),
						"<html>Bills must be reversed from the <b><u>Bill History</u></b> view.<br>Select the Bill and press <b>[ENTER]</b> or <b>double click</b> the bill to see the Bill History</html>");
				return;
			}
			if (!tran.canCancel()) {
				Application.showError(getUI(), "This Transaction cannot be Reversed.");
				return;
			}
			final ReversalNotesDialog dialog = new ReversalNotesDialog(null, tran);
			dialog.setLocationRelativeTo(getUI());
			dialog.setVisible(true);
			// Reversal goes ahead only when the dialog reports confirmation; the notes entered in
			// it are passed to reverse.
			if (!dialog.confirmed()) {
				return;
			}
			boolean reversed = false;
			Connection con = null;
			try {
				con = CacheManager.createConnection();
				// With auto-commit off, every write made by reverse is committed together or
				// rolled back together when any exception is thrown.
				con.setAutoCommit(false);
				tran.reverse(con, dialog.getNotes(), true, User.getCurrentUser().getId());
				con.commit();
				reversed = true;
			}
			catch (Exception e1) {
				if (con != null) {
					try {
						con.rollback();
					}
					catch (SQLException e11) {
						LogUtils.logException(e11);
					}
				}
				// The exception is shown only after the rollback attempt, and a rollback failure
				// is only logged so it cannot hide the original error.
				Application.showException(e1);
			}
			finally {
				if (con != null) {
					try {
						con.close();
						con = null;
					}
					catch (SQLException e1) {
						LogUtils.logException(e1);
					}
				}
			}
			// The panel is refreshed on both success and failure, always with false, whatever the
			// reversed-items setting in the filter popup.
			ui.refresh(false);
			updateActions();
			// The message appears only when commit completed, because reversed is set after it.
			if (reversed) GaldaFen.showInformation("Transaction has been reversed", "Transaction Reversal");
		}

	}

	/**
	 * Toolbar tool (Ctrl+T) that drops a filter popup below the button that fired it; the popup
	 * and its items are built once, on first use.
	 */
	private final class ToggleIncompleteTransactionAction extends AbstractAction {

		private JPopupMenu		popup;
		private JCheckBoxMenuItem	showReconciled;
		private JCheckBoxMenuItem	showReversed;
		private JMenuItem		showAll;
		/**
		 * Starts false and hideReconciled starts true, matching the two "Hide" checkboxes, which
		 * are created selected.
		 */
		private boolean		showReversedItems	= false;
		private boolean		hideReconciled	= true;

		public ToggleIncompleteTransactionAction() {
			putValue(NAME, "showhide");
			putValue("toggle", false);
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK));
			putValue(SMALL_ICON, Application.getInstance().getMediumIcon("filterdrop.png"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Component comp = (Component) e.getSource();
			// The event source must be a Component; the popup opens at its left edge, just below
			// its bottom.
			getPopup().show(comp, 0, comp.getHeight());
		}

		private JPopupMenu getPopup() {
			if (popup == null) {
				popup = new JPopupMenu();
				popup.add(getShowReconciledMenuItem(), 0);
				popup.add(getShowReversedMenuItem(), 1);
				popup.addSeparator();
				// The separator takes index 2, so Show All is placed at index 3.
				popup.add(getShowAllMenuItem(), 3);
			}
			return popup;
		}

		private JMenuItem getShowAllMenuItem() {
			if (showAll == null) {
				showAll = new JMenuItem("Show All");
				showAll.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Clears both hide checkboxes and sets the flags so reconciled rows are
						// shown and reversed rows are reloaded. Each assignment inside a call
						// stores the new value and passes it on.
						getShowReconciledMenuItem().setSelected(false);
						ui.hideReconciled(hideReconciled = false);
						getShowReversedMenuItem().setSelected(false);
						ui.refresh(showReversedItems = true);
					}

				});
			}
			return showAll;
		}

		private JCheckBoxMenuItem getShowReversedMenuItem() {
			if (showReversed == null) {
				showReversed = new JCheckBoxMenuItem("<html>Hide <b>reversed</b> items</html>");
				showReversed.setSelected(true);
				showReversed.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The checkbox is ticked while reversed rows are hidden. A first click
						// unticks it and turns showReversedItems from false to true, so the panel
						// reloads with reversed rows included.
						ui.refresh(showReversedItems = !showReversedItems);
					}

				});
			}
			return showReversed;
		}

		private JCheckBoxMenuItem getShowReconciledMenuItem() {
			if (showReconciled == null) {
				showReconciled = new JCheckBoxMenuItem("<html>Hide <b>reconciled</b> items</html>");
				showReconciled.setSelected(true);
				showReconciled.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Same toggle pattern as the reversed item, but it only hides or shows
						// reconciled rows in the panel and does not reload.
						ui.hideReconciled(hideReconciled = !hideReconciled);
					}
				});
			}
			return showReconciled;
		}

	}

	/**
	 * Created lazily by getUI; tools and activate read it, so they depend on getUI having run
	 * first.
	 */
	private SuspenseHistoryPanel	ui;
	/**
	 * When true, the reverse action is not added, and the flag is passed on to the bill-history
	 * and payment-allocation steps.
	 */
	private boolean		  viewOnly;
	/**
	 * Filled once, by loadExtensionActions, with the actions plugins contribute.
	 */
	private ArrayList<Action>	 actions		 = new ArrayList<Action>();
	private Account			 filterAccount;
	private RecordDebitNoteAction recordDebitAction = new RecordDebitNoteAction();

	public SuspenseHistoryStep(Task task, UIStep previousStep, Account account, boolean viewOnly) {
		super("Suspense Account Transactions", task, previousStep, account);
		this.viewOnly = viewOnly;
		if (!viewOnly) {
			ActionGroup group = new ActionGroup();
			group.addAction(new ReverseAction());
			addActionGroup(group);
		}
		// Added whether or not the step is view-only, so recording journals and debit notes is
		// always offered.
		ActionGroup group = new ActionGroup();
		group.addAction(new RecordCreditJournalAction());
		// Debit notes recorded from this view are set to disable debits with VAT.
		recordDebitAction.setDisableDebitsWithVat(true);
		group.addAction(recordDebitAction);
		addActionGroup(group);

		group = new ActionGroup();
		group.addAction(new TransferCreditAction(this));
		addActionGroup(group);

		loadExtensionActions();

		addTool(new PrintTableAction(new PrintableTableFactory() {
			@Override
			public JTable getTable() {
				// Read when printing, not when the tool is built, so the table exists once the
				// panel has been created.
				return ui.getTable();
			}

			@Override
			public String getPrintTitle() {
				return "Transaction History for Account " + getAccount().getNumber() + " " + getAccount().getName();
			}
		}));
		addTool(new ToggleIncompleteTransactionAction());
	}

	public SuspenseHistoryStep(Task task, UIStep previousStep, Account account) {
		this(task, previousStep, account, false);
	}

	@Override
	public JComponent getUI() {
		// The panel is built on first call only. Its selection listener routes the chosen
		// transaction to transactionSelected, and any filter set earlier is applied straight away.
		if (ui == null) {
			ui = new SuspenseHistoryPanel(getAccount());
			ui.addObjectSelectionListener(new ObjectSelectionListener() {

				@Override
				public void objectSelected(ObjectSelectionEvent evt) {
					transactionSelected((Transaction) evt.getSelection());
				}
			});
			ui.setFilterAccount(filterAccount);
		}
		return ui;
	}

	/**
	 * For each extension connected to the core plugin's "viewTransactionAction" point, reads its
	 * "class" parameter, loads that class through the declaring plugin's class loader and
	 * instantiates it. Extensions without the parameter are skipped, and any load, instantiation
	 * or cast failure is shown and skipped. A group is added only if at least one action loaded.
	 */
	private void loadExtensionActions() {
		PluginManager pmgr = GaldaFen.getInstance().getPluginManager();
		ExtensionPoint point = pmgr.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "viewTransactionAction");
		Collection<Extension> connectedExtensions = point.getConnectedExtensions();
		for (Extension ext : connectedExtensions) {
			Action action = null;
			Extension.Parameter ep = ext.getParameter("class");
			if (ep != null) {
				PluginClassLoader classLoader = pmgr.getPluginClassLoader(ext.getDeclaringPluginDescriptor());
				try {
					String className = ep.valueAsString();
					// newInstance needs an accessible no-argument constructor; a class that is not
					// an Action fails the cast and is handled by the catch below.
					action = (Action) classLoader.loadClass(className).newInstance();
				}
				catch (Exception e) {
					Application.showException(e);
				}
			}
			if (action != null) {
				actions.add(action);
			}
		}
		if (actions.size() > 0) {
			ActionGroup actionGroup = new ActionGroup();
			for (Action action : actions) {
				actionGroup.addAction(action);
			}
			addActionGroup(actionGroup);
		}
	}

	/**
	 * Transaction types not listed here cause no navigation.
	 */
	private void transactionSelected(Transaction transaction) {
		switch (transaction.getType()) {
		case Transaction.TYPE_BILL:
			showBillHistory(transaction);
			break;
		case Transaction.TYPE_PAYMENT:
		case Transaction.TYPE_ADJUSTMENT:
		case Transaction.TYPE_JOURNAL:
			showPaymentAllocations(transaction);
			break;
		}
	}

	private void showBillHistory(Transaction transaction) {
		try {
			Allocation[] allocations = transaction.getAllocations();
			// Only the first allocation's bill is opened; a bill transaction with no allocations
			// does nothing.
			if (allocations.length > 0) {
				Allocation allocation = allocations[0];
				BillHistoryStep uiStep = BillHistoryStep.createBillHistoryStep(allocation.getBill(),
						task, this, viewOnly);
				getMainFrame().setUiStep(uiStep);
			}
		}
		catch (CacheException e) {
			Application.showException(e);
		}

	}

	private void showPaymentAllocations(Transaction transaction) {
		ViewPaymentAllocationStep uiStep = new ViewPaymentAllocationStep(task, this, transaction, viewOnly);
		getMainFrame().setUiStep(uiStep);
	}

	@Override
	public boolean accept() throws ValidationException {
		// Always false.
		return false;
	}

	@Override
	public void activate() {
		// Assumes getUI has already built the panel. The filter is applied again after activation.
		ui.activate();
		ui.setFilterAccount(filterAccount);
	}

	public void setFilterAccount(Account filterAccount) {
		this.filterAccount = filterAccount;
		// When the panel does not exist yet, the stored value is applied by getUI when it builds
		// the panel.
		if (ui != null) {
			ui.setFilterAccount(filterAccount);
		}
	}
}
