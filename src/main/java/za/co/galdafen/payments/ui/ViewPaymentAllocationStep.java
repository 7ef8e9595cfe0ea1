/*
 * Shows one payment transaction and lets the user reverse it, allocate its unallocated amount,
 * de-allocate it wholly or one allocation at a time, and reprint its receipt. The constructor
 * registers the actions in groups; view-only mode registers only reprint. getUI builds the panel
 * once and routes selections either to bill history or to single-allocation de-allocation. Each
 * database-changing handler follows the same pattern: open a connection with auto-commit off, do
 * the work, commit, roll back on any exception, close in finally, then refresh the panel and call
 * updateActions to recompute which actions are enabled.
 */
package za.co.galdafen.payments.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ui.BillHistoryStep;
import za.co.galdafen.billing.ui.LinkedTransactionsTable;
import za.co.galdafen.billing.ui.ReversalNotesDialog;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.data.TransactionController;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.payments.Receipt;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class ViewPaymentAllocationStep extends AbstractUIStep {
	private Transaction payment;
    private ViewPaymentAllocationPanel ui;
    /**
     * The reverse, allocate and de-allocate actions stay null in view-only mode, which is why
     * updateActions checks each one for null before touching it.
     */
    private ReverseTransactionAction reverseAction;
    private AllocateTransactionAction allocateAction;   
    private DeallocateTransactionAction deallocateAction; 
    private ReprintAction reprintAction;
    /**
     * Besides hiding the editing actions, this flag blocks single-allocation de-allocation from
     * the panel and is handed on to the bill history step.
     */
    private boolean viewOnly;
	
	public ViewPaymentAllocationStep(Task task, UIStep prevStep, Transaction payment) {
		// Delegates with viewOnly false, so all four actions are created.
		this(task, prevStep, payment, false);
	}
	
	public ViewPaymentAllocationStep(Task task, UIStep prevStep, Transaction payment, boolean viewOnly) {
		super("View Payment Details", task, prevStep);
		this.payment = payment;
		this.viewOnly = viewOnly;
		
		// Reverse sits in its own group and allocate/de-allocate in a second; the reprint group
		// below is added in every mode.
		if (!viewOnly) {	
			ActionGroup actionGroup = new ActionGroup();
			reverseAction = new ReverseTransactionAction();
			actionGroup.addAction(reverseAction);
			addActionGroup(actionGroup);
			
			actionGroup = new ActionGroup();
			allocateAction = new AllocateTransactionAction();
			actionGroup.addAction(allocateAction);
			deallocateAction = new DeallocateTransactionAction();
			actionGroup.addAction(deallocateAction);		
			addActionGroup(actionGroup);
		}
		
		ActionGroup actionGroup = new ActionGroup();
		reprintAction = new ReprintAction();
		actionGroup.addAction(reprintAction);
		addActionGroup(actionGroup);
	}
	
	public boolean accept() throws ValidationException, IOException {
		// Returns false without checking or changing anything.
		return false;
	}
	
	public JComponent getUI() {
		// The panel is created on the first call and reused afterwards; activate and every action
		// handler dereference ui, so they rely on this having run first.
		if (ui == null) {
			ui = new ViewPaymentAllocationPanel(payment);
			ui.addObjectSelectionListener(new ObjectSelectionListener() {
				public void objectSelected(ObjectSelectionEvent oe) {
					// A selected bill opens its history. Outside view-only mode, a selected allocation
					// is de-allocated at once, with no confirmation.
					if (oe.getSelection() instanceof Bill) {
						billChosen((Bill) oe.getSelection());
					} else if (!viewOnly && oe.getSelection() instanceof Allocation) {
						Allocation alloc = (Allocation) oe.getSelection();
						deAllocate(alloc);
					}
				}
			});
		}
		
		return ui;
	}
	
	private void deAllocate(Allocation alloc) {
		// The panel listener reaches here even when the de-allocate action is disabled, so the
		// same type/sub-type pairs and system-account check that updateActions uses are repeated
		// here before anything is written.
		boolean adjustmentOrWrite = (payment.getType() == 3 && 
			payment.getSubType() == 2);
		boolean readShare = (payment.getType() == 1 && payment.getSubType() == 3);
		boolean systemAccount = payment.getAccount().isSystemAccount();
		
		if (adjustmentOrWrite || readShare || systemAccount) {
			Application.showError("This Transaction cannot be de-allocated", "Error");
			return;
		}
		
		boolean deallocated = false;
		
		Connection conn = null;
		
		try {
			conn = CacheManager.createConnection();
			// With auto-commit off, everything the allocation writes is committed or rolled back
			// as one unit.
			conn.setAutoCommit(false);
			
			alloc.deAllocate(conn, User.getCurrentUser().getId());
			
			conn.commit();
			deallocated = true;
		} catch (Exception e) {
			// Any exception, including one thrown by commit itself, rolls the work back; a failed
			// rollback is only logged, so the user sees the original exception.
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException se) {
					LogUtils.logException(se);
				}
			}
			
			Application.showException(e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
					conn = null;
				} catch (SQLException e) {
					LogUtils.logException(e);
				}
			} 
		}
		
		// This runs even when the de-allocation failed and was rolled back, so the panel shows the
		// stored state again. The success message below is shown only when the commit succeeded.
		ui.refresh();
		updateActions();
		
        if (deallocated) {
            Application.showInformation("The item was successfully de-allocated", "Success");
        }
	}
	
	/**
	 * Replaces the current step with the bill history, passing this step as the previous one and
	 * carrying over viewOnly; if building that step fails, an error is shown and the user stays
	 * here.
	 */
	private void billChosen(Bill bill) {
		try {
			UIStep next = BillHistoryStep.createBillHistoryStep(bill, task, this, viewOnly);
			getMainFrame().setUiStep(next);
		} catch (Exception ce) {
			GaldaFen.showException("Failed to load Bill History", ce);
		}		
	}
	
	private final class ReverseTransactionAction extends AbstractAction {
		public ReverseTransactionAction() {
			putValue(AbstractAction.NAME, "<html><body align=\"center\"><b><u>R</u>everse</b> Transaction</body></html>");
	        putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_R);
		}
		
		public void actionPerformed(ActionEvent evt) {		
			// confirmed() is read as soon as setVisible returns; if it is false, the handler
			// returns before any connection is opened, so nothing is written.
			ReversalNotesDialog reversalNotesPanel = new ReversalNotesDialog(null, payment);
			reversalNotesPanel.setVisible(true);
			
			if (!reversalNotesPanel.confirmed()) {  
				return;
			}
			
			Connection conn = null;

			boolean reversed = false;
			
			try {
				conn = CacheManager.createConnection();
				conn.setAutoCommit(false);
				
				// The reversal and the note write share one connection, so the notes are stored
				// only if the reversal also commits.
				if (payment != null) {
					payment.reverse(conn, reversalNotesPanel.getNotes(), User.getCurrentUser().getId());

					// Store the notes too
					if (reversalNotesPanel.getNotes() != null && reversalNotesPanel.getNotes().length() > 0) {
						payment.setNotes(reversalNotesPanel.getNotes());
						payment.writeNotes(conn);
					}
				}
				
				conn.commit();
				reversed = true;
			} catch (Exception e) {
				if (conn != null) {
					try {
						conn.rollback();
					} catch (SQLException se) {
						LogUtils.logException(se);
					}
				}
				
				Application.showException(e);
			} finally {
				if (conn != null) {
					try {
						conn.close();
						conn = null;
					} catch (SQLException e) {
						LogUtils.logException(e);
					}
				} 
			}
			
			ui.refresh();
			updateActions();
			
			if (reversed) {
				GaldaFen.showInformation("Transaction has been reversed", "Payment Reversal");
			}
		}
	}
	
	private final class AllocateTransactionAction extends AbstractAction {
		public AllocateTransactionAction() {
			putValue(AbstractAction.NAME, "<html><body align=\"center\"><b><u>A</u>llocate</b> Transaction</body></html>");
	        putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_A);
		}
		
		public void actionPerformed(ActionEvent evt) {
			try {
				// The payment goes to the allocation step as a one-element array together with its
				// account; a CacheException while building that step leaves the user on this step.
				UIStep next = new AllocateCreditsStep(task, ViewPaymentAllocationStep.this, payment.getAccount(), new Transaction[] { payment });
				getMainFrame().setUiStep(next);
			} catch (CacheException ce) {
	    		Application.showException(ce);
	    	}
		}
	}
	
	private final class DeallocateTransactionAction extends AbstractAction {
		public DeallocateTransactionAction() {
			putValue(AbstractAction.NAME, "<html><body align=\"center\"><b><u>D</u>e-allocate</b> Transaction</body></html>");
	        putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_D);
		}
		
		public void actionPerformed(ActionEvent evt) {
			// Refuses these cases with a message before asking for confirmation, matching the
			// conditions that updateActions uses to disable this action.
			if (payment.getType() == 3 && payment.getSubType() == 2) {
				Application.showValidationError("On Claim Adjustments can not be De-allocated. \n Try reversing the transaction instead.");
				return;
			}
			
			boolean systemAccount = payment.getAccount().isSystemAccount();

			if (systemAccount) {
				Application.showValidationError("This transaction can not be De-allocated. \n Try reversing the payment instead.");
				return;
			}
			
			TransactionController controller = new TransactionController();
			// When linked transactions exist, the user confirms in a dialog that lists them;
			// otherwise a plain yes/no prompt is shown. In both cases payment.deallocate then
			// removes the allocations in one database transaction.
			Transaction[] linkedTrans = controller.getAllLinkedTransactions(payment);

			if (linkedTrans != null && linkedTrans.length > 0) {						
				
					LinkedTransactionsTable ltt = new LinkedTransactionsTable();
					JTable linkedTransactionsTable = ltt.buildTransactionList(linkedTrans);
					DeAllocateLinkedTransactionsDialog dialog = new DeAllocateLinkedTransactionsDialog(null, linkedTransactionsTable);
					dialog.setVisible(true);
					
					if (!dialog.confirmed()) {
						return;
					}					
			} else {
				int option = GaldaFen.showConfirmation("Are you sure you want to Remove all allocations for this Transaction?", "De-allocate Transaction");
				if (option != JOptionPane.YES_OPTION) {
					return;
				}
			}
			
			Connection conn = null;

			boolean removed = false;
			
			try {
				conn = CacheManager.createConnection();
				conn.setAutoCommit(false);
				
	            payment.deallocate(conn, User.getCurrentUser().getId());
				
				conn.commit();
				
				removed = true;
			} catch (Exception e) {
				if (conn != null) {
					try {
						conn.rollback();
					} catch (SQLException se) {
						LogUtils.logException(se);
					}
				}
				
				Application.showException(e);
			} finally {
				if (conn != null) {
					try {
						conn.close();
						conn = null;
					} catch (SQLException e) {
						LogUtils.logException(e);
					}
				} 
			}
			
			ui.refresh();
			updateActions();
			
			if (removed) {
				GaldaFen.showInformation("Transaction has been de-allocated", "De-allocate Transaction");
			}
		}
	}
	
	private final class ReprintAction extends AbstractAction {
		public ReprintAction() {
			putValue(AbstractAction.NAME, "<html><body align=\"center\">Re-<u>P</u>rint<br><b>Receipt</b></body></html>");
	        putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_P);
		}
		
		public void actionPerformed(ActionEvent evt) {
			// The receipt and its transactions are looked up by the payment's reference number;
			// when no receipt is found, nothing is printed and the user gets no message.
			String refNo = payment.getReferenceNumber();
			Receipt receipt;

			try {
				Account account = payment.getAccount();

				receipt = Receipt.getReceipt(refNo);

				Transaction[] transactions = Transaction.getTransactionsForReceipt(account, refNo);

				if (receipt != null) {
					// paymentContent stays null on both printing paths.
					PaymentContent paymentContent = null;

					if (Practice.getInstance().isUseSlipPrinter()) {

						// On the slip-printer path, the payment amount is passed as the received
						// amount, and the total is passed as 0.00.
						double receivedAmt = payment.getAmount();
						double total = 0.00;
						
						SlipPrinter.printLabels(account, receipt, Arrays.asList(transactions), paymentContent, receivedAmt, total);
					} else {
						// With preview false, the document is built and then sent straight to the
						// printer.
						boolean preview = false;

						JasperDocument doc = new JasperDocument("Receipt", "reports/Receipt.jasper", new ReceiptDataSource(account, receipt, 
								Arrays.asList(transactions), paymentContent), null, preview);
						new JasperDocumentBuilder(doc).buildDocument();
						JasperDocumentPrinter.printDocument(doc);
					}
				}
			} catch (CacheException e) {
				LogUtils.logException(e);
			} 
		}
	}
	
	/**
	 * Later setEnabled calls override earlier ones. For example, a cancelled payment of type 3,
	 * sub-type 2 first has reverse disabled because it is cancelled, but for a super user the next
	 * block enables it again.
	 */
	public void updateActions() {
		boolean adjustmentOrWrite = (payment.getType() == 3 && 
			payment.getSubType() == 2);
		boolean readShare = (payment.getType() == 1 && payment.getSubType() == 3);
		boolean systemAccount = payment.getAccount().isSystemAccount();
		
		if (reverseAction != null) {
			reverseAction.setEnabled(!payment.isCancelled());
		}
		
		if (reverseAction != null && adjustmentOrWrite) {
			// Without a panel there is no super-user check, so reverse stays disabled for this
			// pair.
			if (ui != null && ui.isSuperUser()) {
				reverseAction.setEnabled(true);
			} else {
				reverseAction.setEnabled(false);
			}
		}
		
		if (deallocateAction != null) {
			// Enabled only when the payment is not cancelled and has at least one allocation; it
			// is then forced off for the blocked type pairs and for system accounts, whatever the
			// allocations.
			deallocateAction.setEnabled(!payment.isCancelled() && payment.getAllocations().length > 0);
			if (adjustmentOrWrite || readShare || systemAccount) {
				deallocateAction.setEnabled(false);
			}
		}
		
		if (allocateAction != null) {
			// Enabled only while some amount is still unallocated, strictly above zero, so a fully
			// allocated payment of 100.00 with 0.00 left turns this action off.
			allocateAction.setEnabled(!payment.isCancelled() && payment.getUnallocatedAmount() > 0);
		}
		
		if (reprintAction != null) {
			// Disabled for cancelled payments and sub-type 4; the next check also turns it off for
			// type 5, sub-type 1 and for the two pairs that block de-allocation.
			reprintAction.setEnabled(!payment.isCancelled() && payment.getSubType() != 4);
			if ((payment.getType() == 5 && payment.getSubType() == 1) || readShare || adjustmentOrWrite) {
				reprintAction.setEnabled(false);
			}
		}
	}

    public void activate() {
        // Enabled states are recomputed before the panel reloads; ui must already exist from
        // getUI, or refresh throws a NullPointerException.
        updateActions();
        ui.refresh();
        ui.activate();
    }
}
