package za.co.galdafen.medicalaids;

import java.io.IOException;
import java.sql.Connection;
import java.text.MessageFormat;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Class that does the changes to other data as required when the scheme details
 * change.
 */
public class WCASchemeChanger {

	/**
	 * Change the scheme for the patient and update all necessary bills.
	 * 
	 * @param connection
	 *            the database connection
	 * @param patient
	 *            the patient
	 * @param newScheme
	 *            the new scheme
	 * @throws ValidationException
	 *             if we cannot save data
	 * @throws IOException
	 *             if we cant save to the cache
	 */
	public static void changeScheme(Connection connection, Patient patient, Scheme newScheme)
			throws ValidationException, IOException {

		// This is captured before the membership changes, because the bill update below must match
		// the bills that still carry the old option code.
		String previousOptionCode = patient.getMedicalAidMembership().getOption().getCode();
		Plan[] plans = newScheme.getPlans();
		// The patient is always moved to the first option of the first plan. A scheme with no
		// plans or options leaves everything unchanged. Plan order comes from a HashMap and is not
		// guaranteed.
		if (plans.length > 0) {
			Option option = null;
			Option[] options = plans[0].getOptions();
			if (options.length > 0) {
				option = options[0];
			}

			if (option != null) {
				MedicalAidMembership membership = patient.getMedicalAidMembership();
				membership.getDependantNumber(patient);

				membership.setOption(option);
				// The membership write and the bill update share one connection, so both are
				// applied within the caller's transaction, if it opened one.
				membership.write(connection);

				// move the patient's bills from the previous option to the new one
				CacheManager.executeCommand(connection, MessageFormat.format( //
				        "UPDATE BILL SET CODE_NO = {0} WHERE PATIENTID = {1} AND PRACTICEID = {2} AND CODE_NO = {3}", //$NON-NLS-1$
				        SQLUtils.valueToParam(option.getCode()), //
				        SQLUtils.valueToParam(patient.getNumber()), //
				        SQLUtils.valueToParam(Practice.getInstance().getId()), //
				        SQLUtils.valueToParam(previousOptionCode)) //
				);
			}
		}
	}
}
