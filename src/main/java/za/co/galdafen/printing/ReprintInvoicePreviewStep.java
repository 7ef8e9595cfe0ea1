/*
 * Builds a Jasper invoice for a bill and shows it in a preview step whose action group offers
 * printing, printing to file and emailing. The static factory builds a WCAInvoice when the bill's
 * medical aid option reports isWorkmansComp, and an Invoice otherwise. It then builds the document
 * and passes bill and document to the protected constructor. The inner actions read the enclosing
 * doc and bill fields when clicked, so they act on whatever document is current. The preview panel
 * is created on the first getUI call.
 */
package za.co.galdafen.printing;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ui.Invoice;
import za.co.galdafen.billing.ui.WCAInvoice;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.messaging.ClientMessagingServiceHelper;
import za.co.galdafen.messaging.ui.SendSimpleMessageWorker;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.oaf.progress.WorkerPane;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

public class ReprintInvoicePreviewStep extends AbstractUIStep {

	/**
	 * Sends the current document to the printer through JasperDocumentPrinter; the button label
	 * comes from the package's Strings bundle.
	 */
	private class PrintDocumentAction extends AbstractAction {
		public PrintDocumentAction() {
			putValue(NAME, Strings.getString("PrintPreviewStep.PrintDocument")); //$NON-NLS-1$
			putValue(MNEMONIC_KEY, KeyEvent.VK_P);
		}

		@Override
		public void actionPerformed(ActionEvent li) {
			JasperDocumentPrinter.printDocument(doc);
		}
	}
	
	private class PrintToFileAction extends AbstractAction {
		public PrintToFileAction() {
			putValue(NAME, "<html><body align=\"center\">Print to <b><u>F</u>ile</b></body></html>"); //$NON-NLS-1$
			putValue(MNEMONIC_KEY, KeyEvent.VK_F);
		}

		@Override
		public void actionPerformed(ActionEvent li) {
			JasperDocumentPrinter.printToFile(doc);
		}
	}
	
	/**
	 * Emails the current document as an attachment through the email messaging helper, passing the
	 * bill's account to the send worker.
	 */
	private class EmailStatementAction extends AbstractAction {

		private static final String FILE_NAME_PFREFIX = "Invoice"; //$NON-NLS-1$
		
		private static final String FILE_NAME_EXT = ".pdf"; //$NON-NLS-1$
		
		public EmailStatementAction() {
			putValue(NAME, "<html><body align=\"center\"><b><u>E</u>mail</b></body></html>"); //$NON-NLS-1$
			putValue(MNEMONIC_KEY, KeyEvent.VK_E);
		}

		@Override
		public void actionPerformed(ActionEvent li) {
			// Fills the invoice-details child of the current interaction node with the bill, its
			// account and the practice id; the send worker receives this node, and the same node
			// is removed at the end.
			InteractionNode node = Application.getInstance().getCurrentNode().getNode("invoice-details");
			node.put("bill", bill); //$NON-NLS-1$
			node.put("account", bill.getAccount()); //$NON-NLS-1$
			node.put("practiceId", Practice.getInstance().getPracticeId()); //$NON-NLS-1$

			try {
				// The helper is resolved from the object container under the name email. Any
				// exception here, or while creating and running the worker, is shown to the user
				// rather than thrown.
				ClientMessagingServiceHelper helper = Application
						.getInstance().getManager(IObjectContainer.class)
						.resolve(ClientMessagingServiceHelper.class, "email"); //$NON-NLS-1$

				SendSimpleMessageWorker worker = helper.createSendMessageWorker(node,
						"account.invoice", helper.createAttachmentProviderForDocuments(doc), //$NON-NLS-1$
						bill.getAccount(), null);

				WorkerPane.showDialog(getUI(), "Proccessing email", worker); //$NON-NLS-1$
			} catch (Exception e) {
				Application.showException(e);
			}
			// Runs after the try block whether the send finished or an exception was shown, so the
			// details put above do not stay on the current node.
			Application.getInstance().getCurrentNode().remove(node);
		}

		private String getDefaultSubject() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Invoice #"); //$NON-NLS-1$
			buffer.append(bill.getBillNumber());
			return buffer.toString();
		}
	}

	protected JasperDocument doc = null;
	
	protected PrintPreviewPanel ui = null;
	
	private Bill bill = null;
	
	/**
	 * Builds the invoice document for the bill and wraps it in a preview step.
	 * Returns null when there is no bill.
	 */
	public final static ReprintInvoicePreviewStep createJasperPreview(Bill bill, String taskName, UIStep actionStep) {
		// Stays null and is returned when no bill is given, so callers must handle a null step.
		ReprintInvoicePreviewStep step = null;
		if (bill != null) {
			JasperDocument doc = null;
			if (bill.getMedicalAidOption() != null && bill.getMedicalAidOption().isWorkmansComp()) {
				doc = new WCAInvoice(bill, null);
			} else {
				doc = new Invoice(bill, null);
			}
			if (doc != null) {
				// Built before the step is created, so the step receives a built document and
				// takes its name from it.
				new JasperDocumentBuilder(doc).buildDocument();
				return new ReprintInvoicePreviewStep(bill, doc, doc.getDocumentName(), taskName, actionStep);
			}
		}
		return step;
	}
	
	protected ReprintInvoicePreviewStep(Bill bill, JasperDocument doc, String name, String taskName, UIStep actionStep) {
		super(name, taskName, actionStep);
		this.bill = bill;
		
		this.doc = doc;
		ActionGroup actions = new ActionGroup();
		actions.addAction(new PrintDocumentAction());
		actions.addAction(new PrintToFileAction());
		actions.addAction(new EmailStatementAction());
		addActionGroup(actions);
	}

	/**
	 * Creates a step with no bill or document and only the print action; doc stays null until
	 * setDocument is called.
	 */
	public ReprintInvoicePreviewStep(String name, String taskName, UIStep actionStep, UIStep prevStep) {
		super(name, taskName, actionStep, prevStep);
		ActionGroup actions = new ActionGroup();
		actions.addAction(new PrintDocumentAction());
		addActionGroup(actions);
	}

	/*
	 * (non-Javadoc)
	 * @see za.co.galdafen.oaf.Step#getUI()
	 */
	@Override
	public JComponent getUI() {
		// The panel is made once, with the document current at that time; later changes reach it
		// only through setDocument.
		if (ui == null) {
			ui = new PrintPreviewPanel(doc);
		}
		return ui;
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.oaf.Step#accept()
	 */
	@Override
	public boolean accept() throws ValidationException, IOException {
		// Always answers false, whatever the state; nothing is validated or stored here.
		return false;
	}
	
	/**
	 * @param doc
	 */
	protected void setDocument(JasperDocument doc) {
		this.doc = doc;
		// Before getUI has run there is no panel, so only the field changes and the panel picks
		// the document up when it is created.
		if (ui != null) {
			ui.setDocument(doc);
		}
	}

}
