/*
 * An editing step for practice options. getUI lazily creates a PracticeOptionsPanel, and accept
 * commits it without a separate validation dialog, saves Parameters and the practice, clears
 * caches and returns to the parent step. discardChanges resets the shared Practice instance.
 */
package za.co.galdafen.practice.ui;

import javax.swing.JComponent;

import za.co.galdafen.billing.ConsultationRule;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.oaf.ActionGroup;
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
public final class ChangePracticeOptionsStep extends AbstractUIStep
{
   /**
    * Created on the first getUI call. accept and activate dereference it, so getUI must be called
    * before them.
    */
   private PracticeOptionsPanel ui;

   /**
    * Create a new ChangePracticeOptionsStep
    *
    * @param name The name of the logical step
    * @param parent The parent step
    */
   public ChangePracticeOptionsStep(final String name, final UIStep parent)
   {
      super("Practice Options", name, null, parent);

      final ActionGroup actions = new ActionGroup();
      actions.addAction(new AcceptStepAction(this));
      actions.addAction(new DiscardStepAction(this));
      addActionGroup(actions);
   }

   @Override
   public JComponent getUI()
   {
      if (ui == null)
      {
         ui = new PracticeOptionsPanel();
      }

      return ui;
   }

   @Override
   public boolean accept() throws ValidationException
   {
      // There is no validateModel call here, so only a false from commitChanges stops the save.
      if (!ui.commitChanges()) return false;

      try
      {
         Parameters.save();
         ui.getPractice().write();
      }
      catch (Exception e)
      {
         // Any save failure is shown and the step stays open.
         GaldaFen.showException(e);
         return false;
      }

      // Cleared only after both saves succeed, so later reads pick up the new settings.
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
      Practice.getInstance().reset();
      return true;
   }
}
