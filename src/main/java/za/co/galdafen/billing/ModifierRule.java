/*
 * Rule for modifier lines: it forwards the medical-aid contribution to the parent procedure's
 * rule, gives no discount and ignores percentage levies.
 */
package za.co.galdafen.billing;

public class ModifierRule extends MedicalAidRule {

	private ProcedureRule parentRule;

	public ModifierRule(ProcedureRule rule) {
		this.parentRule = rule;
	}

	public double getDiscount(double price) {
		return 0;
	}

	public double getMedicalAidContribution(BillItem item) {
		return parentRule.getMedicalAidContribution(item);
	}

	protected boolean levyPercentages() {
		return false;
	}
}
