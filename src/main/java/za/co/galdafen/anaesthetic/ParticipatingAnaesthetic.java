/*
 * Prices the modifier for participating in general care. apply adds one priced ModifierBillItem to
 * each procedure item under sibling id q. recalculate copies the parent's times and bills
 * 15-minute time units, topped up to a 7-unit floor. Its code "0033" is one that
 * AssistantAnaesthetic leaves out of its modifier total.
 */
package za.co.galdafen.anaesthetic;

import za.co.galdafen.billing.Modifier;
import za.co.galdafen.billing.ModifierBillItem;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.utils.Utils;

public class ParticipatingAnaesthetic extends Modifier {
	private static final String PARTICIPATING_ANAES = "0033";

	protected ParticipatingAnaesthetic() {
	}

	@Override
	public String getCode() {
		return PARTICIPATING_ANAES;
	}

	@Override
	public String getDescription() {
		return "PARTICIPATING IN GENERAL CARE OF PATIENTS ";
	}

	void recalc(ProcedureBillItem[] items) {
	}

	@Override
	public ModifierBillItem[] apply(int q, ProcedureBillItem[] items, ParameterMap params) {
		ModifierBillItem[] mods = new ModifierBillItem[items.length];
		ModifierBillItem mod = null;

		for (int i = 0; i < items.length; i++) {
			mod = new ModifierBillItem(items[i].getBill());
			mod.setModifier(this);
			mod.setParent(items[i]);
			mod.setSiblingId(q);

			recalculate(mod);

			items[i].addBillableModifier(mod);
			mods[i] = mod;
		}
		return mods;
	}

	public void recalculate(ModifierBillItem mitem) {

		ProcedureBillItem parent = mitem.getParent();
		mitem.setStartTime(parent.getStartTime());
		mitem.setEndTime(parent.getEndTime());

		int duration = parent.getDuration();

		// time-based units
		double units = getRate1Units(duration) + getRate2Units(duration);

		// Procedure units count toward the 7 but are not billed here. For example, 2 procedure
		// units and 30 minutes give 4 time units, a remainder of 1 and a total of 5.
		double remainingBenchmarkUnits = 7.0 - (parent.getProcedure().getUnits(0) + units);
		double price = getItemUnitValue(mitem);
		double multiplier = 1.0;

		if (remainingBenchmarkUnits > 0) {
			units += remainingBenchmarkUnits;
		}

		mitem.setUnits(Utils.roundValue(units, 3));
		mitem.setStandardPrice(Utils.roundDecimalValue(units * price * multiplier));
	}

	protected double getRate1Units(int duration) {
		// The first four 15-minute blocks earn 2 units each, with a part block rounded up. For
		// example, 90 minutes gives 6 blocks, so 8 units here and 3×2 = 6 from rate 2.
		return 2 * Math.min(4, (int) Math.ceil(((double) duration) / 15));
	}

	protected double getRate2Units(int duration) {
		return 3 * Math.max(0, (int) Math.ceil(((double) duration) / 15) - 4);
	}
}
