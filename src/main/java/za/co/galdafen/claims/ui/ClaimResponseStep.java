/*
 * Shows one claim response report in a print preview. From there the user can move through the
 * other claims of the same bill, pick one from a list, print or email the response, the account
 * statement or the invoice, or view scheme details. The step keeps the shown document (doc), the
 * claim and bill given at construction, and index, which is the shown claim's position in the
 * bill's claims array. Forward, Back and Select change index, call updateActions and pass a new
 * report to setDocument, which rebuilds it into the preview panel only once getUI has created that
 * panel. Claim and bill are never reassigned, so the invoice, statement and scheme actions use the
 * original claim's bill and account, while the email response action attaches whatever doc is
 * current.
 */
package za.co.galdafen.claims.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import javax.mail.internet.MimeBodyPart;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountNotesAction;
import za.co.galdafen.account.ui.DetailedAccountStatement;
import za.co.galdafen.account.ui.StatementOptionsChooser;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ui.Invoice;
import za.co.galdafen.billing.ui.WCAInvoice;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.medicalaids.ui.FullOptionInfoPanel;
import za.co.galdafen.messaging.AccountContactProvider;
import za.co.galdafen.messaging.BalanceLiableHistoryProvider;
import za.co.galdafen.messaging.ClientMessagingServiceHelper;
import za.co.galdafen.messaging.ui.SendMessageWorker;
import za.co.galdafen.messaging.ui.SendSimpleMessageWorker;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.oaf.progress.WorkerPane;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.printing.PrintPreviewPanel;
import za.co.galdafen.reporting.ClientEventHistory;
import za.co.galdafen.reporting.claims.ClaimResponseReport;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.services.history.EventHistory;
import za.co.galdafen.services.messaging.AttachmentHelper;
import za.co.galdafen.services.messaging.MessagingException;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Represents the claim response step in the claims process.
 * 
 */
public class ClaimResponseStep extends AbstractUIStep {

	/** Jasper print document */
	protected JasperDocument doc;

	/**
	 * Created lazily by getUI; until it exists, setDocument only stores the document.
	 */
	private PrintPreviewPanel ui;

	private MedicalAidClaim claim;
	/**
	 * Null when the claim is null; navigation and most menu actions read the claims array and the
	 * account from it.
	 */
	private Bill bill;

	private ForwardAction forwardAction;
	private BackAction backAction;
	private SelectAction selectAction;

	/**
	 * Index of the currently shown claim within the bill's claims
	 */
	private int index = 0;

	/**
	 * Builds and creates a new claims response step.
	 * 
	 * @param document
	 *            the claim response
	 * @param task
	 *            parent task
	 * @param invoked
	 *            step the user invoked before this step
	 * @param claim
	 *            the Claim to be shown
	 * 
	 * @return the new ClaimResponseStep
	 */
	public static final ClaimResponseStep createJasperPreview(JasperDocument document, Task task, UIStep invoked,
			MedicalAidClaim claim) {
		// Builds the report before the step exists, so the preview panel later created by getUI
		// receives an already built document.
		new JasperDocumentBuilder(document).buildDocument();
		return new ClaimResponseStep(document, document.getDocumentName(), task, invoked, claim);
	}

