/*
 * Builds and prices assistant-anaesthetist modifier lines. apply creates one ModifierBillItem per
 * procedure item, stamps it with the start time, end time and third party from the parameter map,
 * prices it through recalculate and attaches it to that item. recalculate adds the procedure's
 * units to 15-minute time units, tops the total up to 7 unless the practice type code is "10", and
 * applies a multiplier once the duration passes 60 minutes. setModifiersToAdd separately keeps a
 * price total of the other modifiers that shouldModBeAdded lets count.
 */
package za.co.galdafen.anaesthetic;

import java.util.Date;
import java.util.List;

import za.co.galdafen.billing.Modifier;
import za.co.galdafen.billing.ModifierBillItem;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.PracticeType;
import za.co.galdafen.practice.ReferringDoctor;
import za.co.galdafen.utils.Utils;

public class AssistantAnaesthetic extends Modifier {
	private static final String ASSISTANT_ANAES = "0029";

	private double allowableModTotal = 0;

	protected AssistantAnaesthetic() {
		thirdPartyModifier = true;
		hasDuration = true;

		amt = new double[5];
		code = ASSISTANT_ANAES;
	}

	@Override
	public String getCode() {
		return ASSISTANT_ANAES;
	}

	@Override
	public String getDescription() {
		return "ASSITANT ANAESTHESIOLOGISTS ";
	}

	void recalc(ProcedureBillItem[] items) {
	}

	@Override
	public ModifierBillItem[] apply(int q, ProcedureBillItem[] items, ParameterMap params) {
		ModifierBillItem[] mods = new ModifierBillItem[items.length];
		ModifierBillItem mod = null;

		// The returned array is parallel to items, and every modifier shares sibling id q.
		for (int i = 0; i < items.length; i++) {
			mod = new ModifierBillItem(items[i].getBill());
			mod.setModifier(this);
			mod.setParent(items[i]);
			mod.setSiblingId(q);
			mod.setStartTime((Date) params.get(Parameter.START_TIME));
			mod.setEndTime((Date) params.get(Parameter.END_TIME));
			mod.setThirdParty((ReferringDoctor) params.get(Parameter.THIRD_PARTY));

			// The times are set first, since recalculate reads the modifier's duration.
			recalculate(mod);

			items[i].addBillableModifier(mod);
			mods[i] = mod;
		}
		return mods;
	}

	/**
	 * Sums the prices of those modifiers in the given list that count
	 * towards the total for assistant bills.
	 * @param modifiers
	 */
	public void setModifiersToAdd(List<ModifierBillItem> modifiers) {
		// Reset so that a repeated call replaces the previous total instead of adding to it.
		this.allowableModTotal = 0;
		for (int i = 0; i < modifiers.size(); i++) {
			ModifierBillItem mitem = modifiers.get(i);

			if (shouldModBeAdded(mitem.getCode()))
				allowableModTotal += mitem.getPrice();
		}
	}

	private boolean shouldModBeAdded(String code) {
		if (code.equals(ASSISTANT_ANAES)) {
			return false;
		} else if (code.equals("0033")) {
			return false;
		} else if (code.equals("0035")) {
			return false;
		} else if ((code.compareToIgnoreCase("0037") > -1) && (code.compareToIgnoreCase("0044") < 1)) {
			return false;
		} else if ((code.compareToIgnoreCase("5441") > -1) && (code.compareToIgnoreCase("5448") < 1)) {
			return false;
		}

		return true;
	}

	public void recalculate(ModifierBillItem mitem) {

		// The parent must be an AnaestheticBillItem, or this cast throws ClassCastException.
		AnaestheticBillItem parent = (AnaestheticBillItem) mitem.getParent();

		int duration = mitem.getDuration();

		// determine the anaesthetic number of units
		double units = 0.0;

		// For example, 75 minutes gives ceil(75/15) = 5 blocks: rate 1 adds 2×4 = 8 and rate 2
		// adds 3×1 = 3, so 11 time units on top of the procedure's.
		units = parent.getProcedure().getUnits(duration) + getRate1Units(duration) + getRate2Units(duration);

		// calculate units of all benchmark procedures
		double remainingBenchmarkUnits = 0.0;
		if (!Practice.getInstance().getType().getTypeCode().equals("10")) {
			remainingBenchmarkUnits = 7.0 - units;
		}

		double price = getItemUnitValue(mitem);

		double multiplier = getMultiplier(duration);

		// For example, 3 procedure units and 10 minutes give 3 + 2 = 5, which is topped up by 2 to
		// reach 7. Practice type "10" skips the top-up.
		if (remainingBenchmarkUnits > 0)
			units += remainingBenchmarkUnits;

		units = Utils.roundValue(units, 3);

		double value = units * price;
		// The value is rounded here and again after the multiplier is applied.
		value = Utils.roundDecimalValue(value);

		mitem.setUnits(units);
		mitem.setStandardPrice(Utils.roundDecimalValue(value * multiplier));
		mitem.setPrice(Utils.roundDecimalValue(value * multiplier));
	}

	private double getMultiplier(int duration) {
		double multiplier = 1.0;

		if (duration > 60) {
			multiplier = PracticeType.getType("14").getAnaestheticMultiplier();
		}

		return multiplier;
	}

	protected double getRate1Units(int duration) {
		return 2 * Math.min(4, (int) Math.ceil(((double) duration) / 15));
	}

	protected double getRate2Units(int duration) {
		return 3 * Math.max(0, (int) Math.ceil(((double) duration) / 15) - 4);
	}
}
