/*
 * Wizard step that hosts WorkmansCompPanel for one patient and claim. It offers accept, discard
 * and employer-maintenance actions. accept first commits the panel. With no bill, it writes the
 * employer and claim in one transaction and returns to the parent step. With a bill, it attaches
 * the claim to the bill, copies diagnoses from the claim's last bill and moves on to
 * NewBillDetailsStep. getUI must have run before accept or activate, because both use ui.
 */
package za.co.galdafen.billing.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Employer;
import za.co.galdafen.billing.WCABillDetails;
import za.co.galdafen.billing.WorkmansCompAClaim;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Step for capturing the Workmans Compensation claim and employer details of a patient. When a bill is given, the
 * claim is attached to the bill and the bill details step follows; otherwise the claim is saved.
 **/
public class WorkmansCompStep extends AbstractUIStep
{
   private WorkmansCompPanel ui;
   private Patient patient;
   private Bill bill;
   private WorkmansCompAClaim wcaClaim;

   public WorkmansCompStep(final Task t, final UIStep back, final Patient p, final Bill b, WorkmansCompAClaim wcaClaim)
   {
      super("Workmans Compensation", t, null, back);
      // The same claim object is handed to the panel, so its edits are visible here through
      // wcaClaim.
      if (wcaClaim == null)
      {
         wcaClaim = new WorkmansCompAClaim();
      }

      this.patient = p;
      this.bill = b;
      this.wcaClaim = wcaClaim;
      ActionGroup ag = new ActionGroup();
      ag.addAction(new AcceptStepAction(this));
      ag.addAction(new DiscardStepAction(this));

      addActionGroup(ag);
      ActionGroup ag1 = new ActionGroup();
      ag1.addAction(new EmployerStepAction());
      addActionGroup(ag1);
   }

   @Override
   public JComponent getUI()
   {
      if (ui == null)
      {
         ui = new WorkmansCompPanel(patient, wcaClaim);
      }
      return ui;
   }

   @Override
   public boolean accept() throws ValidationException
   {
      // Any failed check keeps the user on this step.
      if (!ui.commitChanges())
      {
         return false;
      }

      if (bill == null)
      {
         // Save the employer and claim details
         Connection conn = null;
         try
         {
            conn = CacheManager.createConnection();
            // With auto-commit off, the employer and claim writes commit together or are rolled
            // back together.
            conn.setAutoCommit(false);
            // The employer is written before the claim. If the claim has no employer, the
            // exception this raises is handled by the catch like a write failure.
            wcaClaim.getEmployer().write(conn);
            wcaClaim.write(conn);
            conn.commit();

         } catch (Exception e)
         {
            LogUtils.logException(e);
            if (conn != null)
            {
               try
               {
                  conn.rollback();
               } catch (SQLException e1)
               {
                  LogUtils.logException(e1);
               }
               try
               {
                  conn.close();
               } catch (SQLException e1)
               {
                  LogUtils.logException(e1);
               }

               // Clearing the reference stops the finally block from closing the connection a
               // second time.
               conn = null;
            }
            return false;
         } finally
         {
            if (conn != null)
            {
               try
               {
                  conn.close();
               } catch (SQLException e2)
               {
                  LogUtils.logException(e2);
               }
               conn = null;
            }
         }
         // Now display the parent
         GaldaFen.getMainFrame().setUiStep(getParentStep());

      } else
      {
         // With a bill, nothing is written here; the claim travels with the bill into the details
         // step.
         bill.setAdditionalDetails(new WCABillDetails(bill, wcaClaim));
         setBillDiagnosis();
         UIStep detailsStep = new NewBillDetailsStep(task, getParentStep(), bill);
         GaldaFen.getMainFrame().setUiStep(detailsStep);
      }
      return true;
   }

   /**
    * Copies the diagnoses of the last bill for this claim onto the current bill
    */
   private void setBillDiagnosis()
   {
      // The named statement is filled with the claim id to look up the most recent bill for this
      // claim.
      String sql = Strings.formatString("WCALink.getLastBillForWCAClaim", SQLUtils.valueToParam(wcaClaim.getClaimId()));
      try
      {
         Bill lastBill = Bill.getBill(SQLUtils.fieldToLong(CacheManager.executeScalar(sql)));
         if (lastBill != null)
         {
            bill.setPrimaryDiagnosis(lastBill.getPrimaryDiagnosis());
            // Secondary slots 0 to 2 are copied one by one, overwriting any diagnoses already on
            // the current bill.
            bill.setSecondaryDiagnosis(lastBill.getSecondaryDiagnosis(0), 0);
            bill.setSecondaryDiagnosis(lastBill.getSecondaryDiagnosis(1), 1);
            bill.setSecondaryDiagnosis(lastBill.getSecondaryDiagnosis(2), 2);
         }
      } catch (CacheException e)
      {
         // A cache failure is only logged; the bill keeps its own diagnoses and accept still moves
         // on.
         LogUtils.logException(e);
      }
   }

   @Override
   public void activate()
   {
      ui.activate();
   }

   private final class EmployerStepAction extends AbstractAction
   {
      public EmployerStepAction()
      {
         super("Employer Maintenance");
         putValue(MNEMONIC_KEY, KeyEvent.VK_E);
         putValue("infotext", "acceptInfoText");
         putValue("verifyInput", Boolean.TRUE);
      }

      public void actionPerformed(final ActionEvent event)
      {
         // The wait cursor stays on until the dialog's setVisible call returns, after which the
         // default cursor is restored.
         GaldaFen.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         //Display an employer maintenance dialog here.....
         Employer e = wcaClaim.getEmployer();
         if (e == null)
         {
            e = new Employer();
         }
         EmployerDetailsDialog eDetailsDialog = new EmployerDetailsDialog(e, true);
         eDetailsDialog.setVisible(true);

         // Whatever the dialog returns, including null, replaces the claim's employer, and the
         // panel refreshes.
         ui.setEmployer(eDetailsDialog.getEmployer());
         GaldaFen.getMainFrame().setCursor(Cursor.getDefaultCursor());
      }
   }
}
