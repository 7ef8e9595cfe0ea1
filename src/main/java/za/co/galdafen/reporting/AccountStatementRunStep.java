/*
 * Provides the account statement run screen: a step whose panel holds the user's statement
 * options, shown with two action groups. The print actions read those options from the panel and
 * pass them to the statement or invoice printer. The settings actions open dialogs that load or
 * store a settings set tagged with this step's type. All four actions use the one panel that getUI
 * creates lazily, so getUI must have run before any action fires.
 */
package za.co.galdafen.reporting;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.practice.User;
import za.co.galdafen.reports.common.ReportSettingDetails;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

final class AccountStatementRunStep extends AbstractUIStep
{
   /**
    * The same key is set on both settings dialogs and on each saved settings record, so changing
    * it here changes it for all of them at once.
    */
   private static final String TYPE_ACCOUNT_STATEMENT_RUN = "TYPE_ACC_STMT_RUN";

   /**
    * Null until the first getUI call, which creates the panel; later calls reuse that panel.
    */
   private AccountStatementRunPanel ui;

   private final class PrintStatementsAction extends AbstractAction
   {
      public PrintStatementsAction()
      {
         putValue(NAME, "<html><body align=\"center\"><b><u>P</u>rint</b><br>Statements</body></html>");
         putValue(MNEMONIC_KEY, (int) 'P');
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
         // Passes the panel's current query, the outstanding-bills choice and each display flag in
         // the order the print method takes them, with the last argument left null.
         StatementRun.print(ui.getQuery(), ui.getOutstandingBills(), ui.isNumberOrder(), ui
               .isHideDetailsOnCompanyAccounts(), ui.isShowFullPatientDetails(), ui.isShowFullBillDetails(), ui
               .isPrintToPDF(), ui.isShowDiagCodes(), null);
      }
   }

   private final class PrintInvoicesAction extends AbstractAction
   {
      public PrintInvoicesAction()
      {
         putValue(NAME, "<html><body align=\"center\"><b><u>P</u>rint</b><br>Invoices</body></html>");
         putValue(MNEMONIC_KEY, (int) 'P');
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
         AccountInvoiceRun.print(ui.getQuery(), ui.getOutstandingBills(), ui.isPrintToPDF());
      }
   }

   private final class LoadSettingsAction extends AbstractAction
   {
      public LoadSettingsAction()
      {
         putValue(NAME, "<html><body align=\"center\"><b><u>L</u>oad Settings</b></body></html>");
         putValue(MNEMONIC_KEY, (int) 'L');
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
         LoadSettingsDialog loadSettingsDialog = new LoadSettingsDialog(GaldaFen.getMainFrame());
         loadSettingsDialog.setType(AccountStatementRunStep.TYPE_ACCOUNT_STATEMENT_RUN);
         loadSettingsDialog.setVisible(true);
         // A cancelled dialog returns before the panel is touched, so the current options stay as
         // they were.
         if (loadSettingsDialog.isCancelled())
            return;

         ui.refreshSettings(loadSettingsDialog.getSettings());
      }
   }

   private final class SaveSettingsAction extends AbstractAction
   {
      public SaveSettingsAction()
      {
         putValue(NAME, "<html><body align=\"center\"><b><u>S</u>ave Settings</b></body></html>");
         putValue(MNEMONIC_KEY, (int) 'S');
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
         SaveSettingsDialog saveSettingsDialog = new SaveSettingsDialog(GaldaFen.getMainFrame());
         // The record gets this step's type and the current user's id before the dialog is shown,
         // so the dialog starts from a prefilled record.
         ReportSettingDetails settingDetails = new ReportSettingDetails();
         saveSettingsDialog.setType(AccountStatementRunStep.TYPE_ACCOUNT_STATEMENT_RUN);
         settingDetails.setType(AccountStatementRunStep.TYPE_ACCOUNT_STATEMENT_RUN);
         settingDetails.setUserId(User.getCurrentUser().getId());
         saveSettingsDialog.setSettingDetails(settingDetails);
         saveSettingsDialog.setVisible(true);
         if (saveSettingsDialog.isCancelled())
            return;

         // Reached only when the dialog was confirmed; the panel stores its options under the
         // settings the dialog returns.
         ui.saveSettings(saveSettingsDialog.getSettings());
      }
   }

   protected AccountStatementRunStep(String helpPath, UIStep parent)
   {
      super("Account Statement Run", helpPath, parent);

      // Print actions and settings actions go into separate groups, which are added in this order.
      ActionGroup reportGroup = new ActionGroup();
      reportGroup.addAction(new PrintStatementsAction());
      reportGroup.addAction(new PrintInvoicesAction());
      addActionGroup(reportGroup);

      ActionGroup settingsGroup = new ActionGroup();
      settingsGroup.addAction(new LoadSettingsAction());
      settingsGroup.addAction(new SaveSettingsAction());
      addActionGroup(settingsGroup);
   }

   @Override
   public boolean accept() throws ValidationException, IOException
   {
      return false;
   }

   @Override
   public JComponent getUI()
   {
      if (ui == null)
         ui = new AccountStatementRunPanel();
      return ui;
   }
}
