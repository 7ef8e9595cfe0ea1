/*
 * Combines a medical aid option's procedure rule for a place of service with its acute dispensing
 * rule to price materials. Questions about medicine exclusion, formulary and prices go to the
 * dispensing rule. Codes, descriptions, discounts, levy settings and medical aid contributions
 * come from the procedure rule. getMaterialsRuleForOption fills both rules, while the public
 * constructor leaves them null. Equality and hashing cover the option and both rules.
 */
package za.co.galdafen.billing;

import java.io.IOException;

import za.co.galdafen.data.Material;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.dispensing.DispensingRule;
import za.co.galdafen.dispensing.MedicineRule;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.PlaceOfService;

public class MaterialsRule extends MedicalAidRule implements MedicineRule {

	private ProcedureRule procedureRule;
	private DispensingRule dispensingRule;
	private Option option;

	public MaterialsRule(Option option) {
		this.option = option;
	}

	/**
	 * Both rules are looked up from the option once here and then kept in the new rule.
	 */
	public static MaterialsRule getMaterialsRuleForOption(Option option, PlaceOfService pos) {
		MaterialsRule rule;

		rule = new MaterialsRule(option);
		rule.procedureRule = option.getProcedureRule(pos);
		rule.dispensingRule = option.getAcuteDispensingRule();

		return rule;
	}

	/*---------------------------------------------------------------------------
	****** Information
	---------------------------------------------------------------------------*/
	@Override
	public boolean isMedicineExcluded(Medicine medicine) {
		return dispensingRule.isMedicineExcluded(medicine);
	}

	@Override
	public boolean isMedicineExcluded(String code) {
		return dispensingRule.isMedicineExcluded(code);
	}

	@Override
	protected boolean levyPercentages() {
		// Levy percentages apply to materials only when the procedure rule levies injections.
		return procedureRule.levyInjections;
	}

	@Override
	public boolean isInFormulary(Medicine medicine) {
		return dispensingRule.isInFormulary(medicine);
	}

	@Override
	public boolean isInFormulary(String medicineCode) {
		return dispensingRule.isInFormulary(medicineCode);
	}

	public double getDefaultPrice(Material material, double quantity, boolean isAuthorised) {
		// For a capitated procedure rule, unauthorised materials have a default price of 0;
		// otherwise the dispensing rule prices them.
		return procedureRule.shouldCapitate() && !isAuthorised ? 0.0 : dispensingRule.getDefaultPrice(material, quantity, true);
	}

	public double getMedicalAidPrice(Material material, double quantity, boolean isAuthorised) {
		return dispensingRule.getMedicalAidPrice(material, quantity, true, isAuthorised);
	}

	@Override
	public double getReferencePrice(Medicine medicine, double quantity) {
		return dispensingRule.getReferencePrice(medicine, quantity);
	}

	@Override
	public double getStandardPrice(Medicine medicine, double quantity) {
		return dispensingRule.getStandardPrice(medicine, quantity, true);
	}

	public static ProcedureRule getProcedureRuleForOption(Option option, PlaceOfService pos) throws IOException {
		return ProcedureRule.getProcedureRuleForOption(option, pos);
	}

	@Override
	public String getCode() {
		return procedureRule.getCode();
	}

	public double getDefaultPrice(ProcedureBillItem item) {
		return procedureRule.getDefaultPrice(item);
	}

	@Override
	public String getDescription() {
		return procedureRule.getDescription();
	}

	/*---------------------------------------------------------------------------
	****** Prices
	---------------------------------------------------------------------------*/
	@Override
	public double getDiscount(double total) {
		// Discounts apply only to a preferred provider, and a non-zero material discount
		// percentage takes priority over the fixed amount: 10% of 200 gives 20, while 0% returns
		// the fixed amount whatever the total.
		if (procedureRule.isPreferredProvider()) {
			if (procedureRule.matDiscountPercent != 0.0) {
				return total * (procedureRule.matDiscountPercent / 100);
			} else {
				return procedureRule.matDiscountAmount;
			}
		} else {
			return 0;
		}
	}

	@Override
	public double getItemLevies(double itemAmount) {
		return getLevies(itemAmount);
	}

	@Override
	protected double getLevies(double total) {
		// Levies compound, each percentage applying to what is left after the earlier ones: 200
		// with 10% and 5% gives 20, then 9, for a total of 29.
		double levies = 0.0;
		if (total > 0) {

			boolean levyPercentages = levyPercentages();

			if (procedureRule.levyPercentages != null) {
				for (int loop = 0; loop < procedureRule.levyPercentages.size(); loop++) {
					// When levyPercentages() is false every percentage counts as 0, so the loop
					// adds nothing.
					levies += (total - levies) * (levyPercentages ? procedureRule.levyPercentages.get(loop) : 0.0) / 100;
				}
			}

			// Check that the practice is not the preferred provider for the
			// medical aid.
			if (procedureRule.preferedProvider && !option.isPracticePreferedProvider()) {
				// The non-provider levy also applies to the remainder left after the percentage
				// levies.
				levies += (total - levies) * procedureRule.nonProviderLevyPct / 100;
			}

			// Levies never exceed the total, and a total of zero or less gives no levy.
			levies = Math.min(levies, total);
		}

		return levies;
	}

	/*---------------------------------------------------------------------------
	****** Information
	---------------------------------------------------------------------------*/
	@Override
	public double getMedicalAidContribution(BillItem item) {
		return procedureRule.getMedicalAidContribution(item);
	}

	/*---------------------------------------------------------------------------
	****** Getters
	---------------------------------------------------------------------------*/
	public DispensingRule getDispensingRule() {
		return dispensingRule;
	}

	public ProcedureRule getProcedureRule() {
		return procedureRule;
	}

	@Override
	public String getReferencePriceList() {
		return dispensingRule.getReferencePriceList();
	}

	/*---------------------------------------------------------------------------
	****** Comparison
	---------------------------------------------------------------------------*/
	@Override
	public int hashCode() {
		// Mixes the three fields with the prime 31, counting a null field as 0, so equal rules
		// hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dispensingRule == null)
			? 0 : dispensingRule.hashCode());
		result = prime * result + ((option == null) ? 0 : option.hashCode());
		result = prime * result + ((procedureRule == null) ? 0 : procedureRule.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The exact class comparison means that an instance of a subclass never equals a
		// MaterialsRule.
		if (getClass() != obj.getClass()) {
			return false;
		}
		MaterialsRule other = (MaterialsRule) obj;
		if (dispensingRule == null) {
			if (other.dispensingRule != null) {
				return false;
			}
		} else if (!dispensingRule.equals(other.dispensingRule)) {
			return false;
		}
		if (option == null) {
			if (other.option != null) {
				return false;
			}
		} else if (!option.equals(other.option)) {
			return false;
		}
		if (procedureRule == null) {
			if (other.procedureRule != null) {
				return false;
			}
		} else if (!procedureRule.equals(other.procedureRule)) {
			return false;
		}
		return true;
	}
}
