package za.co.galdafen.billing.ui;

import java.io.IOException;
import java.util.Date;

import javax.swing.JComponent;

import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * 
 * This is a workflow step which needs to be in the workflow to ensure that the
 * user can return to this screen. It will gather the required information,
 * immediately validate, and ensure that the user returns to the previous step.
 */
public class ScriptOnlyCreateStep extends AbstractUIStep {

   private Patient patient;
   private Doctor doctor;
   private Date dateOfService;
   private ScriptCreator creator;
   /**
    * Set once the creator reports complete, and never cleared.
    */
   private boolean complete = false;

   /**
    * Constructor
    * 
    * @param name
    *           The name of the UIStep
    * @param task
    *           The Task this step is managed by
    * 
    */
   public ScriptOnlyCreateStep(String name, Task task, UIStep previousStep, Patient patient, Doctor doctor,
         Date dateOfService) {

      super(name, task, previousStep);

      this.patient = patient;
      this.doctor = doctor;
      this.dateOfService = dateOfService;
   }

   /* (non-Javadoc)
    * @see za.co.galdafen.oaf.UIStep#accept()
    */
   public boolean accept() throws ValidationException, IOException {
      return true;
   }

   /*
    * (non-Javadoc)
    * @see za.co.galdafen.ui.AbstractUIStep#getUI()
    */
   public JComponent getUI() {
      // This step has no screen of its own and reuses the previous step's UI.
      return previousStep.getUI();
   }

   /*
    * (non-Javadoc)
    * @see za.co.galdafen.oaf.UIStep#preValidate()
    */
   @Override
   public boolean preValidate() {
      // The creator is built once and completeness is checked again until it reports true.
      if (!complete) {
         if (creator == null) {
            creator = new ScriptCreator(patient, doctor, dateOfService, null, null);
         }

         complete = creator.isComplete();
      }
      return complete;
   }

   /*
    * (non-Javadoc)
    * @see za.co.galdafen.oaf.UIStep#activate()
    */
   public void activate() {

      // With no creator yet, or once complete, control goes straight back to the previous step.
      if (creator == null || complete) {
         GaldaFen.getInstance().setUiStep(previousStep);
      } else {
         creator.createScript();
      }
   }

   /*
    * (non-Javadoc)
    * @see za.co.galdafen.oaf.UIStep#deactivate()
    */
   public void deactivate() {
   }

   /*
    * (non-Javadoc)
    * @see za.co.galdafen.ui.AbstractUIStep#refreshUI()
    */
   protected void refreshUI() {
   }
}