	/**
	 * Construcs and creates a new claims response step.
	 * 
	 * @param doc
	 *            the claim response report
	 * @param name
	 *            full name of the document
	 * @param task
	 *            parent task
	 * @param invoked
	 *            step the user invoked before this step
	 * @param claim
	 *            the Claim to be shown
	 */
	protected ClaimResponseStep(JasperDocument doc, String name, Task task, UIStep invoked, MedicalAidClaim claim) {
		super(name, task, invoked);
		this.doc = doc;
		this.claim = claim;
		this.bill = (claim == null) ? null : claim.getBill();

		ActionGroup group = new ActionGroup();
		// Menu actions; each reads the step's bill, claim or doc when it runs, not when it is
		// added.
		group.addAction(new PrintDocumentAction());
		group.addAction(new EmailClaimResponseAction());
		group.addAction(new EmailStatementAction());
		group.addAction(new PrintInvoiceAction());
		group.addAction(new PrintStatementAction());
		group.addAction(new ViewSchemeInfoAction());
		addActionGroup(group);

		// Action Groups
		ActionGroup actionGroup = new ActionGroup();

		// Select Action
		actionGroup.addAction(selectAction = new SelectAction());

		// Back Action
		addTool(backAction = new BackAction(this));

		// Forward Action
		addTool(forwardAction = new ForwardAction(this));

		// The notes tool is offered only when there is a bill to take an account from.
		if (bill != null) {
			addTool(new AccountNotesAction(bill.getAccount()));
		}

		addActionGroup(actionGroup);

		try {
			// The navigation state starts from the passed-in claim's position in the bill's list,
			// or from index 0 when that claim is not found there.
			MedicalAidClaim[] claims = (bill == null) ? null : bill.getMedicalAidClaims();
			// Without a bill, updateActions is not called, so Select, Back and Forward keep
			// AbstractAction's default enabled state.
			if (claims != null) {
				for (int i = 0; i < claims.length; i++) {
					// The claim cannot be null here, since claims is non-null only when bill came
					// from the claim.
					if (claim.equals(claims[i])) {
						index = i;
						break;
					}
				}
				updateActions(claims.length);
			}
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
	}

	/**
	 * Constructs and creates a new claims response step.
	 * 
	 * @param name
	 *            full name of the step
	 * @param task
	 *            parent task
	 * @param parentStep
	 *            parent step
	 * @param returnTo
	 *            step to return to after this step
	 */
	public ClaimResponseStep(String name, Task task, UIStep parentStep, UIStep returnTo) {
		super(name, task, parentStep, returnTo);

		ActionGroup group = new ActionGroup();
		group.addAction(new PrintDocumentAction());
		addActionGroup(group);
	}

	/**
	 * Updates actions that are specific to this step.
	 * 
	 * @param claimCount
	 *            The claim list size
	 */
	public void updateActions(int claimCount) {
		// Back moves towards the end of the array and Forward towards the start. With 3 claims: at
		// index 0, Select and Back are enabled and Forward is disabled; at index 2, Back is
		// disabled and Forward is enabled. With 1 claim, all three are disabled.
		selectAction.setEnabled(claimCount > 1);
		backAction.setEnabled(index < (claimCount - 1));
		forwardAction.setEnabled(index > 0);
	}

	public JComponent getUI() {
		// The panel is built once, from whatever doc holds at the first call.
		if (ui == null) {
			ui = new PrintPreviewPanel(doc);
		}
		return ui;
	}

	/**
	 * Sets the index.
	 * 
	 * @param i
	 *            index to set
	 */
	public void setIndex(int i) {
		// Refreshes neither the actions nor the document; callers follow it with updateActions and
		// setDocument.
		index = i;
	}

	public int getIndex() {
		return index;
	}

	public boolean accept() throws ValidationException, IOException {
		return false;
	}

	/**
	 * Action class for printing the claim response document
	 */
	private class PrintDocumentAction extends AbstractAction {

		public PrintDocumentAction() {
			putValue(NAME, Strings.getString("ClaimResponseStep.PrintDocument"));
			putValue(MNEMONIC_KEY, KeyEvent.VK_P);
		}

		public void actionPerformed(ActionEvent evt) {
			// Prints the current doc, which after navigation is the last report passed to
			// setDocument.
			JasperDocumentPrinter.printDocument(doc);
		}
	}

	/**
	 * Select Action
	 */
	private class SelectAction extends AbstractAction {

		public SelectAction() {
			putValue(NAME, Strings.getString("ClaimResponseStep.Select"));
			putValue(MNEMONIC_KEY, KeyEvent.VK_S);
		}

		public void actionPerformed(ActionEvent evt) {
			try {
				// The dialog is modal, so the lines below run only after the user has chosen or
				// cancelled.
				ClaimResponseSelectionDialog dialog = new ClaimResponseSelectionDialog(bill.getMedicalAidClaims());
				dialog.setVisible(true);
				// A null result means Cancel or a closed window; index, doc and the action states
				// are then left unchanged.
				if (dialog.getSelectedMedicalAidClaim() != null) {
					ClaimResponseReport report = new ClaimResponseReport(dialog.getSelectedMedicalAidClaim());
					setDocument(report);
					// The index comes from the dialog's equals search over the array it was given;
					// the array is fetched again from the bill only for its length.
					setIndex(dialog.getIndex(dialog.getSelectedMedicalAidClaim()));
					MedicalAidClaim[] claims = bill.getMedicalAidClaims();
					updateActions(claims.length);
				}
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
		}
	}

	/**
	 * Forward Action
	 */
	private class ForwardAction extends AbstractAction {

		private ClaimResponseStep step;

		public ForwardAction(ClaimResponseStep src) {
			// src is the owning step (the constructor passes this), so step.setIndex writes the
			// same index field the outer class reads.
			this.step = src;
			putValue(NAME, "Foward");
			putValue(MNEMONIC_KEY, KeyEvent.VK_RIGHT);
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.CTRL_DOWN_MASK));
			URL url = GaldaFen.getResource("images/forward.png");
			if (url != null) {
				putValue(SMALL_ICON, new ImageIcon(url));
			}
		}

		public void actionPerformed(ActionEvent evt) {
			try {
				MedicalAidClaim[] claims = bill.getMedicalAidClaims();
				// Forward moves to the previous claim: the index drops by one but stops at 0, e.g.
				// 2 becomes 1 and 0 stays 0. The report for the resulting index is rebuilt even
				// when the index did not change.
				index = step.getIndex();
				if (index > 0) {
					index -= 1;
					step.setIndex(index);
				}
				step.updateActions(claims.length);
				// A null element leaves the current document in place.
				if (claims[index] != null) {
					ClaimResponseReport report = new ClaimResponseReport(claims[index]);
					setDocument(report);
				}
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
		}
	}

	/**
	 * Back Action
	 */
	private class BackAction extends AbstractAction {
		private ClaimResponseStep step;

		public BackAction(ClaimResponseStep src) {
			this.step = src;
			putValue(NAME, "Back");
			putValue(MNEMONIC_KEY, KeyEvent.VK_LEFT);
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.CTRL_DOWN_MASK));
			URL url = GaldaFen.getResource("images/back.png");
			if (url != null) {
				putValue(SMALL_ICON, new ImageIcon(url));
			}
		}

