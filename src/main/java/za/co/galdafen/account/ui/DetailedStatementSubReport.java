/*
 * Provides one bill's patient, medical aid, doctor, insurance and diagnosis fields as a single-row
 * Jasper data source. The constructor caches the bill's option and patient and copies insurance
 * and company employee details up front; other fields are read from the bill each time they are
 * asked for. The row ends when the auth field is read, after which next returns false. Fields with
 * nothing to show return null.
 */
package za.co.galdafen.account.ui;

import java.io.IOException;
import java.util.Date;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.billing.AdditionalBillDetails;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.CompanyBillDetails;
import za.co.galdafen.billing.InsuranceMedical;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.utils.logging.LogUtils;

public class DetailedStatementSubReport implements JRDataSource {
    private Bill    bill;
    private Option  option;
    private Patient patient;

    /**
     * Filled by getInsuranceMedical and getCompany in the constructor; they stay null or false
     * when the option is not of that type or no details exist.
     */
    private String        insuranceIdNo        = null;
    private Date          insuranceDateOfBirth = null;
    private String        insuranceBroker      = null;
    private String        insurancePolicyId    = null;
    private String        companyEmployeeNumber = null;
    private boolean       insuranceMed         = false;

    /**
     * Set once auth is read and never reset, so the row ends only when auth is requested.
     */
    boolean complete = false;

    public DetailedStatementSubReport(Bill bill) {
        this.bill = bill;
        // A null bill leaves option and patient null, so the insurance and company lookups are
        // skipped.
        option = bill == null ? null : bill.getMedicalAidOption();
        patient = bill == null ? null : bill.getPatient();
        complete = false;
        getInsuranceMedical();
        getCompany();
    }

    public boolean next() throws JRException {
        return !complete;
    }

    public Object getFieldValue(JRField jrField) throws JRException {
        if (jrField.getName().equals("patName")) //$NON-NLS-1$
        {
            // Returns the patient name from the bill's additional details when it is non-null,
            // otherwise the patient's display name.
            if (getAdditionalDetails() != null) {
                return getAdditionalDetails();
            }
            return patient == null ? null : patient.getDisplayName();
        } else if (jrField.getName().equals("invoiceNo")) //$NON-NLS-1$
        {
            return bill.getBillNumber();
        } else if (jrField.getName().equals("patDOB")) //$NON-NLS-1$
        {
            try {
                // Show either the patient DOB or the DOB supplied with the bill
                if ((bill.getAdditionalDetails() != null) && (option != null) && (option.isInsuranceMedical())) {
                    return bill.getAdditionalDetails().getPatientDOB();
                }
            }
            catch (IOException e) {
                LogUtils.logException(e);
            }
            return patient == null ? null : patient.getDateOfBirth();
        } else if (jrField.getName().equals("gender")) //$NON-NLS-1$
        {
            // Concatenating with an empty string turns the gender value into text.
            return patient == null ? null : patient.getGender() + "";

        } else if (jrField.getName().equals("depNo")) //$NON-NLS-1$
        {
            // The dependant number comes from the bill's current medical aid claim when there is
            // one, otherwise from the patient's membership; a cache failure is logged and falls
            // back to the membership.
            try {
                if (bill.getCurrentMedicalAidClaim() != null)
                    return bill.getCurrentMedicalAidClaim().getDependantNumber();
            }
            catch (CacheException e) {
                LogUtils.logException(e);
            }
            if (patient != null && patient.getMedicalAidMembership() != null)
                return patient.getMedicalAidMembership().getDependantNumber(patient);
        } else if (jrField.getName().equals("medAidName")) //$NON-NLS-1$
        {
            if (option != null)
                return option.getFullDisplayName();
        } else if (jrField.getName().equals("medAidNo")) //$NON-NLS-1$
        {
            // Uses the same claim-first order as depNo.
            try {
                if (bill.getCurrentMedicalAidClaim() != null)
                    return bill.getCurrentMedicalAidClaim().getMedicalAidNumber();
            }
            catch (CacheException e) {
                LogUtils.logException(e);
            }
            if (patient != null && patient.getMedicalAidMembership() != null)
                return patient.getMedicalAidMembership().getNumber();
        } else if (jrField.getName().equals("trtDocName")) //$NON-NLS-1$
        {
            if (bill.getDoctor() != null)
                return bill.getDoctor().getName();
        } else if (jrField.getName().equals("refDocName")) //$NON-NLS-1$
        {
            if (bill.getReferringDoctor() != null)
                return bill.getReferringDoctor().getName();
        } else if (jrField.getName().equals("refDocPractice")) //$NON-NLS-1$
        {
            if (bill.getReferringDoctor() != null)
                return bill.getReferringDoctor().getPracticeNo();
        } else if (jrField.getName().equals("insuranceMedical")) //$NON-NLS-1$
        {
            return insuranceMed;

        } else if (jrField.getName().equals("insIdNo")) //$NON-NLS-1$
        {
            return insuranceIdNo;

        } else if (jrField.getName().equals("insDOB")) //$NON-NLS-1$
        {
            return insuranceDateOfBirth;

        } else if (jrField.getName().equals("insBroker")) //$NON-NLS-1$
        {
            return insuranceBroker;
        } else if (jrField.getName().equals("insPolicyId")) //$NON-NLS-1$
        {
            return insurancePolicyId;
        } else if (jrField.getName().equals("employeeNo")) //$NON-NLS-1$
        {
            return companyEmployeeNumber;
        } else if (jrField.getName().equals("diags")) //$NON-NLS-1$
        {
            return getDiags();
        } else if (jrField.getName().equals("comments")) //$NON-NLS-1$
        {
            return bill.getComments();
        } else if (jrField.getName().equals("auth")) //$NON-NLS-1$
        {
            // Reading auth marks the row complete, so the next call to next returns false.
            complete = true;
            return bill.getAuthorisationNumber();
        }
        return null;
    }

