/*
 * Shows a detailed transaction report as a print preview with a Print action. The static factory
 * builds a DetailedTransactionReport into a Jasper document and returns the step only when that
 * build succeeds. Because the constructor is private, every step comes from the factory, so getUI
 * and the Print action work on a report that has already been built.
 */
package za.co.galdafen.account.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.printing.PrintPreviewPanel;
import za.co.galdafen.reporting.accounts.DetailedTransactionReport;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.utils.validation.ValidationException;

public class ViewTransactionReportStep extends AccountUIStep {

    /**
     * Sends the built report straight to the printer.
     */
    private class PrintDocumentAction extends AbstractAction {

	public PrintDocumentAction() {
	    putValue(Action.NAME,
		    "<html><body align=\"center\"><b><u>P</u>rint</b></body></html>");
	    putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
	    JasperDocumentPrinter.printDocument(report);
	}
    }

    /**
     * Set by the factory right after construction; both getUI and PrintDocumentAction read it.
     */
    private JasperDocument report;

    private PrintPreviewPanel ui;

    /**
     * The history step fills queryDatabase from the chooser's by-transaction-date option and fills
     * showReversals from the show-reversals option.
     */
    public static final ViewTransactionReportStep createTransactionReportStep(
	    Task task, UIStep returnStep, UIStep parentStep, Date reportDate,
	    Date reportEndDate, Account account, boolean detailed,
	    boolean showPracticeDetails, boolean queryDatabase,
	    boolean showReversals) {
	ViewTransactionReportStep step = new ViewTransactionReportStep(task,
		returnStep, parentStep, account);

	step.report = new DetailedTransactionReport(reportDate, reportEndDate,
		account, detailed, showPracticeDetails, queryDatabase,
		showReversals);
	boolean ok = new JasperDocumentBuilder(step.report).buildDocument();
	// A failed build yields null, so callers must check the result before showing the step.
	step = ok ? step : null;

	return step;
    }

    private ViewTransactionReportStep(Task task, UIStep returnStep,
	    UIStep parentStep, Account account) {
	// Both returnStep and parentStep go to the superclass; the history step passes itself as
	// returnStep.
	super("Transaction Report", task, returnStep, parentStep, account);

	ActionGroup group = new ActionGroup();
	group.addAction(new PrintDocumentAction());
	addActionGroup(group);
    }

    @Override
    public boolean accept() throws ValidationException, IOException {
	return false;
    }

    @Override
    public JComponent getUI() {
	if (ui == null) {
	    // The preview is built from the report once and reused on later calls.
	    ui = new PrintPreviewPanel(report);
	}
	return ui;
    }
}
