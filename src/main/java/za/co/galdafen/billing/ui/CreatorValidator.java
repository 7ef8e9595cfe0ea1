/*
 * Checks before a bill is created that the patient's account and medical aid details are usable,
 * and sends the user to a step that edits them when something is missing. validate delegates to
 * validatePatient. That method takes the effective medical aid option (the one given to the
 * constructor, or else the patient's own), checks personal details when that option is membership
 * based, then tests the account, membership, main member, option, membership number and main
 * member gender in turn. Each failed test asks whether to fix it now: Yes swaps in an editing
 * step, No sets complete and reactivates the current step, and both return false.
 */
package za.co.galdafen.billing.ui;

import java.util.Date;

import javax.swing.JOptionPane;

import za.co.galdafen.billing.Venue;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.patient.ui.ChangeMedicalAidDetailsStep;
import za.co.galdafen.patient.ui.ChangePersonalDetailsStep;
import za.co.galdafen.patient.ui.NewAccountDetailsStep;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.Utils;

public abstract class CreatorValidator
{
    protected Patient patient;
    protected Option medicalAidOption;
    protected Doctor doctor;
    protected Date dateOfService;
    /**
     * Set true when the user declines a fix or when the account status check is reached; stays
     * false when the user is sent to an editing step.
     */
    protected boolean complete = false;
    protected Venue venue;
    
    
    
    protected CreatorValidator(Patient patient, Doctor doctor, Date dateOfService, Option medicalAidOption, Venue venue)
    {
        this.patient = patient;
        this.doctor = doctor;
        this.dateOfService = dateOfService;
        this.medicalAidOption = medicalAidOption;
        this.venue = venue;
    }
    
    
    
    public boolean validate()
    {
        if(!validatePatient()) return false;
        
        
        return true;
    }
    
    


