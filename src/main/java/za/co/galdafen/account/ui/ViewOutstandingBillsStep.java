package za.co.galdafen.account.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ui.BillHistoryStep;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Use Case under maintain account in which outstanding bills are viewed
 * 
 *  
 */
public class ViewOutstandingBillsStep extends AccountUIStep {
    private ViewBillsPanel ui;
    private Bill bill;

    /**
     * @param account from account maintenance
     */
    public ViewOutstandingBillsStep(Account account) {
        // This uses the step currently shown as both the source of the task and the previous step.
        this(Application.getInstance().getCurrentStep().getCurrentTask(), Application.getInstance()
                .getCurrentStep(), account);
    }

    /**
     * @param task
     * @param previous
     * @param account
     */
    public ViewOutstandingBillsStep(Task task, UIStep previous, Account account) {
        super("View Outstanding Bills", task, previous, account);

        ActionGroup group = new ActionGroup();
        group.addAction(new ViewAccountHistoryAction());
        addActionGroup(group);           
        
        // The final notice action is offered only when the liable balance is above zero when the
        // step is built; it is not re-checked later.
        if (account.getBalanceLiable(true) > 0) {
            ActionGroup printGroup = new ActionGroup();        
            printGroup.addAction(new PrintFinalNoticeAction());
            addActionGroup(printGroup);
        }        
    }

    /**
     * @see za.co.galdafen.oaf.UIStep#getUI()
     */
    public JComponent getUI() {
        if (ui == null) {
            ui = new ViewBillsPanel(getAccount());
            ui.setOutstandingBills(true);

            ui.addObjectSelectionListener(new ObjectSelectionListener() {
                public void objectSelected(ObjectSelectionEvent event) {
                    bill = (Bill) event.getSelection();
                    // Choosing a bill moves straight on to its history step.
                    billChosen();
                }
            });
        }

        return ui;
    }
    

    /**
     * the bill has been chosen, so display the history item.
     * 
     */
    private void billChosen() {
        if (bill != null) {
            // Start a new step
            try {
                GaldaFen.getMainFrame().setUiStep(
                        BillHistoryStep.createBillHistoryStep(bill, task, this));
            } catch (Exception e) {
                // A failure to open the history is shown as a fatal error.
                GaldaFen.showFatalException("Failed to load Bill History", e);
            }
        }
    }

    /**
     * @see za.co.galdafen.oaf.UIStep#accept()
     */
    public boolean accept() throws ValidationException {
        // Returning false keeps the wizard on this view; it has no data to accept.
        return false;
    }

    private class ViewAccountHistoryAction extends AbstractAction {
        public ViewAccountHistoryAction() {
            super("View Account History");
            putValue(MNEMONIC_KEY, KeyEvent.VK_H);
        }

        /**
         * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            GaldaFen.getMainFrame().setUiStep(
                    new ViewAccountHistoryStep(task, ViewOutstandingBillsStep.this, getAccount()));
        }
    }
    
    private class PrintFinalNoticeAction extends AbstractAction {
        public PrintFinalNoticeAction() {
            super("<html><body align=\"center\">Print <u>F</u>inal Notice</b></body></html>");
            putValue(MNEMONIC_KEY, KeyEvent.VK_F);
        }
        
        /**
         * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            // Display the dialog for the user to indicate the date the patient
            // will be able to pay by.
            FinalNoticeAccountDialog paidByDateDialog = new FinalNoticeAccountDialog(getAccount());
            // The dialog is modal, so the paid-by date and period are read only after it is
            // closed.
            paidByDateDialog.setVisible(true);
            
            // UI step used to launch the task
            ViewFinalNoticeLetterStep noticeLetterStep = null;
            
            if (!paidByDateDialog.isCancelled()) {
               // The period can be null, in which case the letter and its logged balance use the
               // liable balance instead of an overdue amount.
               noticeLetterStep = ViewFinalNoticeLetterStep.createFinalNoticeLetterStep(task, ViewOutstandingBillsStep.this,
                       getParentStep(), account, paidByDateDialog.getPaidByDate(), paidByDateDialog.getSelectedPeriod());
            }
            
            // The step is null if the dialog was cancelled or the letter could not be built
            if (noticeLetterStep != null) {
                GaldaFen.getMainFrame().setUiStep(noticeLetterStep);                
            }  
        }
    }
    
    /**
     * Called to activate the ui.
     */
    public void activate() {
        // The last chosen bill is passed back in, so the panel can restore its selection when the
        // step is shown again.
        ui.activate(bill);
    }
}
