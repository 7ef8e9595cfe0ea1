/*
 * Shows one bill's history as a wizard step and offers actions on it: reverse the bill, resend or
 * authorise its medical aid claim, reprint documents, and edit company or insurance details. The
 * factories recalculate the bill, and the private constructor builds action groups from the bill's
 * state and the practice settings. updateActions then enables or disables the action fields, and
 * it runs again whenever the bill is reloaded. All actions share the bill field; resend and
 * reverse end by calling refresh, which reloads the bill, re-evaluates the actions and pushes the
 * bill into the panel. The panel is created lazily by getUI, so refresh, activate and getQuickKeys
 * assume getUI has already run.
 */
package za.co.galdafen.billing.ui;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import za.co.galdafen.account.ui.AccountCreditNoteShortcut;
import za.co.galdafen.account.ui.AccountDetailsShortcut;
import za.co.galdafen.account.ui.AccountLabelShortcut;
import za.co.galdafen.account.ui.AccountPaymentShortcut;
import za.co.galdafen.account.ui.AccountUIShortcut;
import za.co.galdafen.account.ui.NewPatientShortcut;
import za.co.galdafen.account.ui.ViewBillHistoryPanel;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.CompanyBillDetails;
import za.co.galdafen.billing.InsuranceMedical;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.claims.Reversal;
import za.co.galdafen.claims.ReversalResponseDetails;
import za.co.galdafen.claims.ui.ClaimResponseStep;
import za.co.galdafen.claims.ui.MedicalAidClaimSender;
import za.co.galdafen.data.LiabilityAdjuster;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.dispensing.ui.LabelPrinter;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.ui.SchemeInfoShortcut;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIShortcut;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.patient.ui.ReversalDetailsDialog;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.printing.ReprintInvoicePreviewStep;
import za.co.galdafen.reporting.accounts.AccountStatementShortcut;
import za.co.galdafen.reporting.claims.ClaimResponseReport;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.WaitDialog;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * A step that only displays and acts on a bill; its accept method never accepts.
 */
