/*
 * Previews a detailed account statement and offers printing, printing to file, emailing and a view
 * of past print events. The factory first asks for statement options, builds the report from them
 * and returns the step only when the build succeeds, so every step handed out has a report. The
 * preview panel and all actions then work on that single report. Print and print-to-file write
 * event history entries, and the history action reads those entries back by account number.
 */
package za.co.galdafen.reporting.accounts;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountUIStep;
import za.co.galdafen.account.ui.DetailedAccountStatement;
import za.co.galdafen.account.ui.StatementOptionsChooser;
import za.co.galdafen.account.ui.ViewPrintedHistoryDialog;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.messaging.BalanceLiableHistoryProvider;
import za.co.galdafen.messaging.ClientMessagingServiceHelper;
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
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.services.history.EventHistory;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

public class ViewStatementStep extends AccountUIStep {

  /**
   * Each label underlines the letter that its action sets as its mnemonic key.
   */
  private static final String HTML_PRINT = "<html><body align=\"center\"><b><u>P</u>rint</b></body></html>";

  private static final String HTML_PRINT_TO_FILE = "<html><body align=\"center\">Print to <b><u>F</u>ile</b></body></html>";

  private static final String HTML_VIEW_PRINT_HISTORY = "<html><body align=\"center\"><b><u>V</u>iew Print History</b></body></html>";

  private static final String HTML_EMAIL = "<html><body align=\"center\"><b><u>E</u>mail</b></body></html>";

  private static final Logger LOG = Logger.getLogger(ViewStatementStep.class.getName());

  private PrintPreviewPanel ui;

  private JasperDocument report;

  private class PrintDocumentAction extends AbstractAction {
    PrintDocumentAction() {
      putValue(Action.NAME, HTML_PRINT);
      putValue(Action.MNEMONIC_KEY, (int) 'P');
    }

    public void actionPerformed(ActionEvent evt) {
      // Only a print that printDocument reports as done is logged.
      if (JasperDocumentPrinter.printDocument(report)) {
        insertHistory("print", "account.statement", account);
      }
    }
  }

  /**
   * Static, so it takes the account explicitly. Entries are keyed by account number and carry the
   * balance liable, the practice id and the current user id.
   */
  private static void insertHistory(String action, String classification, Account account) {
    ((EventHistory) new ClientEventHistory()).addEventHistory(CacheManager.getConnection(), action, classification,
        "account", account.getNumber(), null, account.getBalanceLiable(false), null, Practice.getInstance().getId(),
        User.getCurrentUser().getUserId(), null);
  }

  private class PrintToFileAction extends AbstractAction {
    PrintToFileAction() {
      putValue(Action.NAME, HTML_PRINT_TO_FILE);
      putValue(Action.MNEMONIC_KEY, (int) 'F');
    }

    public void actionPerformed(ActionEvent evt) {
      // Logged whatever printToFile does, unlike printing above.
      JasperDocumentPrinter.printToFile(report);
      insertHistory("file", "account.statement", account);
    }
  }

  private class ViewPrintedHistoryAction extends AbstractAction {
    ViewPrintedHistoryAction() {
      putValue(Action.NAME, HTML_VIEW_PRINT_HISTORY);
      putValue(Action.MNEMONIC_KEY, (int) 'V');
    }

    public void actionPerformed(ActionEvent evt) {
      ClientEventHistory[] history;
      try {
        // Reads back the entries written by insertHistory for this account number; on a cache
        // error the error is shown and no dialog opens.
        history = ClientEventHistory.getHistory(getAccount().getNumber());
      } catch (CacheException e) {
        GaldaFen.showException(e);
        return;
      }
      new ViewPrintedHistoryDialog(history).setVisible(true);
    }
  }

  private class EmailStatementAction extends AbstractAction {

    private static final String FILE_NAME_PFREFIX = "AccountStatement";

    private static final String FILE_NAME_EXT = ".pdf";

    EmailStatementAction() {
      putValue(Action.NAME, HTML_EMAIL);
      putValue(Action.MNEMONIC_KEY, (int) 'E');
    }

    public void actionPerformed(ActionEvent evt) {
      // The child node passes the account and practice id to the worker and is removed after the
      // attempt, even when an exception was shown.
      final InteractionNode node = Application.getInstance().getCurrentNode().getNode("view-statements");
      node.put("account", getAccount());
      node.put("practiceId", new Long(Practice.getInstance().getId()));
      try {
        ClientMessagingServiceHelper holder = Application
            .getInstance().getManager(IObjectContainer.class).resolve(ClientMessagingServiceHelper.class, "email");

        // The attachment provider is created by the same helper for this one report, and the
        // balance-liable provider is passed as the worker's last argument.
        SendSimpleMessageWorker worker = holder.createSendMessageWorker(node, "account.statement", holder
            .createAttachmentProviderForDocuments(report), getAccount(), null, new BalanceLiableHistoryProvider());
        WorkerPane.showDialog(ui, "Processing email", worker);
      } catch (Exception ex) {
        Application.showException(ex);
      }
      Application.getInstance().getCurrentNode().remove(node);
    }
  }

  public static final ViewStatementStep createViewStatementStep(Task task, UIStep previousStep, UIStep nextStep,
      Account account) {
    // The step is created before the options dialog so the factory can assign its private report
    // field. It is discarded if the dialog is cancelled or the build fails.
    ViewStatementStep step = new ViewStatementStep(task, previousStep, nextStep, account);
    try {
      StatementOptionsChooser chooser = new StatementOptionsChooser(Application.getInstance().getApplicationFrame());
      chooser.setVisible(true);
      if (chooser.isCancelled()) {
        return null;
      }

      // Each chooser option maps to one constructor argument; the fourth argument is fixed at
      // false.
      step.report = new DetailedAccountStatement(account, chooser.isOutstandingBillsOnly(), chooser.isAllBills(), false,
          chooser.isShowFullPatientDetails(), chooser.isShowFullBillDetail(), chooser.isShowDiagnosisCodes());
      // A failed build returns null, so callers must treat null as no step, just as on cancel.
      return new JasperDocumentBuilder(step.report).buildDocument() ? step : null;
    } catch (CacheException ce) {
      GaldaFen.showException(ce);
    }
    // Only reached after a cache error, so no step is returned.
    return null;
  }

  /**
   * Private, so steps come only from the factory, which sets report before returning them. Three
   * action groups are added: print with print to file, email, and print history.
   */
  private ViewStatementStep(Task task, UIStep previousStep, UIStep nextStep, Account account) {
    super("Account Statement", task, previousStep, nextStep, account);
    ActionGroup actionGroup = new ActionGroup();
    actionGroup.addAction(new PrintDocumentAction());
    actionGroup.addAction(new PrintToFileAction());
    addActionGroup(actionGroup);

    actionGroup = new ActionGroup();
    actionGroup.addAction(new EmailStatementAction());
    addActionGroup(actionGroup);

    actionGroup = new ActionGroup();
    actionGroup.addAction(new ViewPrintedHistoryAction());
    addActionGroup(actionGroup);
  }

  public boolean accept() throws ValidationException, IOException {
    return false;
  }

  public JComponent getUI() {
    if (ui == null) {
      // Built lazily from the report prepared in the factory method.
      ui = new PrintPreviewPanel(report);
    }
    return ui;
  }
}
