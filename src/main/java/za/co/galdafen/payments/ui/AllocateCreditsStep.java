/*
 * Runs a UI step that allocates one or more payment transactions to an account's bills, using
 * AllocateCreditsPanel as its screen. The constructor copies the payments and chooses a view
 * model. If the first transaction is a medical aid payment, a MaPaymentViewModel gets that
 * transaction alone. Otherwise a PatientPaymentViewModel gets every transaction plus the account's
 * unallocated credits, and any medical aid payment elsewhere in the list sends the user back to
 * the parent step. accept validates through the panel, stops on errors, asks for confirmation on
 * warnings, commits the view model and returns to the parent step.
 */
package za.co.galdafen.payments.ui;

import com.jgoodies.validation.ValidationResult;

import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountNotesAction;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.payments.PatientPaymentItem;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Allows credits to be allocated to any of the bills on the account.
 * 
 */
public final class AllocateCreditsStep extends AbstractUIStep {
    /**
     * Created by getUI on first use. createViewModel calls getUI before it uses this field.
     */
    private AllocateCreditsPanel ui = null;
    
    /** The active account */
    private Account account;
    
    /** The payment items to allocate */
    private PatientPaymentItem[] paymentItems;
    
    /** The bill thats allocations will be shown */
    private Bill bill;
    
    /**
     * A private copy of the payments passed in, so later changes to the caller's array do not
     * affect this step.
     */
    private Transaction[] transactions;
    /**
     * Cached on the first successful fetch. After a failed fetch it stays null and is fetched
     * again on the next call.
     */
    private Transaction[] unallocatedCredits;
    /**
     * Stays null when a medical aid payment in a mixed list makes the step return to its parent.
     */
    private PaymentAllocationViewModel viewModel;
    
    /**
     * Creates an instance of a panel that allows the allocation of credits to
     * outstanding bills or allocations.
     * 
     * @param payments
     *            The payments to allocate funds for.
     */
    public AllocateCreditsStep(Task task, UIStep parent, Account account, Transaction[] payments) {
        super(task, "Allocate Credit", null, parent);
        this.account = account;
        // payments must not be null, because its length is read.
        this.transactions = Arrays.copyOf(payments, payments.length);
        
        // The view model is chosen before the actions are added. It may already have switched the
        // application back to the parent step.
        createViewModel();
    
        ActionGroup actions = new ActionGroup();
        actions.addAction(new AcceptStepAction(this));
        actions.addAction(new DiscardStepAction(this));
        addActionGroup(actions);
        if (account != null) {
            addTool(new AccountNotesAction(account));
        }
    }

    private void createViewModel() {
        if (transactions != null && transactions.length > 0){
            // transactions[0] must not be null, because isMedicalAidPayment dereferences it.
            if (this.isMedicalAidPayment(transactions[0])) {
                viewModel = new MaPaymentViewModel();
                viewModel.setAccount(account);
                // getUI must run before this.ui is used on the next line, because it creates the
                // panel. The view model and the panel are linked in both directions.
                this.viewModel.setPaymentPanel((AllocateCreditsPanel)this.getUI());
                this.ui.setViewModel(viewModel);
                this.viewModel.setCredits(new Transaction[]{transactions[0]}, null);
            }
            else {
                // Null entries are skipped. The first non-null medical aid payment stops the step
                // and leaves viewModel null.
                for (Transaction transaction : transactions){
                    if (transaction != null && this.isMedicalAidPayment(transaction)) {
                        Application.showValidationError(
                                "Unable to continue because the list of payments contains Medical Aid Payment(s)");
                        Application.getInstance()
                            .setUiStep(parentStep);    
                        return;
                    }
                }
                this.createDefdaultViewmodel();
            }
        }
        else {
            // An empty payment list also gets the patient view model, together with the account's
            // unallocated credits.
            this.createDefdaultViewmodel();    
        }
    }
    
    /** Type 2 with sub type 4 marks a medical aid payment. */
    private boolean isMedicalAidPayment(Transaction transaction) {
       return transaction.getType() == Transaction.TYPE_PAYMENT
                          && transaction.getSubType() == Transaction.PAYMENT_MEDICAL_AID;    
    }
    
    private void createDefdaultViewmodel() {
        viewModel = new PatientPaymentViewModel();
        viewModel.setAccount(account);
        this.viewModel.setPaymentPanel((AllocateCreditsPanel)this.getUI());
        this.ui.setViewModel(viewModel);
        // The second argument may be null if fetching the unallocated credits failed.
        this.viewModel.setCredits(transactions, getUnallocatedCredits());    
    }
  
    public String getTitle() {
        // A null view model falls back to the step's normal title.
        if (this.viewModel != null && this.viewModel instanceof MaPaymentViewModel) {
            return "Allocate Medical Aid Payment";
        }
      
        return super.getTitle();
    }
    
    public JComponent getUI() {
        if (ui == null) {
            ui = new AllocateCreditsPanel(account);
        }

        return ui;
    }

    public void setBill(Bill bill) {
        this.bill = bill;
    }
    
    private Transaction[] getUnallocatedCredits() {
        if (unallocatedCredits == null) {
            try {
                // Any exception is logged and not rethrown, so the caller receives null.
                unallocatedCredits = account.getUnallocatedCredits(false);
            } 
            catch (Exception e) {
                LogUtils.logException(e);
            }
        }
        
        return unallocatedCredits;
    }
    
    public boolean accept() throws ValidationException {
        // Errors or warnings are shown first. Errors always block. With warnings only, any answer
        // other than YES keeps the user on this step.
        ValidationResult vr = ui.validateModel();
        if (vr.hasErrors() || vr.hasWarnings()) {
            Application.showValidationMessages(vr);

            if (vr.hasErrors()) {
                return false;
            }
            else if (Application.showConfirmation("Accept these warnings  ?", "Warnings") != 
                    JOptionPane.YES_OPTION) {
                return false;
            }
        }
        
        // The step returns to the parent only when commit succeeds. Otherwise it stays open and
        // returns false.
        if (viewModel.commit()) {
            Application.getInstance().setUiStep(parentStep);
            return true;
        }
        else return false;     
    }

    public ValidationResult validate() {
        // Always empty, because accept runs the panel's own validation.
        return ValidationResult.EMPTY;
    }
    
    public Action[] getQuickKeys() {
        return ui.getQuickKeys();
    }
    
    public void activate() {
        // getUI ensures the panel exists before ui.activate is called on it.
        this.getUI();
        ui.activate();
    };
}
