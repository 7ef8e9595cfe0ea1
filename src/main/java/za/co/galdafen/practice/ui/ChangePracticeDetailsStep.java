/*
 * An editing step for practice details. getUI lazily creates the PracticeDetailsPanel, accept
 * validates, commits and saves it, and discardChanges resets the shared Practice instance. A tool
 * action flips whether the panel hides inactive doctors.
 */
package za.co.galdafen.practice.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import za.co.galdafen.billing.ConsultationRule;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.utils.validation.ValidationException;

// $codepro.audit.disable numericLiterals, magicNumber
public final class ChangePracticeDetailsStep extends AbstractUIStep
{
   /**
    * Created on the first getUI call. accept and activate use it without a null check, so getUI
    * must run before them.
    */
   private PracticeDetailsPanel ui;
   private ToggleActiveDoctorsAction toggle;
   /**
    * Starts false and is changed only by ToggleActiveDoctorsAction.
    */
   private boolean hideInactiveDoctors;

   /**
    * Create a new ChangePracticeDetailsStep
    *
    * @param name The name of the logical step
    * @param parent The parent step
    */
   public ChangePracticeDetailsStep(final String name, final UIStep parent)
   {
      super("Practice Information", name, null, parent);

      final ActionGroup actions = new ActionGroup();
      actions.addAction(new AcceptStepAction(this));
      actions.addAction(new DiscardStepAction(this));
      addActionGroup(actions);

      addTool(toggle = new ToggleActiveDoctorsAction());
   }

   @Override
   public JComponent getUI()
   {
      if (ui == null)
      {
         ui = new PracticeDetailsPanel();
      }

      return ui;
   }

   @Override
   public boolean accept() throws ValidationException
   {
      // Errors stop the step. Warnings are shown and then need a YES from the user before saving
      // goes ahead.
      ValidationResult result = ui.validateModel();
      if (result.hasErrors() || result.hasWarnings())
      {
         Application.showValidationMessages(result);

         if(result.hasErrors()) return false;

         if (Application.showConfirmation("Accept these warnings  ?", "Warnings") != JOptionPane.YES_OPTION) return false;

      }

      // A false from commitChanges keeps the step open without saving anything.
      if (!ui.commitChanges()) return false;

      // Parameters.save runs before the practice is written. Either failure is shown, and
      // returning false keeps the step open.
      try
      {
         Parameters.save();
         ui.getPractice().write();
      }
      catch (Exception e)
      {
         GaldaFen.showException(e);
         return false;
      }

      // Caches are cleared only after a successful save, so later lookups reload data that may
      // depend on the changed practice. After that, the main frame returns to the parent step.
      Patient.clearCache();
      Option.clearCache();
      ConsultationRule.clearCache();
      getMainFrame().setUiStep(getParentStep());

      return true;
   }

   @Override
   public void activate()
   {
      ui.activate();
   }

   @Override
   public boolean discardChanges()
   {
      // Reverts the shared Practice instance and always reports success.
      Practice.getInstance().reset();
      return true;
   }

   private final class ToggleActiveDoctorsAction extends AbstractAction
   {
      public ToggleActiveDoctorsAction()
      {
         putValue("toggle", true);
         putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_H, KeyEvent.CTRL_DOWN_MASK));

         putValue(Action.SMALL_ICON, Application.getInstance().getTinyIcon("showhide.png"));

         // Called once here so the selected state and tooltip match the initial false value before
         // any click.
         updateState();
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
         // Flips the flag and passes the new value to refresh in one expression, then brings the
         // action's selected state and tooltip into line with it.
         ui.refresh(hideInactiveDoctors = !hideInactiveDoctors);
         updateState();
      }

      private void updateState()
      {
         putValue(Action.SELECTED_KEY, hideInactiveDoctors);

         if (hideInactiveDoctors)
            putValue(Action.SHORT_DESCRIPTION, "<html><b>Hide</b> Inactive Doctors</html>");
         else
            putValue(Action.SHORT_DESCRIPTION, "<html><b>Show</b> all Doctors</html>");
      }
   }
}