    private boolean validatePatient()
    {
        if(patient == null) return false;
        
        MedicalAidMembership original_medicalAid = patient.getMedicalAidMembership();
        
        Option original_medicalAidOption = original_medicalAid == null ? null : original_medicalAid.getOption();
        
        // A null option from the constructor means the patient's own option is used.
        Option current_medicalAidOption = medicalAidOption == null ? original_medicalAidOption : medicalAidOption;
        
        boolean medicalAidOptionHasNotChanged = Utils.equals(current_medicalAidOption, original_medicalAidOption);
        
        UIStep step = GaldaFen.getInstance().getCurrentStep();
        
        Task task = step.getCurrentTask();
        
        // A null option counts as membership based, so a patient without medical aid still goes
        // through the personal details and membership checks.
        boolean hasMembershipBasedOption = current_medicalAidOption == null || current_medicalAidOption.isMembershipBased();
        
        // Membership checks run only when the option is unchanged and membership based. For
        // example, if the constructor is given an option Y that differs from the patient's X,
        // medicalAidOptionHasNotChanged is false and every medical aid prompt below is skipped.
        boolean useUnchangedMedicalAid = medicalAidOptionHasNotChanged && hasMembershipBasedOption;
        
        
        if(hasMembershipBasedOption)
        {
            if(!PatientValidator.validatePersonalDetails(patient)) return false;
        }
        
        
        // Runs whatever the option, and the status lookup at the end depends on the account being
        // present.
        if(patient.getAccount() == null)
        {
            int ans = GaldaFen.showConfirmation("This Patient has no Account Details.\nDo you want to change the Account Details now?", "No Account Details found");
            
            if(ans == JOptionPane.YES_OPTION)
            {
                GaldaFen.getInstance().setUiStep(new NewAccountDetailsStep(task, null, step, patient));
            }
            else
            {
                complete = true;
                
                step.preValidate();
                
                step.activate();
            }
            
            return false;
        }
        
        
        // Must come before the main member, option and number checks, which call methods on
        // original_medicalAid.
        if(useUnchangedMedicalAid && original_medicalAid == null)
        {
            int ans = GaldaFen.showConfirmation("This Patient does not have Medical Aid Details.\nDo you want to change the Medical Aid Details now?", "No Medical Aid Details");
            
            if(ans == JOptionPane.YES_OPTION)
            {
                GaldaFen.getInstance().setUiStep(new ChangeMedicalAidDetailsStep(task, step, patient));
            }
            else
            {
                complete = true;
                step.preValidate();
                step.activate();
            }
            
            return false;
        }
        
        
        
        if(useUnchangedMedicalAid && original_medicalAid.getMainMember() == null)
        {
            int ans = GaldaFen.showConfirmation("This Patient's Medical Aid  details do not specifiy a Main Member.\nDo you want to change the Medical Aid Details now?", "No Main Member");
            
            if(ans == JOptionPane.YES_OPTION)
            {
                GaldaFen.getInstance().setUiStep(new ChangeMedicalAidDetailsStep(task, step, patient));
            }
            else
            {
                complete = true;
                step.preValidate();
                step.activate();
            }
            return false;
        }
        
        
        
        
        // Reached when the membership exists but carries no option, since a passed-in option would
        // have made the options differ.
        if(useUnchangedMedicalAid && current_medicalAidOption == null)
        {
            int ans = GaldaFen.showConfirmation("This Patient's Medical Aid  details are invalid or incomplete.\nDo you want to change the Medical Aid Details now?", "Invalid Medical Aid Option");
            
            if(ans == JOptionPane.YES_OPTION)
            {
                GaldaFen.getInstance().setUiStep(new ChangeMedicalAidDetailsStep(task, step, patient));
            }
            else
            {
                complete = true;
                step.preValidate();
                step.activate();
            }
            
            return false;
        }
        
        
        
        // The option is non-null here because the previous check returned on null.
        if(useUnchangedMedicalAid && current_medicalAidOption.requiresMembershipNo() && (original_medicalAid.getNumber() == null || original_medicalAid.getNumber().trim().length() < 1))
        {
            int ans = GaldaFen.showConfirmation("This Patient's Medical Aid  details do not specifiy a membership no.\nDo you want to change the Medical Aid Details now?", "No Membership No");
            
            if(ans == JOptionPane.YES_OPTION)
            {
                GaldaFen.getInstance().setUiStep(new ChangeMedicalAidDetailsStep(task, step, patient));
            }
            else
            {
                complete = true;
                step.preValidate();
                step.activate();
            }
            
            return false;
        }
        
        
        
        // A gender of (char)0 counts as unspecified, and Yes opens the main member's personal
        // details rather than the medical aid details.
        if(useUnchangedMedicalAid && original_medicalAid.getMainMember() != null && original_medicalAid.getMainMember().getGender() == (char)0)
        {
            int ans = GaldaFen.showConfirmation("This Gender of the Main Member has not been specified.\nDo you want to Change the Main Member's Details?", "Invalid Main Member Details");
            
            if(ans == JOptionPane.YES_OPTION)
            {
                GaldaFen.getInstance().setUiStep(new ChangePersonalDetailsStep(task, step, original_medicalAid.getMainMember()));
            }
            else
            {
                complete = true;
                step.preValidate();
                step.activate();
            }
            return false;
            
        }
        
        
        
        
        
        
        String confirmMsg = null;
        int status = patient.getAccount().getStatus();
        
        // Set before the status prompt, so complete stays true even when the user answers No.
        complete = true;
        
        // Status 0 proceeds with no prompt; statuses 1, 2 and 3 each pick their own confirmation
        // text, and any other value gets a generic one.
        switch (status)
        {
            case 0:
                return true;
            case 1:
                confirmMsg = Strings.getString("ChooseBillingPatientStep.BadDebtConfirmation");
                break;
            case 2:
                confirmMsg = Strings.getString("ChooseBillingPatientStep.HandedOverConfirmation");
                break;
            case 3:
                confirmMsg = Strings.getString("ChooseBillingPatientStep.SuspendedConfirmation");
                break;
            default:
                confirmMsg = Strings.getString("ChooseBillingPatientStep.UnknownStatusConfirmation");
        }
        
        int answer = GaldaFen.showConfirmation(confirmMsg, "Billing Confirmation");
        
        
        // Billing proceeds only on Yes.
        return answer == JOptionPane.YES_OPTION;
    }
    
    
    
    
    public boolean isComplete()
    {
        return complete;
    }
}
