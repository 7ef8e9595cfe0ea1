/*
 * Runs the debit note step. getUI builds one DebitNotePanel for the bill, preValidate makes sure
 * the bill has a debit note item for the panel to fill, and accept saves the result. Saving first
 * validates the panel. It then writes the bill, marks it claimed, writes a bill transaction with
 * the selected sub type and allocates that transaction to the debit note item, all in one JDBC
 * transaction. After commit a journal slip may be printed, and the main frame returns to the
 * parent step.
 */
package za.co.galdafen.billing.ui;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JComponent;

import za.co.galdafen.account.ui.AccountUIStep;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.DebitNoteBillItem;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.journals.ui.PrintJournalSlip;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * The UI step for debit notes
 */

public class DebitNoteStep extends AccountUIStep
{
      private DebitNotePanel ui;
      private Bill bill;
      private boolean disableDebitNotesWithVat;

      public DebitNoteStep(Task parentTask, UIStep parent, Bill bill, boolean disableDebitNotesWithVat)
      {
            // The step's account comes from the bill, or is null when there is no bill; the action
            // group supplies the accept and discard actions.
            super("Record Debit Note", parentTask, null, parent, bill == null ? null : bill.getAccount());
            this.bill = bill;
            this.disableDebitNotesWithVat = disableDebitNotesWithVat;
            ActionGroup group = new ActionGroup();
            group.addAction(new AcceptStepAction(this));
            group.addAction(new DiscardStepAction(this));
            addActionGroup(group);
      }

      /**
       * Returns false without touching the database if any panel check fails, and returns true
       * only after commit and navigation. A ValidationException is rolled back and rethrown to the
       * caller. Any other failure is rolled back, shown to the user and reported as false, which
       * leaves the step open.
       */
      public boolean accept() throws ValidationException, IOException
      {
            if (!ui.commitChanges())
            {
                  return false;
            }

            Connection con = null;
            try
            {
                  con = CacheManager.createConnection();
                  // With auto-commit off, the bill write, status update, transaction write and
                  // allocation succeed or fail together.
                  con.setAutoCommit(false);

                  //write bill
                  bill.write(con);
                  bill.setStatus(Bill.STATUS_CLAIMED);
                  bill.updateStatus(con);

                  //write debit note transaction
                  Transaction tran = new Transaction(account);
                  tran.setType(Transaction.TYPE_BILL);
                  tran.setSubType(ui.getTranSubType());

                  // Amount, medical aid and patient portions are all taken from the bill's totals,
                  // not from the item.
                  tran.setAmount(bill.getTotalPrice());
                  tran.setMedicalAidAmount(bill.getTotalMedAidContribution());
                  tran.setPatientAmount(bill.getTotalPatientDue());

                  // sub type 1 is the debit note that includes VAT
                  if (ui.getTranSubType() == Transaction.BILL_DEBIT_NOTE)
                  {
                        // Only the VAT-inclusive sub type sets VAT; the no-VAT journal leaves the
                        // transaction's VAT unset.
                        tran.setVat(Utils.getVAT(bill.getTotalPrice(), 3));
                  }
                  tran.setNotes(ui.getNotes());
                  tran.write(con);

                  DebitNoteBillItem debitNoteItem = bill.getDebitNoteItem();
                  // The allocation uses the item's own amounts. Its VAT argument follows the same
                  // sub type rule, passing null for the no-VAT journal.
                  tran.allocateToBillItem(con,
                        debitNoteItem,
                        debitNoteItem.getAmount(),
                        ui.getTranSubType() == Transaction.BILL_DEBIT_NOTE ? Practice.getInstance().getVat(debitNoteItem.getAmount()) : null,
                        debitNoteItem.getMedicalAidContribution(),
                        debitNoteItem.getPatientDue(),
                        Allocation.AllocationRefType.TYPE_BILL);

                  // Printing happens after commit; a print failure is shown but does not undo or
                  // fail the committed debit note.
                  con.commit();

                  // print a journal slip if required
                  if (Practice.getInstance().isPrintJournalSlips())
                  {
                        try
                        {
                              PrintJournalSlip.printLabels(account, tran, bill);
                        }
                        catch (Exception printEx)
                        {
                              GaldaFen.showException(printEx);
                        }
                  }
            }
            catch (ValidationException e)
            {
                  if (con != null)
                  {
                        try
                        {
                              con.rollback();
                        }
                        catch (SQLException ex)
                        {
                              LogUtils.logException(ex);
                        }
                  }
                  throw e;
            }
            catch (Exception e)
            {
                  if (con != null)
                  {
                        try
                        {
                              con.rollback();
                        }
                        catch (SQLException ex)
                        {
                              LogUtils.logException(ex);
                        }
                  }
                  GaldaFen.showException(e);
                  return false;
            }
            finally
            {
                  // Runs on every path: restores auto-commit and closes the connection. After a
                  // successful commit, the rollback has no pending work to undo.
                  if (con != null)
                  {
                        try
                        {
                              con.rollback();
                              con.clearWarnings();
                              con.setAutoCommit(true);
                        }
                        catch (SQLException e)
                        {
                              LogUtils.logException(e);
                        }
                        try
                        {
                              con.close();
                        }
                        catch (SQLException e)
                        {
                              LogUtils.logException(e);
                        }
                        con = null;
                  }
            }

            // Only the success path reaches this point, since the failure paths return or throw
            // first.
            getMainFrame().setUiStep(getParentStep());
            return true;
      }

      public JComponent getUI()
      {
            if (ui == null)
            {
                  ui = new DebitNotePanel(bill, disableDebitNotesWithVat);
            }
            return ui;
      }

      /**
       * Creates a debit note item with a default description when the bill has none, so the
       * panel's validators have an item to write into. Always returns true.
       */
      public boolean preValidate()
      {
            //make sure we have a debit note item
            if (bill != null && bill.getDebitNoteItem() == null)
            {
                  DebitNoteBillItem debit = new DebitNoteBillItem(bill);
                  debit.setDescription("Debit Note");
                  bill.setDebitNoteItem(debit);
            }

            return true;
      }

      protected void refreshUI()
      {}

      public void activate()
      {
            // Expects getUI to have built the panel already.
            ui.activate();
      }
}