public final class BillHistoryStep
  extends AbstractUIStep
{
  /**
   * The one bill that every action reads and changes; reload and recalculate refresh it in place.
   */
  private Bill bill;
  /**
   * Applied to the panel only when getUI first creates it; later changes have no effect.
   */
  private BillItem billItem;
  /**
   * Null when the constructor is told to hide buttons; updateActions and the reverse action check
   * for that before enabling.
   */
  private ReverseBillAction reverseAction;
  /**
   * Created only when the bill could be resent at construction time, so it can stay null for the
   * life of the step.
   */
  private ResendBillAction resendAction;
  private AuthoriseAction authoriseAction;
  /**
   * Always created by the constructor, so updateActions uses it without a null check.
   */
  private ReprintInvoiceAction reprintInvoice;
  /**
   * Built on the first getShortcuts call and reused after that.
   */
  private UIShortcut[] shortcuts;
  private ViewBillHistoryPanel ui;
  /**
   * Shared with the toggle popup; true means the panel shows the advanced view.
   */
  private boolean advancedMode = false;

  /**
   * A toolbar tool that opens a two-item popup for switching the panel between simple and advanced
   * views.
   */
  private final class ToggleTransactionAction
    extends AbstractAction
  {
    private JPopupMenu popup;
    private JCheckBoxMenuItem showAdvanced;
    private JCheckBoxMenuItem showSimple;

    public ToggleTransactionAction()
    {
      putValue(Action.NAME, "toggle");
      putValue("toggle", Boolean.valueOf(false));
      // Seeds the selected state from the mode current at construction; the menu items keep their
      // own check marks after that.
      putValue(Action.SELECTED_KEY, Boolean.valueOf(BillHistoryStep.this.advancedMode));
      // The accelerator is Ctrl+T.
      putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK));
      putValue(Action.SMALL_ICON, Application.getInstance().getMediumIcon("filterdrop.png"));
    }

    public void actionPerformed(ActionEvent e)
    {
      Component source = (Component) e.getSource();
      // Opens the popup just below the button that fired the action.
      getPopup().show(source, 0, source.getHeight());
    }

    private JPopupMenu getPopup()
    {
      // The popup and both items are built once, so check marks persist between openings.
      if (popup == null)
      {
        popup = new JPopupMenu();
        // Building both items here, before any click, keeps showSimple non-null when the advanced
        // item's listener runs.
        popup.add(getShowAdvancedView(), 0);
        popup.add(getShowSimpleView(), 1);
      }
      return popup;
    }

    private JCheckBoxMenuItem getShowAdvancedView()
    {
      if (showAdvanced == null)
      {
        showAdvanced = new JCheckBoxMenuItem("<html><b>Advanced</b> View</html>");
        showAdvanced.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent ae)
          {
            // The mode is flipped, not set from the item, and the flipped value goes to the panel.
            // Both check marks are then resynced so exactly one is ticked. Clicking the item that
            // is already ticked also switches the view.
            BillHistoryStep.this.ui.setAdvancedMode(BillHistoryStep.this.advancedMode = !BillHistoryStep.this.advancedMode);
            ToggleTransactionAction.this.showAdvanced.setSelected(BillHistoryStep.this.advancedMode);
            ToggleTransactionAction.this.showSimple.setSelected(!BillHistoryStep.this.advancedMode);
          }
        });
      }

      return showAdvanced;
    }

    private JCheckBoxMenuItem getShowSimpleView()
    {
      if (showSimple == null)
      {
        showSimple = new JCheckBoxMenuItem("<html><b>Simple</b> View</html>");
        showSimple.setSelected(!BillHistoryStep.this.advancedMode);
        showSimple.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent ae)
          {
            // Same flip-and-resync logic as the advanced item, so either item toggles the view.
            BillHistoryStep.this.ui.setAdvancedMode(BillHistoryStep.this.advancedMode = !BillHistoryStep.this.advancedMode);
            ToggleTransactionAction.this.showAdvanced.setSelected(BillHistoryStep.this.advancedMode);
            ToggleTransactionAction.this.showSimple.setSelected(!BillHistoryStep.this.advancedMode);
          }
        });
      }

      return showSimple;

    }
  }

  /**
   * Opens a print preview of the bill's invoice as a new step.
   */
  private class ReprintInvoiceAction
    extends AbstractAction
  {
    public ReprintInvoiceAction()
    {
      putValue(Action.NAME, "<html><body align=\"center\">Reprint <b><u>I</u>nvoice</b></body></html>");
      putValue(Action.MNEMONIC_KEY, Integer.valueOf(73));
    }

    public void actionPerformed(ActionEvent e)
    {
      try
      {
        // Reloading first makes the preview reflect the stored bill rather than any stale
        // in-memory state.
        BillHistoryStep.this.bill.reload();
        ReprintInvoicePreviewStep step = ReprintInvoicePreviewStep.createJasperPreview(BillHistoryStep.this.bill, BillHistoryStep.this.task.getTitle(), BillHistoryStep.this);
        // A null preview leaves the current step on screen.
        if (step != null)
        {
          BillHistoryStep.getMainFrame().setUiStep(step);
        }
      }
      catch (IOException ie)
      {
        // An IO failure is only logged; the user sees no message.
        LogUtils.logException(ie);
      }
    }
  }

  /**
   * Reprints the dispensing labels; added by the constructor only when the bill has an acute or
   * chronic script item.
   */
  private class ReprintLabelsAction
    extends AbstractAction
  {
    public ReprintLabelsAction()
    {
      putValue(Action.NAME, "<html><body align=\"center\">Reprint <b><u>L</u>abels</b></body></html>");
      putValue(Action.MNEMONIC_KEY, Integer.valueOf(76));
    }

    public void actionPerformed(ActionEvent e)
    {
      try
      {
        BillHistoryStep.this.bill.reload();
        LabelPrinter.rePrintLabels(BillHistoryStep.this.bill, true);
      }
      catch (IOException ie)
      {
        LogUtils.logException(ie);
      }
    }
  }

  /**
   * Shows claim responses for the current medical aid claim; added only when a claim existed at
   * construction.
   */
  private class PrintClaimResponsesAction
    extends AbstractAction
  {
    public PrintClaimResponsesAction()
    {
      putValue(Action.NAME, "<html><body align=\"center\">Print<br><b><u>C</u>laim Responses</b></body></html>");
      putValue(Action.MNEMONIC_KEY, Integer.valueOf(67));
    }

    public void actionPerformed(ActionEvent e)
    {
      try
      {
        BillHistoryStep.this.bill.reload();
        // The claim is fetched after the reload, so the report and the step both use the claim as
        // currently stored.
        ClaimResponseStep instance = ClaimResponseStep.createJasperPreview(new ClaimResponseReport(BillHistoryStep.this.bill.getCurrentMedicalAidClaim()), BillHistoryStep.this.task, BillHistoryStep.this,
                                                                           BillHistoryStep.this.bill.getCurrentMedicalAidClaim());
        BillHistoryStep.getMainFrame().setUiStep(instance);
      }
      catch (CacheException ie)
      {
        GaldaFen.showException(ie);
      }
      catch (IOException ie)
      {
        GaldaFen.showException(ie);
      }
    }
  }

  /**
   * Decides whether the bill's claim may still be resent or authorised. It asks the user when the
   * bill looks fully paid, and it refuses when medical aid payments are already recorded.
   */
  private boolean canAlterBill()
  {
    // Both totals are compared as absolute values, so sign conventions do not matter; for example,
    // paid -100 against price 100 counts as paid in full. The answer No refuses the
    // change, and any other answer falls through to the next check.
    if ((Math.abs(bill.getTotalPaid()) >= Math.abs(bill.getTotalPrice()))
        && Application.showConfirmation("This <b>Bill</b> has <i>already</i> been <b>paid</b> in full</b><br><br>Do you want to <b>resend</b> ?",
                                        "Already Paid") == JOptionPane.NO_OPTION)
      return false;

    Connection connection = null;
    try
    {
      // A separate read-only connection is used just for the payment lookup and is closed in
      // finally.
      connection = CacheManager.createConnection();
      connection.setReadOnly(true);
      if (new LiabilityAdjuster().medicalAidPaymentsExist(connection, bill))
      {
        Application.showMessage("The <b>Medical Aid</b> has <i>already</i> <b>paid</b> the amount claimed or a part thereof.</b><br>",
                                "Already Paid", 2);
        return false;
      }
    }
    catch (Exception e)
    {
      LogUtils.logException(e);

    }
    finally
    {
      if (connection != null)
      {
        try
        {
          connection.close();
          connection = null;
        }
        catch (SQLException e)
        {
          LogUtils.logException(e);
        }
      }
    }

    return true;
  }

  /**
   * Reverses the current medical aid claim if there is one, then writes a fresh unclaimed claim
   * for the bill and sends it or leaves it for batch sending.
   */
  private final class ResendBillAction
    extends AbstractAction
  {
    public ResendBillAction()
    {
      putValue(Action.NAME, "<html><div align=\"center\"><b>Re<u>s</u>end</b> Bill</div></html>");
      putValue(Action.MNEMONIC_KEY, Integer.valueOf(83));
    }

    public void actionPerformed(ActionEvent e)
    {
      try
      {
        // Stops before any database work when the bill is paid in full or the medical aid has
        // already paid.
        if (!BillHistoryStep.this.canAlterBill())
          return;

        boolean submitNewClaim = true;

        Connection connection = null;
        // Holds the current claim first, then the newly submitted one
        MedicalAidClaim claim = null;
        try
        {
          connection = CacheManager.createConnection();
          // Reversal records, the status change and the new claim are all committed together at
          // the end, or rolled back together in the catch.
          connection.setAutoCommit(false);
          ReversalResponseDetails responseDetails = null;

          if ((claim = BillHistoryStep.this.bill.getCurrentMedicalAidClaim()) != null)
          {

            boolean reversalDone = false;
            // Repeats the electronic reversal until it succeeds, the user aborts, or the user
            // chooses to batch it. Any other answer from the failure dialog tries again with a new
            // worker.
            while (!reversalDone)
            {
              // forceReversal is false here, unlike in the reverse-bill action.
              ReversalWorker worker = new ReversalWorker(connection, claim, false);
              new WaitDialog(worker).doWork();
              responseDetails = worker.getResponseDetails();
              if (!worker.success)
              {
                ReversalFailedDialog reversalFailedDialog = new ReversalFailedDialog(GaldaFen.getMainFrame());
                reversalFailedDialog.setVisible(true);
                // Aborting returns before commit, and the finally block still closes the
                // connection.
                if (reversalFailedDialog.abort())
                  return;
                else
                {
                  if (reversalFailedDialog.placeInBatch())
                  {
                    // Choosing batch records a Reversal row for the claim number on the same
                    // connection and treats the reversal as done, so the new claim can follow.
                    Reversal r = new Reversal(claim.getNumber(), 0);
                    r.write(connection);
                    reversalDone = true;
                  }
                }
              }
              else
                reversalDone = true;
            }

            // A local reversal is attempted only when the claim is not yet reversed and the user
            // either was not shown a response or agreed to resend despite it.
            if (!claim.isReversed() && ((responseDetails == null) || (confirmResend(responseDetails))))
            {
              try
              {
                claim.reverse(connection, false, false, true);
              }
              catch (ValidationException e1)
              {
                GaldaFen.showValidationError(e1.getLocalizedMessage());
                submitNewClaim = false;
              }
            }
            // This keeps a false value set in the catch above. A new claim is submitted only when
            // no reversal response came back, or when the old claim ended up reversed. A declined
            // confirmation therefore blocks the resend.
            submitNewClaim = submitNewClaim && (responseDetails == null || claim.isReversed());
          }
          if (submitNewClaim)
          {
            // The status is updated before the new claim is built, so the claim is created from a
            // bill marked unclaimed.
            BillHistoryStep.this.bill.setStatus(Bill.STATUS_UNCLAIMED);
            BillHistoryStep.this.bill.updateStatus();
            claim = new MedicalAidClaim(BillHistoryStep.this.bill);
            // The bill is recalculated so the new claim amount is the current medical aid
            // contribution, not a cached total.
            BillHistoryStep.this.bill.recalculate();
            claim.setAmount(BillHistoryStep.this.bill.getTotalMedAidContribution());
            claim.write(connection);
          }
          connection.commit();
        }
        catch (Exception ie)
        {
          if (connection != null)
            try
            {
              connection.rollback();
            }
            catch (SQLException sqlEx)
            {
              LogUtils.logException(sqlEx);
            }
          Application.showException(ie);
          return;
        }
        finally
        {
          if (connection != null)
          {
            try
            {
              connection.close();
              connection = null;
            }
            catch (SQLException sqlEx)
            {
              LogUtils.logException(sqlEx);
            }
          }
        }

        // Sending happens only after commit, and only for a newly written claim still in the
        // unsent state.
        if ((claim != null) && (submitNewClaim) && (claim.getStatus() == MedicalAidClaim.STATUS_UNSENT))
          if (Practice.getInstance().isInBatchMode())
          {
            GaldaFen.showInformation("Claim has been saved for later transmission.", "Claim saved");
          }
          else
            MedicalAidClaimSender.sendClaim(claim);
        // Resend stays enabled only while the bill can still be resent.
        setEnabled(BillHistoryStep.this.bill.canResend());
        refresh();
      }
      catch (CacheException ce)
      {
        LogUtils.logException(ce);
      }
    }

    /**
     * Asks whether to resend after an uncertain reversal. An answer of 2 opens the reversal
     * details dialog and then asks again, and only an answer of 0 confirms.
     */
    private boolean confirmResend(ReversalResponseDetails details)
    {
      int result = 2;
      while (result == 2)
      {
        result = GaldaFen.showMessage(null,
                                    "The electronic reversal of the original claim was rejected or an unconfirmed response was received.\nIf you continue, the new Claim submission may be rejected as a duplicate.\n\nIf you require further information, please contact the GaldaFen support line on 0800 000 000.\n\nAre you sure you want to resend the claim?",
                                    "Confirm Resend", 3, new String[] { "Yes", "No", "Show Details" });
        if (result == 2)
        {
          ReversalDetailsDialog dialog = new ReversalDetailsDialog(details);
          dialog.setVisible(true);
        }
      }
      return result == 0;
    }
  }

  /**
   * Opens the authorisation step for the bill after the same paid-in-full and medical aid payment
   * checks used by resend.
   */
  private class AuthoriseAction
    extends AbstractAction
  {
    public AuthoriseAction()
    {
      putValue(Action.NAME, "<html><body align=\"center\"><b><u>A</u>uthorise</b> Bill</body></html>");
      putValue(Action.MNEMONIC_KEY, Integer.valueOf(65));
    }

    public void actionPerformed(ActionEvent e)
    {
      try
      {
        if (!BillHistoryStep.this.canAlterBill())
        {
          return;
        }

        GaldaFen.getMainFrame().setUiStep(new AuthoriseBillStep(BillHistoryStep.this.getCurrentTask(), BillHistoryStep.this, BillHistoryStep.this.bill));
      }
      catch (CacheException ie)
      {
        LogUtils.logException(ie);
      }
    }
  }

  /**
   * Opens the company employee details step; the constructor adds it only for company options.
   */
  private class ChangeCompanyInfoAction
    extends AbstractAction
  {
    public ChangeCompanyInfoAction()
    {
      super("<html><body align=\"center\">View / Change<br><b>Employee Details</b></body></html>");
    }

    public void actionPerformed(ActionEvent e)
    {
      // Checked again at click time; when the option is not a company the click does nothing.
      if (BillHistoryStep.this.bill.getMedicalAidOption().isCompany())
      {
        try
        {
          // For company options the bill's additional details are expected to be a
          // CompanyBillDetails, and the cast depends on that.
          CompanyBillDetails companyDetails = (CompanyBillDetails) BillHistoryStep.this.bill.getAdditionalDetails();

          GaldaFen.getMainFrame().setUiStep(new ChangeCompanyDetailsStep(BillHistoryStep.this.getCurrentTask(), BillHistoryStep.this, companyDetails, BillHistoryStep.this.bill.getPatient()));
        }
        catch (IOException ie)
        {
          GaldaFen.showException(ie);
        }
      }
    }
  }

  /**
   * Opens the insurance medical details step; the constructor adds it only for insurance medical
   * options.
   */
  private class ChangeInsuranceMedicalInfoAction
    extends AbstractAction
  {
    public ChangeInsuranceMedicalInfoAction()
    {
      super("<html><body align=\"center\">View / Change<br><b><u>I</u>nsurance Medical</b></body></html>");
      putValue(Action.MNEMONIC_KEY, Integer.valueOf(73));
    }

    public void actionPerformed(ActionEvent e)
    {
      if (BillHistoryStep.this.bill.getMedicalAidOption().isInsuranceMedical())
      {
        try
        {
          // The cast relies on the option check above, which ties these details to an
          // InsuranceMedical.
          InsuranceMedical im = (InsuranceMedical) BillHistoryStep.this.bill.getAdditionalDetails();

          GaldaFen.getMainFrame().setUiStep(new ChangeInsuranceMedicalStep(BillHistoryStep.this.getCurrentTask(), BillHistoryStep.this, im));
        }
        catch (IOException ie)
        {
          GaldaFen.showException(ie);
        }
      }
    }
  }

  /**
   * Runs one claim reversal inside a WaitDialog and leaves the outcome in success and
   * responseDetails for the calling loop to read.
   */
  private class ReversalWorker
    extends WaitDialog.Worker
  {
    private JPanel component;
    /**
     * Read by the outer class after doWork returns; false means the reversal threw and the caller
     * should offer retry, batch or abort.
     */
    private boolean success = false;
    private MedicalAidClaim claim;
    private ReversalResponseDetails responseDetails;
    private boolean forceReversal;
    private Connection connection;

    public ReversalWorker(Connection connection, MedicalAidClaim claim, boolean forceReversal)
    {
      this.connection = connection;
      this.claim = claim;
      this.forceReversal = forceReversal;
    }

    public String getDescription()
    {
      return "Reversing Claim";
    }

    /**
     * Builds the three-logo progress panel once and returns the same panel on later calls.
     */
    public JComponent getComponent()
    {
      if (component == null)
      {
        component = new JPanel();
        component.setLayout(new FlowLayout(FlowLayout.CENTER));
        this.component.add(new LogoLabel("pc.gif"));
        this.component.add(new LogoLabel("uploadarrow.gif"));
        this.component.add(new LogoLabel("world.gif"));
      }
      return this.component;
    }

    public void run()
    {
      // Reset at the start so a worker that is run again reports only its latest attempt.
      success = false;
      // With no claim, success stays false, so the caller treats it as a failure.
      if (claim == null)
      {
        return;
      }
      try
      {
        // responseDetails stays null if reverse returns null or throws, and callers use null to
        // mean no response to show or confirm.
        responseDetails = claim.reverse(connection, true, true, forceReversal);
        success = true;
      }
      catch (ValidationException e)
      {
        // A validation error is shown to the user but still counts as success, which ends the
        // caller's retry loop instead of offering batch or abort.
        GaldaFen.showValidationError(e.getMessage());
        success = true;
      }
      catch (Exception e)
      {
        LogUtils.logException(e);
      }
    }

    /**
     * The wait dialog cannot be cancelled while a reversal is in flight.
     */
    public boolean isInteruptable()
    {
      return false;
    }

    public ReversalResponseDetails getResponseDetails()
    {
      return responseDetails;
    }
  }

  /**
   * Reverses the whole bill with user-supplied notes. It first reverses any current medical aid
   * claim electronically, through a batch reversal record or locally, all on one transaction.
   */
  private final class ReverseBillAction
    extends AbstractAction
  {
    private volatile MedicalAidClaim claim;
    private volatile ReversalResponseDetails responseDetails;

    public ReverseBillAction()
    {
      putValue(Action.NAME, "<html><div align=\"center\"><b><u>R</u>everse</b> Bill</div></html>");
      putValue(Action.MNEMONIC_KEY, Integer.valueOf(82));
    }

    public void actionPerformed(ActionEvent e)
    {
      try
      {
        // Allocated transactions block reversal; the user must de-allocate first.
        if (BillHistoryStep.this.bill.hasAllocations())
        {
          GaldaFen.showValidationError("This Bill has one or more Transactions allocated.\nPlease de-allocate these Transactions before reversing the Bill.");
          refresh();
          return;
        }

        Transaction invoice = BillHistoryStep.this.bill.getBillTransaction();
        ReversalNotesDialog reversalNotesDialog = new ReversalNotesDialog(null, invoice);
        reversalNotesDialog.setVisible(true);
        // Cancelling the notes dialog leaves the bill untouched, before any connection is opened.
        if (!reversalNotesDialog.confirmed())
        {
          return;
        }

        Connection connection = CacheManager.createConnection();

        try
        {
          if (connection != null)
          {
            connection.setAutoCommit(false);

            claim = BillHistoryStep.this.bill.getCurrentMedicalAidClaim();

            if (claim != null)
            {
              // In batch mode reversalComplete starts true, so no electronic reversal is attempted
              // and a batch reversal record is written below instead.
              boolean electronicRev = Practice.getInstance().isInBatchMode();
              boolean reversalComplete = electronicRev;

              while (!reversalComplete)
              {
                // forceReversal is true here, unlike in resend.
                ReversalWorker worker = new ReversalWorker(connection, claim, true);
                new WaitDialog(worker).doWork();
                responseDetails = worker.getResponseDetails();
                if (!worker.success)
                {
                  ReversalFailedDialog reversalFailedDialog = new ReversalFailedDialog(GaldaFen.getMainFrame());
                  reversalFailedDialog.setVisible(true);
                  if (reversalFailedDialog.abort())
                  {
                    return;
                  }
                  else
                  {
                    if (reversalFailedDialog.placeInBatch())
                    {
                      // Choosing batch marks the reversal as electronic, so a Reversal row is
                      // written below even outside batch mode.
                      reversalComplete = true;
                      electronicRev = true;
                    }
                  }
                }
                else
                  reversalComplete = true;
              }

              if (responseDetails != null)
              {
                ReversalDetailsDialog dialog = new ReversalDetailsDialog(responseDetails);
                dialog.setVisible(true);
              }

              // A Reversal row is written only for a claim whose status is above zero.
              if (electronicRev && claim.getStatus() > 0)
              {
                Reversal r = new Reversal(claim.getNumber(), 0);
                r.write(connection);
              }

              // Without a response from the electronic reversal, the claim is reversed locally on
              // the same connection.
              if (responseDetails == null)
              {
                try
                {
                  claim.reverse(connection, false, false);
                }
                catch (ValidationException e1)
                {
                  GaldaFen.showValidationError(e1.getLocalizedMessage());
                }
              }
            }
            // The bill reversal joins the same transaction as the claim work, so either both
            // persist at commit or neither does after rollback.
            BillHistoryStep.this.bill.reverse(connection, reversalNotesDialog.getNotes(), User.getCurrentUser().getId());

            connection.commit();

            // All altering actions are disabled straight away, and refresh then re-evaluates them
            // from the reloaded bill.
            reverseAction.setEnabled(false);
            if (resendAction != null)
              resendAction.setEnabled(false);
            if (authoriseAction != null)
              authoriseAction.setEnabled(false);
            refresh();
            ui.refresh(true);
          }
        }
        catch (ValidationException ve)
        {
          try
          {
            connection.rollback();
          }
          catch (SQLException sqlEx)
          {
            LogUtils.logException(sqlEx);
          }
          GaldaFen.showValidationError(ve.getMessage());
          try
          {
            // After a rolled-back validation failure the bill is reloaded so the screen shows the
            // stored state.
            BillHistoryStep.this.bill.reload();
          }
          catch (IOException e1)
          {
            LogUtils.logException(e1);
          }
          refresh();
        }
        catch (Exception ie)
        {
          if (connection != null)
            try
            {
              connection.rollback();
            }
            catch (SQLException sqlEx)
            {
              LogUtils.logException(sqlEx);
            }
          GaldaFen.showException(ie);
        }
        finally
        {
          if (connection != null)
          {
            try
            {
              connection.close();
              connection = null;
            }
            catch (SQLException e1)
            {
              LogUtils.logException(e1);
            }
          }
        }
      }
      catch (CacheException ce)
      {
        GaldaFen.showException(ce);
      }
      catch (SQLException sqlEx)
      {
        GaldaFen.showException(sqlEx);
      }
    }
  }

  /**
   * Recalculates the bill before constructing the step, so the constructor's checks see current
   * totals.
   */
  public static final BillHistoryStep createBillHistoryStep(Bill bill, Task parentTask, UIStep previousStep, boolean hideButtons)
    throws CacheException
  {
    bill.recalculate();
    return new BillHistoryStep(bill, null, parentTask, previousStep, hideButtons);
  }

  /**
   * Same as the overload above, but the panel opens with the given bill item selected.
   */
  public static final BillHistoryStep createBillHistoryStep(Bill bill, BillItem billItem, Task parentTask, UIStep previousStep, boolean hideButtons)
    throws CacheException
  {
    bill.recalculate();
    return new BillHistoryStep(bill, billItem, parentTask, previousStep, hideButtons);
  }

  /**
   * Chooses which actions appear from the bill and the practice at construction time.
   * updateActions later only enables or disables them.
   */
  private BillHistoryStep(Bill bill, BillItem billItem, Task parentTask, UIStep previousStep, boolean hideButtons)
    throws CacheException
  {
    super("Bill History", parentTask, previousStep);
    this.bill = bill;
    this.billItem = billItem;

    // Hiding buttons omits both reverse and resend, leaving their fields null.
    if (!hideButtons)
    {
      ActionGroup group = new ActionGroup();
      group.addAction(this.reverseAction = new ReverseBillAction());
      if (bill.canResend())
        group.addAction(this.resendAction = new ResendBillAction());
      addActionGroup(group);
    }
    Option medicalAidOption = bill.getMedicalAidOption();
    if (medicalAidOption != null && medicalAidOption.isCompany())
    {
      ActionGroup group = new ActionGroup();
      group.addAction(new ChangeCompanyInfoAction());
      addActionGroup(group);
    }
    if (medicalAidOption != null && medicalAidOption.isInsuranceMedical())
    {
      ActionGroup group = new ActionGroup();
      group.addAction(new ChangeInsuranceMedicalInfoAction());
      addActionGroup(group);
    }
    ActionGroup group = new ActionGroup();

    group.addAction(this.reprintInvoice = new ReprintInvoiceAction());

    if ((bill.getAcuteScriptItem() != null) || (bill.getChronicScriptItem() != null))
    {
      group.addAction(new ReprintLabelsAction());
    }
    if (bill.getCurrentMedicalAidClaim() != null)
    {
      group.addAction(new PrintClaimResponsesAction());
    }
    addActionGroup(group);

    // Authorise is offered only for bills with a doctor, and only while the practice allows claim
    // submission.
    if ((bill.getDoctor() != null) && (!Practice.getInstance().isClaimSubmissionDisabled()))
    {
      ActionGroup group1 = new ActionGroup();
      group1.addAction(authoriseAction = new AuthoriseAction());
      addActionGroup(group1);
    }
    addTool(new ToggleTransactionAction());
    // Runs after every action field is assigned, so the first enable states match the loaded bill.
    updateActions();

    updatePluginActions("bill", bill);
  }

  /**
   * Reloads and recalculates the bill, re-evaluates actions and plugin actions, then hands the
   * bill to the panel. It assumes getUI has created the panel.
   */
  private void refresh()
  {
    try
    {
      bill.reload();
      bill.recalculate();
      updateActions();
      updatePluginActions("bill", bill);
      this.ui.setBill(bill);
      this.ui.activate();
    }
    catch (CacheException ce)
    {
      GaldaFen.showException(ce);
    }
    catch (IOException ie)
    {
      GaldaFen.showException(ie);
    }
  }


  /**
   * Sets enable states from the bill. A negative status disables reverse, resend and authorise.
   * For example, a status of -1 leaves all three off.
   */
  public void updateActions()
  {
    boolean m = true;

    if (bill.getStatus() < 0)
    {
      m = false;
    }

    try
    {

      if (bill.getStatus() < 0)
      {
        m = false;
      }

      if (this.reverseAction != null)
      {
        this.reverseAction.setEnabled(m);
      }

      if (this.resendAction != null)
      {
        // Resend needs a non-negative status and both canSubmit and canResend to hold.
        this.resendAction.setEnabled(m && bill.canSubmit() && bill.canResend());
      }

      // Any bill transaction with the interest subtype disables invoice reprint. Nothing here
      // enables it again.
      for (Transaction t : bill.getTransactions())
      {
        if (t.getType() == Transaction.TYPE_BILL)
        {
          if (t.getSubType() == Transaction.BILL_INTEREST)
          {
            this.reprintInvoice.setEnabled(false);

          }
        }
      }

      if (this.authoriseAction != null)
      {
        if ((bill.getStatus() != Bill.STATUS_REVERSED) && (bill.getDoctor() != null))
        {
          this.authoriseAction.setEnabled(m);
        }
        else
        {
          this.authoriseAction.setEnabled(false);
        }
        // A bill with an admin fee item and fewer than two items in total cannot be authorised.
        // For example, a bill holding only the admin fee gives size 1, which is less than 2, so
        // the action is disabled.
        if ((bill.getAdminFeeBillItem() != null) && (bill.getAllBillItems().size() < 2))
        {
          this.authoriseAction.setEnabled(false);
        }

      }
    }
    catch (CacheException ce)
    {
      GaldaFen.showException(ce);
    }
  }

  /**
   * Convenience factory that shows all buttons.
   */
  public static BillHistoryStep createBillHistoryStep(Bill bill, Task parentTask, UIStep previousStep)
    throws CacheException
  {
    return createBillHistoryStep(bill, parentTask, previousStep, false);
  }

  /**
   * The shortcuts are built on the first call, with each account shortcut bound to the bill's
   * account at that moment. Every call returns a new array so callers cannot replace entries in
   * the cached one.
   */
  public UIShortcut[] getShortcuts()
  {
    if (shortcuts == null)
      shortcuts = new UIShortcut[] { newAccountShortcut(new AccountDetailsShortcut(this)), newAccountShortcut(new NewPatientShortcut(this)),
          newAccountShortcut(new AccountLabelShortcut(this)), newAccountShortcut(new AccountPaymentShortcut(this)),
          newAccountShortcut(new AccountCreditNoteShortcut(this)), newAccountShortcut(new DebitNoteShortcut(this)),
          newAccountShortcut(new AccountStatementShortcut(this)), new SchemeInfoShortcut(bill.getMedicalAidOption()) };
    UIShortcut[] copiedShortcuts = new UIShortcut[shortcuts.length];
    System.arraycopy(shortcuts, 0, copiedShortcuts, 0, shortcuts.length);
    return copiedShortcuts;
  }

  /**
   * Binds an account shortcut to the bill's account and returns the same instance, which lets the
   * array initialiser above chain the calls.
   */
  private AccountUIShortcut newAccountShortcut(AccountUIShortcut shortcut)
  {
    shortcut.setAccount(bill.getAccount());
    return shortcut;
  }

  public boolean accept()
    throws ValidationException, IOException
  {
    return false;
  }

  /**
   * Creates the panel for the bill on first use; refresh, activate and getQuickKeys depend on this
   * having run.
   */
  public JComponent getUI()
  {
    if (this.ui == null)
    {
      this.ui = new ViewBillHistoryPanel(this.bill);
      if (this.billItem != null)
        this.ui.setSelectedBillItem(this.billItem);
    }

    return this.ui;
  }

  /**
   * Re-syncs the step each time it is shown, such as when returning from a child step. A failed
   * reload is only logged, and the method carries on with the bill as it is in memory.
   */
  public void activate()
  {
    try
    {
      this.bill.reload();
    }
    catch (IOException ie)
    {
      LogUtils.logException(ie);
    }
    this.bill.recalculate();

    this.ui.setBill(this.bill);

    updateActions();
    updatePluginActions("bill", this.bill);

    this.ui.activate();
    this.ui.refresh(true);
  }

  /**
   * Delegates to the panel, so getUI must have run first.
   */
  public Action[] getQuickKeys()
  {
    return this.ui.getQuickKeys();
  }


}