		public void actionPerformed(ActionEvent evt) {
			try {
				MedicalAidClaim[] claims = bill.getMedicalAidClaims();
				index = step.getIndex();
				// Back moves to the next claim, capped at claims.length - 1; e.g. with 3 claims,
				// index 1 becomes 2 and 2 stays 2.
				if (index < (claims.length - 1)) {
					index += 1;
					step.setIndex(index);
				}
				step.updateActions(claims.length);
				if (claims[index] != null) {
					ClaimResponseReport report = new ClaimResponseReport(claims[index]);
					setDocument(report);
				}
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
		}
	}

	/**
	 * Reload the Jasper Report Document.
	 */
	protected void setDocument(JasperDocument doc) {
		// The field is replaced even when the panel does not exist yet or the build returns false;
		// in those cases the preview is not updated.
		this.doc = doc;
		if (ui != null && new JasperDocumentBuilder(doc).buildDocument()) {
			ui.setDocument(doc);
		}
	}

	/**
	 * View Scheme Info for this Claim
	 */
	private class ViewSchemeInfoAction extends AbstractAction {
		public ViewSchemeInfoAction() {
			putValue(NAME, "<html><body align=\"center\"><b>Scheme <u>D</u>etails</b></body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_V);
		}

		public void actionPerformed(ActionEvent evt) {
			// Needs a claim whose bill has a medical aid option; otherwise an error is shown
			// instead.
			if (claim != null && (claim.getBill().getMedicalAidOption() != null)) {

				FullOptionInfoPanel infoPanel = new FullOptionInfoPanel();

				infoPanel.setOption(claim.getBill().getMedicalAidOption());

				// Shown as a plain modal dialog parented to this step's preview panel, which getUI
				// creates if needed.
				JOptionPane.showMessageDialog(getUI(), infoPanel, "Scheme Details", JOptionPane.PLAIN_MESSAGE);
			} else {
				Application.showError("Cannot display Scheme Information");
			}
		}
	}