    /**
     * Joins the primary diagnosis code and up to three secondary codes with " / ", checking each
     * secondary on its own: primary P with secondaries at indexes 0 and 2 gives "P / S0 / S2". The
     * primary diagnosis must be present.
     */
    public String getDiags() {
        String diags = bill.getPrimaryDiagnosis().getFullCode();
        if (bill.getSecondaryDiagnosis(0) != null)
            diags += " / " + bill.getSecondaryDiagnosis(0).getFullCode();
        if (bill.getSecondaryDiagnosis(1) != null)
            diags += " / " + bill.getSecondaryDiagnosis(1).getFullCode();
        if (bill.getSecondaryDiagnosis(2) != null)
            diags += " / " + bill.getSecondaryDiagnosis(2).getFullCode();
        return diags;
    }

    /**
     * Copies the identification number, date of birth, broker and policy id only for insurance
     * medical options that have a stored record, and only then sets insuranceMed true; an
     * IOException is logged and leaves the fields unset.
     */
    public void getInsuranceMedical() {
        if (option != null && option.isInsuranceMedical()) {
            try {
                InsuranceMedical insuranceMedical = InsuranceMedical.getInsuranceMedical(bill);
                if (insuranceMedical != null) {
                    insuranceMed = true;
                    insuranceIdNo = insuranceMedical.getIdentifictionNo();
                    insuranceDateOfBirth = insuranceMedical.getDateOfBirth();
                    insuranceBroker = insuranceMedical.getBroker();
                    insurancePolicyId = insuranceMedical.getPolicyId();
                }
            }
            catch (IOException e) {
                LogUtils.logException(e);
            }
        }
    }

    /**
     * For company options, takes the employee number from the bill's additional details, cast to
     * CompanyBillDetails; a read failure is logged and leaves it null.
     */
    public void getCompany() {
        if (option != null && option.isCompany()) {
            try {
                CompanyBillDetails companyBillDetails = (CompanyBillDetails) bill.getAdditionalDetails();
                if (companyBillDetails != null) {
                    companyEmployeeNumber = companyBillDetails.getEmployeeNumber();
                }
            }
            catch (IOException e) {
                LogUtils.logException(e);
            }
        }
    }

    /**
     * Returns only the patient name from the additional details, or null when they are missing or
     * cannot be read.
     */
    public String getAdditionalDetails() {
        AdditionalBillDetails bd = null;
        try {
            bd = bill.getAdditionalDetails();
        }
        catch (IOException e) {
            LogUtils.logException(e);
        }
        return bd == null ? null : bd.getPatientName();
    }

}
