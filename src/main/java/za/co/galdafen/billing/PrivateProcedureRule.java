/*
 * Procedure rule where the patient pays in full: levies, discount and medical aid contribution all
 * return zero. It takes no values from data rows, and its description reads "Patient Liable".
 */
package za.co.galdafen.billing;

import za.co.galdafen.medicalaids.Option;

final class PrivateProcedureRule extends ProcedureRule {
	public PrivateProcedureRule(Option option) {
		super(option);
	}

	@Override
	public String getDescription() {
		return "Patient Liable";
	}

	@Override
	public double getItemLevies(double cost) {
		return 0.0;
	}

	@Override
	public double getMedicalAidContribution(BillItem procedure) {
		return 0.0;
	}

	@Override
	protected boolean levyPercentages() {
		return false;
	}

	/**
	 * Left empty because this rule has no stored values to load.
	 */
	@Override
	public void readFromArray(Object[] data) {
	}

	@Override
	public double getDiscount(double cost) {
		return 0;
	}

	@Override
	protected double getLevies(double cost) {
		return 0;
	}
}
