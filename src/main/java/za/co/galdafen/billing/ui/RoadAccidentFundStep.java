package za.co.galdafen.billing.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.LegalRepresentative;
import za.co.galdafen.billing.RoadAccidentFundBillDetails;
import za.co.galdafen.billing.RoadAccidentFundClaim;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Step that edits a road accident fund claim; without a bill it saves the claim itself, with a
 * bill it attaches the claim to the bill and hands over to the bill details step.
 */
public class RoadAccidentFundStep extends AbstractUIStep {

   private RoadAccidentFundPanel ui;

   private Patient patient;
   private Bill bill;
   private RoadAccidentFundClaim roadAccidentFundClaim;

   /**
    * Constructor
    * 
    * @param task
    *           The current task for this step
    * @param parent
    *           The parent step of this step
    * @param patient
    *           An instance of the patient this step relates to
    * @param bill
    *           The bill the claim is attached to, or null
    * @param roadAccidentFundClaim
    *           The road accident fund claim this step manages.
    */
   public RoadAccidentFundStep(Task task, UIStep parent, Patient patient, Bill bill,
         RoadAccidentFundClaim roadAccidentFundClaim) {
      super("Road Accident Fund", task, null, parent);

      this.patient = patient;
      this.bill = bill;
      this.roadAccidentFundClaim = roadAccidentFundClaim;

      // The first group holds accept and discard; the attorney action sits in a group of its own.
      ActionGroup group = new ActionGroup();
      group.addAction(new AcceptStepAction(this));
      group.addAction(new DiscardStepAction(this));
      addActionGroup(group);

      group = new ActionGroup();
      group.addAction(new AttorneyStepAction());
      addActionGroup(group);
   }

   private final class AttorneyStepAction extends AbstractAction {
      public AttorneyStepAction() {
         super(Strings.getString("AttorneyMaintenance"));
         putValue(MNEMONIC_KEY, KeyEvent.VK_T);
         putValue("infotext", "acceptInfoText");
         putValue("verifyInput", Boolean.TRUE);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         // The wait cursor is reset only after the dialog returns, so an exception from the dialog
         // leaves the wait cursor showing.
         GaldaFen.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

         // Edits the legal representative of the claim the panel edits, or a fresh one when it has
         // none.
         LegalRepresentative lr = ui.getRoadAccidentFundClaim().getLegalRepresentative();
         if (lr == null)
            lr = new LegalRepresentative();

         AttorneyDetailsDialog dialog = new AttorneyDetailsDialog(lr, true);
         dialog.setVisible(true);

         // Whatever the dialog returns is pushed into the panel; nothing is written to the
         // database here.
         ui.setLegalRepresentative(dialog.getLegalRepresentative());

         GaldaFen.getMainFrame().setCursor(Cursor.getDefaultCursor());
      }
   }

   @Override
   public JComponent getUI() {
      // The panel is built lazily on first request, so accept and activate assume getUI has
      // already been called.
      if (ui == null)
         ui = new RoadAccidentFundPanel(patient, roadAccidentFundClaim);

      return ui;
   }

   @Override
   public boolean accept() throws ValidationException {

      // A false commit from the panel keeps the user on this step.
      boolean pdu = ui.commitChanges();
      if (!pdu)
         return false;

      // Without a bill the claim is written at once in one transaction: legal representative
      // first, then the claim.
      if (bill == null) {

         Connection c = CacheManager.getConnection();

         try {
            // With no connection nothing is written, yet the step still returns to the parent and
            // reports success.
            if (c != null) {
               c.setAutoCommit(false);

               // With no claim passed in, the claim the panel built is the one saved.
               if (roadAccidentFundClaim == null)
                  roadAccidentFundClaim = ui.getRoadAccidentFundClaim();

               roadAccidentFundClaim.getLegalRepresentative().write(c);
               roadAccidentFundClaim.write(c);

               c.commit();
            }

         } catch (ValidationException ex) {
            // Validation failures roll back and show only the message; the user stays on this
            // step.
            if (c != null) {
               try {
                  c.rollback();
               } catch (SQLException sql) {
                  LogUtils.logException(sql);
               }
            }
            GaldaFen.showValidationError(ex.getMessage());
            return false;

         } catch (Exception ex) {
            if (c != null) {
               try {
                  c.rollback();
               } catch (SQLException ex2) {
                  LogUtils.logException(ex2);
               }
            }
            GaldaFen.showException(ex);
            return false;

         } finally {
            // The connection is closed on every path, including after a failed rollback.
            if (c != null) {
               try {
                  c.close();
                  c = null;
               } catch (SQLException ex) {
                  LogUtils.logException(ex);
               }
            }
         }

         // this step has just done all it can and this step is about to
         // terminate. Set the mainframe step to the parent immediately
         GaldaFen.getMainFrame().setUiStep(getParentStep());
      } else {
         // With a bill the claim is only attached as additional details, to be saved with the bill
         // by the next step.
         bill.setAdditionalDetails(new RoadAccidentFundBillDetails(bill, roadAccidentFundClaim));
         GaldaFen.getMainFrame().setUiStep(new NewBillDetailsStep(task, getParentStep(), bill));
      }

      return true;
   }

   /*
    * (non-Javadoc)
    * @see za.co.galdafen.oaf.UIStep#activate()
    */
   @Override
   public void activate() {
      ui.activate();
   }
}
