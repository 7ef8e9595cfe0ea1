/*
 * Shows the medical aid invoices of an account's bills in a preview panel and offers print,
 * print-to-file and email actions for the selected invoice. getUI builds the panel once and
 * registers a listener that copies the selected bill and its document into currentBill and
 * currentDocument. All three actions read those two fields and stop with an error while no
 * document is selected. Printing and printing to file each log a history event carrying the
 * account's balance on claim. Email fills an "ma-invoice" interaction node and sends the document
 * as a PDF attachment through a worker dialog; activate dereferences ui, so getUI must run first.
 */
package za.co.galdafen.account.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Date;

import javax.mail.internet.MimeBodyPart;
import javax.swing.AbstractAction;
import javax.swing.JComponent;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.messaging.AccountContactProvider;
import za.co.galdafen.messaging.ClientMessagingServiceHelper;
import za.co.galdafen.messaging.ui.SendMessageWorker;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.oaf.progress.WorkerPane;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.reporting.ClientEventHistory;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.services.history.EventHistory;
import za.co.galdafen.services.messaging.AttachmentHelper;
import za.co.galdafen.services.messaging.MessagingException;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Task wizard step that displays the medical aid invoices of an account's bills.
 *  
 */
public class ViewMAInvoicesStep extends AccountUIStep {
	/**
	 * Copied from the panel on each selection event; null until a bill is chosen or after the
	 * selection is cleared, which each action checks before doing anything.
	 */
	private JasperDocument currentDocument;
	/**
	 * Bill from the last selection event; it goes into the email node, and its account becomes the
	 * message recipient.
	 */
	private Bill   currentBill;
	private Bill[] bills;	
	/**
	 * Created by the first getUI call; activate and the email dialog both use it without a null
	 * check.
	 */
	private ViewMAInvoicesPanel ui;
	
    private class PrintDocumentAction extends AbstractAction {
        public PrintDocumentAction() {
            putValue(NAME, "<html><body align=\"center\"><b><u>P</u>rint</b></body></html>");
            putValue(MNEMONIC_KEY, KeyEvent.VK_P);
        }
        
        public void actionPerformed(ActionEvent e) {
            // Stops here so that nothing is printed and no history event is logged without a
            // selected invoice.
            if (currentDocument == null) {
                GaldaFen.showError("Please select a Document to print");
                return;
            }
            JasperDocumentPrinter.printDocument(currentDocument);  
                             
            // Add a history item to this account.
            EventHistory eh = new ClientEventHistory();
            // Logged only after the print call returns, keyed by the account number, with the
            // account's balance on claim as the value.
            eh.addEventHistory(CacheManager.getConnection(), "print", "account.medaidinvoice", 
                    "account", getAccount().getNumber(), null, getAccount().getBalanceOnClaim(false), null, Practice.getInstance().getId(), User.getCurrentUser().getUserId(), null); 
        }
    }
    
	private class EmailStatementAction extends AbstractAction {
	    /**
	     * The attachment name is this prefix, the account number and FILE_NAME_EXT, so account
	     * number 1234 gives "MedAidAccountStatement1234.pdf".
	     */
	    private static final String FILE_NAME_PFREFIX = "MedAidAccountStatement";
	    private static final String FILE_NAME_EXT = ".pdf";

	    public EmailStatementAction() {
	        putValue(NAME, "<html><body align=\"center\"><b><u>E</u>mail</b></body></html>");
	        putValue(MNEMONIC_KEY, KeyEvent.VK_E);
	    }
	    
        public void actionPerformed(ActionEvent e) {
            if (currentDocument == null) {
                GaldaFen.showError("Please select a Document to email");
                return;
            }

            // Root UI interaction node
            InteractionNode rootNode = Application.getInstance().getCurrentNode();
            
            // MA Invoice (which we are emailing) interaction node
            InteractionNode node = rootNode.getNode("ma-invoice");
            // The bill, account and practice id are placed in the node before the worker is
            // created, because the node is handed to the worker below.
            node.put("bill", currentBill);
            node.put("account", getAccount());
            node.put("practiceId", Long.valueOf(Practice.getInstance().getId()));
        
            // Create the worker panel to send the message
            IObjectContainer objectContainer = Application.getInstance().getManager(IObjectContainer.class);
            try {
                // Looks up the messaging helper registered under the name "email" in the
                // application's object container.
                ClientMessagingServiceHelper helperService = objectContainer.resolve(
                        ClientMessagingServiceHelper.class, "email");          
                // The single recipient is the account of the selected bill, and the attachment
                // provider supplies the attachment for it.
                SendMessageWorker<Account> task = new SendMessageWorker<Account>(
                        helperService, node, "account.medaidinvoice", new AccountContactProvider(),
                        new ClientMessagingServiceHelper.ClientAttachmentProvider<Account>() {
                            public MimeBodyPart[] getAttachments(InteractionNode node,
                                    Account contact) throws MessagingException {
                                AttachmentHelper attachHelper = new AttachmentHelper();
                                
                                // The attachment is built from currentDocument when the provider
                                // is called, so it uses whatever invoice is selected at that
                                // moment.
                                MimeBodyPart statementReport = attachHelper.createPdfAttachment(FILE_NAME_PFREFIX + 
                                        getAccount().getNumber() + FILE_NAME_EXT, currentDocument);                                
                                            
                                return new MimeBodyPart[] { 
                                        statementReport,
                                };
                            }
                        }, new Account[] { currentBill.getAccount() });
                
                // Shows a worker dialog owned by the invoices panel while the message is sent.
                WorkerPane.showDialog(ui, "Sending Email", task);
                
            } catch (Exception ex) {
                // Any failure while resolving the helper or sending is shown to the user instead
                // of being passed up to the caller.
                Application.showException(ex);
            }
            // The node is removed on both the success and the failure path, so its bill and
            // account values don't remain after this action.
            rootNode.remove(node);
        }
        
