/*
 * Checks a claim's account and bill, collecting an error for each one that is missing into a
 * single validation result.
 */
package za.co.galdafen.claims;

import com.jgoodies.validation.ValidationResult;

import za.co.galdafen.utils.validation.EntityValidationSupport;

public class ClaimValidator
{

	public static ValidationResult validateClaim(Claim unsentClaim)
	{
		// create a validation support object for the claim
		EntityValidationSupport validationSupport = new EntityValidationSupport(unsentClaim, "unsentClaim");

		if (unsentClaim.getAccount() == null)
			validationSupport.addError("Account", "The account for this claim is missing or invalid");

		if (unsentClaim.getBill() == null)
			validationSupport.addError("Bill", "The bill for this claim is missing or invalid");

		// Both checks always run, so a claim lacking both gets two errors.
		return validationSupport.getResult();
	}

}
