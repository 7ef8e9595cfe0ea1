/*
 * Feeds a JasperReports fill with one record of statement header fields taken from a single Bill.
 * The constructor caches the bill's option and patient, then loads insurance and company details
 * once into fields. getFieldValue answers each field by name, mostly by reading the bill or
 * patient on each call. next() returns true until the "auth" field has been read, and that read
 * ends the record.
 */
package za.co.galdafen.account.ui;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Logger;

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

/**
 * Report data source with the basic patient and bill details of a statement.
 */
public class StatementBasicDetails implements JRDataSource
{

	private Bill bill;
	private Option option;
	private Patient patient;
	private String insuranceIdNo = null;
	private Date insuranceDateOfBirth = null;
	private String insuranceBroker = null;
	private String insurancePolicyId = null;
	private String companyEmployeeNumber = null;
	/**
	 * Only getInsuranceMedical sets this to true, when the option is an insurance-medical one and
	 * a record is found.
	 */
	private boolean insuranceMed = false ;


	/**
	 * The only place that sets this to true is the "auth" field branch of getFieldValue.
	 */
	boolean complete = false;

	public StatementBasicDetails(Bill bill)
	{
		super();
		this.bill = bill;
		
		// A null bill leaves option and patient null, so both loaders below do nothing.
		this.option = (bill == null? null : bill.getMedicalAidOption());
		this.patient = (bill == null? null : bill.getPatient());
		this.complete = false;
		// Both loaders check option, so they must run after it is assigned.
		getInsuranceMedical() ;
		getCompany() ;
	}


	public boolean next() throws JRException
	{
		return !complete;
	}

	public Object getFieldValue(JRField jrField) throws JRException
	{

		if(jrField.getName().equals("patName"))
		{
			// A patient name from the bill's additional details takes precedence over the
			// patient's display name; the details are fetched twice when present.
			if(getAdditionalDetails() != null)
				return getAdditionalDetails();
			else
				return (patient == null? null:patient.getDisplayName());
		}
		else if(jrField.getName().equals("patDOB"))
		{
			return (patient == null? null :patient.getDateOfBirth());
		}
		else if(jrField.getName().equals("gender"))
		{
			// The gender value is turned into a String by concatenating it with "".
			return (patient == null? null :patient.getGender()+"");
		}
		else if(jrField.getName().equals("depNo"))
		{
			try {
				// A current claim on the bill is preferred over the patient's membership; if
				// neither exists the branch falls through to the final null.
				if (this.bill.getCurrentMedicalAidClaim() != null) {
					return this.bill.getCurrentMedicalAidClaim().getDependantNumber(); // Tightest correlation
				} else if (patient != null && patient.getMedicalAidMembership() != null) {
					return patient.getMedicalAidMembership().getDependantNumber(patient); // Best it can do
				}
			}
			catch (CacheException e) {
				// The CacheException is wrapped so that it surfaces as a JRException from the
				// fill.
				throw new JRException(e);
			}
		}
		else if(jrField.getName().equals("medAidName"))
		{
			if(option != null)
			{
				return option.getFullDisplayName();
			}
		}
		else if(jrField.getName().equals("medAidNo"))
		{
			try {
				if (this.bill.getCurrentMedicalAidClaim() != null) {
					return this.bill.getCurrentMedicalAidClaim().getMedicalAidNumber(); // Tightest correlation
				} else if (patient != null && patient.getMedicalAidMembership() != null) {
					return patient.getMedicalAidMembership().getNumber(); // Best it can do
				}
		} catch (CacheException e) {
			throw new JRException(e);
		}
		}
		else if(jrField.getName().equals("trtDocName"))
		{
			// With no doctor, the branch falls through to the final return null.
			if(bill.getDoctor() != null)
			return bill.getDoctor().getName();
		}
		else if(jrField.getName().equals("refDocName"))
		{
			if(bill.getReferringDoctor() != null)
			return bill.getReferringDoctor().getName();
		}
		else if(jrField.getName().equals("refDocPractice"))
		{
			if(bill.getReferringDoctor() != null)
			return bill.getReferringDoctor().getPracticeNo();
		}
		else if(jrField.getName().equals("insuranceMedical")){
			return insuranceMed ;
		}
		else if(jrField.getName().equals("insIdNo")){
			return insuranceIdNo ;
		}
		else if(jrField.getName().equals("insDOB")){
			return insuranceDateOfBirth ;
		}
		else if(jrField.getName().equals("insBroker")){
			return insuranceBroker ;
		}
		else if(jrField.getName().equals("insPolicyId")){
			return insurancePolicyId ;
		}
		else if(jrField.getName().equals("employeeNo")){
			return companyEmployeeNumber ;
		}
		else if(jrField.getName().equals("diags")){
			return getDiags();
		}
		else if(jrField.getName().equals("comments")){
			return bill.getComments();
		}
		else if(jrField.getName().equals("auth"))
		{
			// "auth" always yields null; reading it is what makes next() return false afterwards.
			this.complete = true;
			return null;
		}

		return null;
	}