	/**
	 * Action to print the account statement
	 * 
	 */
	private class PrintStatementAction extends AbstractAction {

		public PrintStatementAction() {
			putValue(NAME, "<html><body align=\"center\">Print <b><u>S</u>tatement</b></body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_S);
		}

		public void actionPerformed(ActionEvent evt) {
			// The account comes from the original claim, not from the claim now shown.
			Account account = claim.getAccount();
			try {
				StatementOptionsChooser chooser = new StatementOptionsChooser(Application.getInstance()
						.getApplicationFrame());
				chooser.setVisible(true);
				// Cancelling the options dialog skips both the printing and the history entry.
				if (chooser.isCancelled()) {
					return;
				}
				DetailedAccountStatement document = new DetailedAccountStatement(account,
						chooser.isOutstandingBillsOnly(), chooser.isAllBills(), false,
						chooser.isShowFullPatientDetails(), chooser.isShowFullBillDetail(),
						chooser.isShowDiagnosisCodes());
				new JasperDocumentBuilder(document).buildDocument();
				JasperDocumentPrinter.printDocument(document);
				// After printing is requested, a 'print' event for the account statement is
				// recorded with the account number, the balance from getBalanceLiable(false), the
				// practice id and the current user.
				EventHistory clientHistory = (EventHistory) new ClientEventHistory();
				clientHistory.addEventHistory(CacheManager.getConnection(), "print", "account.statement", "account",
						account.getNumber(), null, account.getBalanceLiable(false), null, Practice.getInstance().getId(),
						User.getCurrentUser().getUserId(), null);
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
		}
	}

	/**
	 * Action to print the invoice of the bill
	 * 
	 */
	private class PrintInvoiceAction extends AbstractAction {

		public PrintInvoiceAction() {
			putValue(NAME, "<html><body align=\"center\">Print <b><u>I</u>nvoice</b></body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_I);
		}

		public void actionPerformed(ActionEvent evt) {
			if (bill != null) {
				Object printTemplate = null;
				JasperDocument document = null;
				// Options whose isWorkmansComp is true get the WCAInvoice layout; a bill with no
				// option, or with any other option, gets Invoice.
				if (bill.getMedicalAidOption() != null && bill.getMedicalAidOption().isWorkmansComp()) {
					document = new WCAInvoice(bill, claim);
				} else {
					document = new Invoice(bill, claim);
				}
				new JasperDocumentBuilder(document).buildDocument();
				JasperDocumentPrinter.printDocument(document);
				EventHistory history = (EventHistory) new ClientEventHistory();
				// Records an 'account.invoice' print event with the same values the statement
				// action records.
				history.addEventHistory(CacheManager.getConnection(), "print", "account.invoice", "account", bill
						.getAccount().getNumber(), null, bill.getAccount().getBalanceLiable(false), null, Practice
						.getInstance().getId(), User.getCurrentUser().getUserId(), null);
			}
		}
	}

	/**
	 * Action to email the account statement
	 * 
	 */
	private class EmailStatementAction extends AbstractAction {

		public EmailStatementAction() {
			putValue(NAME, "<html><body align=\"center\"><b>Email State<u>m</u>ent</b></body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_M);
		}

		public void actionPerformed(ActionEvent evt) {
			StatementOptionsChooser chooser = new StatementOptionsChooser(GaldaFen.getMainFrame());
			chooser.setVisible(true);
			if (!chooser.isCancelled()) {
				try {
					final Account account = bill.getAccount();
					Application app = Application.getInstance();
					final DetailedAccountStatement document = new DetailedAccountStatement(account, chooser
							.isOutstandingBillsOnly(), chooser.isAllBills(), false, chooser.isShowFullPatientDetails(),
							chooser.isShowFullBillDetail(), chooser.isShowDiagnosisCodes());
					// The report is built here so the attachment provider can later render it to
					// PDF; a FileNotFoundException or JRException from this block goes to the
					// outer catches and is shown to the user.
					document.buildReport();
					// A child interaction node carries the account to the messaging worker.
					InteractionNode node = app.getCurrentNode().getNode("email-statement");
					node.put("account", account);

					try {
						IObjectContainer oc = Application.getInstance().getManager(
								IObjectContainer.class);
						ClientMessagingServiceHelper messageHelper = oc.resolve(
								ClientMessagingServiceHelper.class, "email");
						SendMessageWorker<Account> msgWorker = new SendMessageWorker<Account>(messageHelper, node,
								"account.statement", new AccountContactProvider(),
								new ClientMessagingServiceHelper.ClientAttachmentProvider<Account>() {
									@Override
									public MimeBodyPart[] getAttachments(InteractionNode node, Account container)
											throws MessagingException {
										// The PDF is named after the account number; e.g. account
										// 1234 gives Statement_1234.pdf.
										MimeBodyPart attachment = new AttachmentHelper().createPdfAttachment(
												"Statement_" + account.getNumber() + ".pdf", document);
										return new MimeBodyPart[] { attachment };
									}
								}, new BalanceLiableHistoryProvider(), new Account[] { account });

						WorkerPane.showDialog(getUI(), "Sending Email", msgWorker);
					} catch (Exception e) {
						Application.showException(e);
					}
					// Runs after the inner catch, so the node is removed whether sending succeeded
					// or threw.
					Application.getInstance().getCurrentNode().remove(node);
				} catch (FileNotFoundException e) {
					Application.showException(e);
				} catch (JRException e) {
					Application.showException(e);
				}
			}
		}
	}

	/**
	 * Emails the claim response document
	 * 
	 */
	private class EmailClaimResponseAction extends AbstractAction {

		private final static String FILE_NAME_PFREFIX = "ClaimResponse";
		private final static String FILE_NAME_EXT = ".pdf";

		public EmailClaimResponseAction() {
			putValue(NAME, "<html><body align=\"center\"><b><u>E</u>mail Claim Response</b></body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_E);
		}

		public void actionPerformed(ActionEvent evt) {
			Account account = bill.getAccount();
			Application app = Application.getInstance();

			// The node holds bill, account and practice id for the messaging worker. It is removed
			// after the send attempt even when that throws, because every exception is caught
			// before the removal.
			InteractionNode node = app.getCurrentNode().getNode("claimresponse-details");

			node.put("bill", bill);
			node.put("account", account);
			node.put("practiceId", Long.valueOf(Practice.getInstance().getPracticeId()));

			try {
				IObjectContainer oc = Application.getInstance().getManager(IObjectContainer.class);
				ClientMessagingServiceHelper messageHelper = oc.resolve(
						ClientMessagingServiceHelper.class, "email");

				@SuppressWarnings("unchecked")
				SendSimpleMessageWorker msgWorker = (SendSimpleMessageWorker) messageHelper.createSendMessageWorker(
						node, "claim.response", messageHelper.createAttachmentProviderForDocuments(doc), account, null);
				WorkerPane.showDialog(getUI(), "Proccessing Email", msgWorker);
			} catch (Exception e) {
				Application.showException(e);
			}
			app.getCurrentNode().remove(node);
		}
	}
}