        @SuppressWarnings("unused")
        private String getDefaultSubject() {
            StringBuilder subject = new StringBuilder();
            subject.append("Medical Aid Statement as on : ");
            subject.append(new Date().toString());

            return subject.toString();
        }
    }
	
	private class PrintToFileAction extends AbstractAction {
        public PrintToFileAction() {
            putValue(NAME, "<html><body align=\"center\">Print to <b><u>F</u>ile</b></body></html>");
            putValue(MNEMONIC_KEY, KeyEvent.VK_F);
        }
        
        public void actionPerformed(ActionEvent e) {
            if (currentDocument == null) {
                GaldaFen.showError("Please select a Document to print");
                return;
            }
                  
            // Same flow as printing, but writes the document to a file and logs the history event
            // with the type "file".
            JasperDocumentPrinter.printToFile(currentDocument);  
            
            // Add a history item to this account.
            EventHistory eh = new ClientEventHistory();
            eh.addEventHistory(CacheManager.getConnection(), "file", "account.medaidinvoice", 
                    "account", getAccount().getNumber(), null, getAccount().getBalanceOnClaim(false), null, Practice.getInstance().getId(), User.getCurrentUser().getUserId(), null); 
   
        }
    }
	
    /**
     * @param task
     * @param previous
     * @param parent
     * @param account The account whose medical aid invoices are displayed.
     * @param bills The bills to choose from.
     * @return The newly created ViewMAInvoicesStep.
     */
    public static final ViewMAInvoicesStep createViewMAStatementStep(Task task, UIStep previous, UIStep parent,
            Account account, Bill[] bills) {
        // The step and its panel are not built until getUI is called.
        return new ViewMAInvoicesStep(task, previous, parent, account, bills);
    }
    
	/**
	 * No default constructor.
	 */
	ViewMAInvoicesStep(Task task, UIStep previous, UIStep parent, 
	        Account account, Bill[] bills) {

	    // The title is passed to the superclass together with the account that the history events
	    // use.
	    super("Medical Aid Statement", task, previous, parent, account);
	    this.bills = bills;
		
	    // Print and print-to-file share one action group, while email gets a separate group of its
	    // own.
	    ActionGroup actions = new ActionGroup();
	    actions.addAction(new PrintDocumentAction());
	    actions.addAction(new PrintToFileAction());
	    addActionGroup(actions);
	    
	    ActionGroup mailActions = new ActionGroup();
	    mailActions.addAction(new EmailStatementAction());	    
	    addActionGroup(mailActions);
	}
	
	/**
	 * @see za.co.galdafen.oaf.UIStep#accept()
	 */
	public boolean accept() throws ValidationException, IOException {		
		// This step writes nothing and always returns false.
		return false;
	}

    public JComponent getUI() {
        if (ui == null) {
            ui = new ViewMAInvoicesPanel(bills);

            // The panel fires this event after it has built the document, so getCurrentDocument
            // returns the document for the new selection, or null when no bill is selected.
            ui.addObjectSelectionListener(new ObjectSelectionListener() {
                public void objectSelected(ObjectSelectionEvent event) {
                	currentBill = (Bill)event.getSelection();
                	currentDocument = ui.getCurrentDocument();
                }
            });
        }

        return ui;
    }
	
    /**
     * Called to activate the ui.
     * If only one item is in the list and no item is selected, then that item is selected.
     */
    public void activate() {
        // Passes the call to the panel, which may select the only row automatically; ui is null
        // here unless getUI has already run.
        ui.activate();
    }
}