	/**
	 * @return the primary diagnosis code followed by up to three secondary codes, separated by " / "
	 */
	public String getDiags()
	{
		// Each secondary slot is checked on its own. For example, primary "A", slot 0 "B", slot 1
		// null and slot 2 "C" give "A / B / C".
		String diags = this.bill.getPrimaryDiagnosis().getCode();

		if(this.bill.getSecondaryDiagnosis(0) != null)
		{
			diags += " / "+this.bill.getSecondaryDiagnosis(0).getCode();
		}

		if(this.bill.getSecondaryDiagnosis(1) != null)
		{
			diags += " / "+this.bill.getSecondaryDiagnosis(1).getCode();
		}

		if(this.bill.getSecondaryDiagnosis(2) != null)
		{
			diags += " / "+this.bill.getSecondaryDiagnosis(2).getCode();
		}

		return diags;
	}

	public void getInsuranceMedical()
	{
		if(option != null && option.isInsuranceMedical())
		{
			try {
				// On IOException the error is logged, and the insurance fields keep their null or
				// false defaults.
				InsuranceMedical insuranceMedical = InsuranceMedical.getInsuranceMedical(bill);

				if(insuranceMedical != null)
				{
				  		insuranceMed = true ;
				  		insuranceIdNo = insuranceMedical.getIdentifictionNo() ;
				  		insuranceDateOfBirth = insuranceMedical.getDateOfBirth() ;
				  		insuranceBroker = insuranceMedical.getBroker();
				  		insurancePolicyId = insuranceMedical.getPolicyId() ;
				}

			} catch (IOException e) {
				LogUtils.logException(e) ;
			}
		}
	}
	public void getCompany()
	{
		if(option != null && option.isCompany())
		{
			try {
				// The cast relies on the additional details of company options being
				// CompanyBillDetails; only IOException is caught here.
				CompanyBillDetails  companyBillDetails  =  (CompanyBillDetails)bill.getAdditionalDetails() ;
				if(companyBillDetails  != null )
				{
					companyEmployeeNumber = companyBillDetails.getEmployeeNumber();
				}

			} catch (IOException e) {
				LogUtils.logException(e) ;
			}
		}
	}

	public String getAdditionalDetails()
	{
		AdditionalBillDetails additionalBillDetails = null;

		try
		{
			additionalBillDetails = bill.getAdditionalDetails();
		} catch(IOException ioe)
		{
			// The failure is logged both through java.util.logging and LogUtils, and the method
			// then returns null.
			Logger.getLogger(getClass().getName()).severe(ioe.getLocalizedMessage());
			LogUtils.logException(ioe);
		}

		return (additionalBillDetails == null? null :additionalBillDetails.getPatientName());
	}
}
