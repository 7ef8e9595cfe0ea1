/*
 * Consultation rule whose medical aid contribution is always zero, so nothing is claimed.
 */
package za.co.galdafen.billing;

import za.co.galdafen.medicalaids.Option;

final class PrivateConsultationRule extends DefaultConsultationRule {
	public PrivateConsultationRule(Option option) {
		super(option);
	}

	@Override
	public double getMedicalAidContribution(BillItem procedure) {
		return 0;
	}
}
