/*
 * Checks that a bill's script header names a doctor who has qualifications and includes a primary
 * diagnosis. Messages are collected per field into a jgoodies ValidationResult.
 */
package za.co.galdafen.billing;

import com.jgoodies.validation.ValidationResult;

import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationUtils;

public class ScriptHeaderValidation
{
	private Bill bill;

	public void setBill(Bill bill)
	{
		this.bill = bill;
	}

	public ValidationResult validate()
	{
		EntityValidationSupport support = new EntityValidationSupport(this, "scriptValidation");
		// With no bill set, the result has no errors.
		if (bill != null)
		{
			String name = bill.getDoctor() == null ? null : bill.getDoctor().getDisplayName();
			if (ValidationUtils.isBlank(name))
			{
				support.addError("doctor", "Please add a <b>Doctor</b> to this script");
			}
			else
			{
				if (bill.getDoctor().getQualifications() == null
						|| bill.getDoctor().getQualifications().trim().length() < 1)
					support.addError("doctor", "Please enter the doctors <b>qualifications</b> in Practice Maintenance");
			}
			if(bill.getPrimaryDiagnosis() == null)
			{
				support.addError("diagnosis", "Please enter a <b>Primary Diagnosis</b>");
			}
		}
		return support.getResult();
	}

}
