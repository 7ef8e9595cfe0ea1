/*
 * Shows an account's medical aid statements, one per scheme, and lets the user print, print to
 * file or email the selected one. The panel built in getUI builds a document whenever a scheme is
 * picked and reports the choice through a selection listener. That listener copies the scheme and
 * the panel's document into this step's fields. The three actions read currentDocument and stop
 * with an error while it is null; printing and printing to file also write an event history entry.
 */
package za.co.galdafen.reporting.accounts;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Date;

import javax.mail.internet.MimeBodyPart;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountUIStep;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.medicalaids.Scheme;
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

public class ViewMAStatementStep extends AccountUIStep {

  /**
   * Set only by the panel's selection listener; it is null until a scheme is chosen and again
   * after the selection is cleared.
   */
  private JasperDocument currentDocument;

  private Scheme currentScheme;

  private Scheme[] schemes;

  private ViewMAStatementsPanel ui;

  private class PrintDocumentAction extends AbstractAction {

    PrintDocumentAction() {
      putValue(Action.NAME, "<html><body align=\"center\"><b><u>P</u>rint</b></body></html>");
      putValue(Action.MNEMONIC_KEY, (int) 'P');
    }

    public void actionPerformed(ActionEvent evt) {
      if (currentDocument == null) {
        GaldaFen.showError("Please select a Document to print");
        return;
      }
      JasperDocumentPrinter.printDocument(currentDocument);
      insertHistory("print", account);
    }
  }

  /**
   * Logs the action under the medical aid statement classification, keyed by account id and
   * carrying the balance on claim, the practice id and the current user id.
   */
  private void insertHistory(String action, Account account) {
    ((EventHistory) new ClientEventHistory()).addEventHistory(CacheManager.getConnection(), action,
        "account.medaidstatement", "account", account.getId(), null, account.getBalanceOnClaim(false), null,
        Practice.getInstance().getId(), User.getCurrentUser().getUserId(), null);
  }

  private class EmailStatementAction extends AbstractAction {

    private static final String FILE_NAME_PFREFIX = "MedAidAccountStatement";

    private static final String FILE_NAME_EXT = ".pdf";

    EmailStatementAction() {
      putValue(Action.NAME, "<html><body align=\"center\"><b><u>E</u>mail</b></body></html>");
      putValue(Action.MNEMONIC_KEY, (int) 'E');
    }

    public void actionPerformed(ActionEvent evt) {
      if (currentDocument == null) {
        GaldaFen.showError("Please select a Document to email");
        return;
      }

      // A child interaction node carries the practice and account to the messaging worker; it is
      // removed after the attempt, whether the attempt finished or threw.
      final InteractionNode node = Application.getInstance().getCurrentNode().getNode("maStatement");
      final Practice pr = Practice.getInstance();
      node.put("practice", pr);
      node.put("practiceId", new Long(pr.getId()));
      node.put("account", account);
      try {
        ClientMessagingServiceHelper holder = Application
            .getInstance().getManager(IObjectContainer.class).resolve(ClientMessagingServiceHelper.class, "email");

        // The attachment name joins prefix, account number and extension, so account number 1234
        // gives MedAidAccountStatement1234.pdf. The document attached is read from currentDocument
        // when the attachments are requested.
        ClientMessagingServiceHelper.ClientAttachmentProvider atProvider = new ClientMessagingServiceHelper.ClientAttachmentProvider<Account>() {
          public MimeBodyPart[] getAttachments(InteractionNode interactionNode, Account attachmentAccount) throws MessagingException {
            return (new MimeBodyPart[] {(new AttachmentHelper()).createPdfAttachment(FILE_NAME_PFREFIX
                + getAccount().getNumber() + FILE_NAME_EXT, currentDocument)});
          }
        };

        SendMessageWorker worker = new SendMessageWorker(holder, node, "account.medaidstatement",
            new AccountContactProvider(), atProvider, new Account[] {getAccount()});
        // Any exception raised in this block, from resolving the helper onward, is passed to
        // Application.showException instead of propagating.
        WorkerPane.showDialog(ui, "Processing email", worker);
      } catch (Exception e) {
        Application.showException(e);
      }
      Application.getInstance().getCurrentNode().remove(node);
    }

    private String getDefaultSubject() {
      java.util.Date currentDate = new java.util.Date();
      return "Medical Aid Statement as on : " + currentDate.toString();
    }
  }

  private class PrintToFileAction extends AbstractAction {

    PrintToFileAction() {
      putValue(Action.NAME, "<html><body align=\"center\">Print to <b><u>F</u>ile</b></body></html>");
      putValue(Action.MNEMONIC_KEY, (int) 'F');
    }

    public void actionPerformed(ActionEvent evt) {
      if (currentDocument == null) {
        GaldaFen.showError("Please select a Document to print");
        return;
      }
      JasperDocumentPrinter.printToFile(currentDocument);
      insertHistory("file", account);
    }
  }

  /**
   * This is the public way to create the step, since the constructor is package-private.
   */
  public static final ViewMAStatementStep createViewMAStatementStep(Task task, UIStep previousStep, UIStep nextStep,
      Account account, Scheme[] schemes) {
    return new ViewMAStatementStep(task, previousStep, nextStep, account, schemes);
  }

  /**
   * Print and print-to-file share one action group and email gets its own; the schemes array is
   * kept and handed to the panel when getUI first runs.
   */
  ViewMAStatementStep(Task task, UIStep previousStep, UIStep nextStep, Account account, Scheme[] schemes) {
    super("Medical Aid Statement", task, previousStep, nextStep, account);
    this.schemes = schemes;
    ActionGroup actionGroup = new ActionGroup();
    actionGroup.addAction(new PrintDocumentAction());
    actionGroup.addAction(new PrintToFileAction());
    addActionGroup(actionGroup);

    actionGroup = new ActionGroup();
    actionGroup.addAction(new EmailStatementAction());
    addActionGroup(actionGroup);
  }

  public boolean accept() throws ValidationException, IOException {
    return false;
  }

  /**
   * The panel is created once. Its listener calls ui.getCurrentDocument after the panel has
   * already set the document for the new selection, so the step gets the matching document, or
   * null when nothing is selected.
   */
  public JComponent getUI() {
    if (ui == null) {
      ui = new ViewMAStatementsPanel(getAccount(), schemes);
      ui.addObjectSelectionListener(new ObjectSelectionListener() {
        public void objectSelected(ObjectSelectionEvent evt) {
          currentScheme = (Scheme) evt.getSelection();
          currentDocument = ui.getCurrentDocument();
        }
      });
    }
    return ui;
  }

  /**
   * ui is only created in getUI, so getUI must be called before activate.
   */
  public void activate() {
    ui.activate();
  }
}
