/*
 * Dispensing rule that adds no charges and sets no limits: every discount, co-payment, levy and
 * three-argument medical-aid price is zero, every medicine counts as in the formulary and none as
 * excluded, and neither MMAP nor MPL is required. read and readFromString do nothing, and the
 * description is always "None". With this rule, ScriptItem.recalculate always gets a zero levy
 * from getItemCoPayment.
 */
package za.co.galdafen.dispensing;

import za.co.galdafen.data.Medicine;
import za.co.galdafen.medicalaids.Option;

final class WCADispensingRule extends DispensingRule {

	public WCADispensingRule(Option option) {

		super(option);

	}

	public double getDiscount(double amount) {

		return 0;

	}

	public double getDiscountPercent() {

		return 0;

	}

	public double getItemCoPayment(Medicine medicine, double amount) {

		return 0;

	}

	public double getItemCoPaymentPct(Medicine medicine) {

		return 0;

	}

	public double getItemLevies(double amount) {

		return 0;

	}

	public double getMaximumLevy() {

		return 0;

	}

	/**
	 * Always zero, whatever the medicine or quantity.
	 */
	public double getMedicalAidPrice(Medicine medicine, double quantity,
	    boolean ignoreScripts) {

		return 0;

	}

	public double getMinimumLevy() {

		return 0;

	}

	public double getScriptLevies(Script script, double amount) {

		return 0;

	}

	public boolean isInFormulary(Medicine medicine) {

		return true;

	}

	public boolean isInFormulary(String medicineCode) {

		return true;

	}

	/**
	 * Never excludes, so ScriptItem.setMedicine always leaves the item included.
	 */
	public boolean isMedicineExcluded(Medicine medicine) {

		return false;

	}

	public boolean isMedicineExcluded(String medicineCode) {

		return false;

	}

	public boolean isMmapRequired() {

		return false;

	}

	public boolean isMplRequired() {

		return false;

	}

	public boolean levyAfterDiscount() {

		return false;

	}

	protected boolean levyPercentages() {

		return false;

	}

	protected synchronized void read() {

	}

	protected void readFromString(String s) {

	}

	public String getDescription() {

		return "None";

	}


}
