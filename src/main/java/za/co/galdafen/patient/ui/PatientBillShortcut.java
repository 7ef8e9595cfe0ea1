package za.co.galdafen.patient.ui;

import za.co.galdafen.billing.ui.ChooseBillingPatientStep;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.patient.Patient;

public class PatientBillShortcut extends PatientUIShortcut {
	private ChooseBillingPatientStep thisuiStep;

	/**
	 * Constructor.
	 * 
	 * @param uiStep
	 *            The current UI step (Allows firing of state change events.)
	 * @param patient
	 *            The patient for whom the bill(s) are to be presented
	 */
	protected PatientBillShortcut(UIStep uiStep, Patient patient) {
		super(uiStep, patient);
		this.putValue(NAME, "Bill or Debit Patient");
	}

	/**
	 * Get the UI Step.
	 * 
	 * @return the BillUI step
	 */
	@Override
	protected UIStep getUIStep() {
		// The billing step is created on first use and reused afterwards, so it keeps the patient
		// and task from that first call.
		if(thisuiStep == null) {
			thisuiStep = new ChooseBillingPatientStep(patient, uiStep.getCurrentTask(), uiStep);
		}

		return thisuiStep;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getActionKey() {
		// The action key identifies this shortcut as the patient debit action.
		return "Patient.Debit";
	}

}
