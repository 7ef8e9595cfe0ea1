/*
 * Anaesthetic time modifier whose units come from the parent procedure's duration. apply creates
 * one modifier item per parent, attaches it, and prices it through recalculate. recalculate copies
 * the parent's times, counts units for each started 15 minutes, tops them up to a minimum, and
 * applies the practice multiplier once the duration passes an hour.
 */
package za.co.galdafen.anaesthetic;

import za.co.galdafen.billing.Modifier;
import za.co.galdafen.billing.ModifierBillItem;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;

public class AnaestheticTimeModifier extends Modifier {

	protected AnaestheticTimeModifier() {
		super();
	}

	public String getCode() {
		return Practice.getInstance().getType().getAnaestheticModifierCode();
	}

	public String getDescription() {
		return "ANAESTHETIC TIME ";
	}

	void recalc(ProcedureBillItem[] parents) {

	}

	public ModifierBillItem[] apply(int siblingOffset,  ProcedureBillItem[] parents, ParameterMap parameters) {
		// The returned array follows the order of parents, and each item has already been added to
		// its parent.
		ModifierBillItem[] items = new ModifierBillItem[parents.length];
        for (int index=0; index < parents.length; index++) {
        	ModifierBillItem item = new ModifierBillItem(parents[index].getBill());
            item.setModifier(this);
            item.setParent(parents[index]);
            item.setSiblingId(siblingOffset);
            recalculate(item);
            parents[index].addBillableModifier(item);
            items[index] = item;
        }
        return items;
	}

	public void recalculate(ModifierBillItem mod) {
		ProcedureBillItem parent = mod.getParent();
		
		mod.setStartTime(parent.getStartTime());
		mod.setEndTime(parent.getEndTime());
		int duration = parent.getDuration();
		// Example: 70 minutes is 5 started quarters, so rate 1 gives 8 and rate 2 gives 3, for 11
		// units.
		double units = getRate1Units(duration) + getRate2Units(duration);
		// Top up to a minimum of 7 units in total, except for practice type "10"
		double added = Practice.getInstance().getType().getTypeCode().equals("10") ? 0 : (7d - (parent.getProcedure().getUnits(0) + units));
		double unitValue = getItemUnitValue(mod);
		double mult = getMultiplier(duration);
		// Example: 20 minutes gives 4 units. With a procedure of 2 units, added is 1, so the item
		// gets 5 units.
		if (added > 0) {
			units += added;
		}
		units = Utils.roundValue(units, 3);
		// The price is rounded before the multiplier is applied and again after.
		double price = Utils.roundDecimalValue((units  * unitValue));
      mod.setUnits(units);
		mod.setStandardPrice(Utils.roundDecimalValue(price * mult));
		// The prices are worked out again from the new standard price.
		mod.reset();
	}

	/**
	 * Only durations over 60 minutes get the practice type's multiplier. Exactly 60 stays at 1.
	 */
	private double getMultiplier(int duration) {
		double mult = 1.0d;
		if (duration > 60) {
			mult = Practice.getInstance().getType().getAnaestheticMultiplier();
		}
		return mult;
	}

	/**
	 * 2 units for each started 15 minutes over the first four quarters, so at most 8.
	 */
	protected double getRate1Units(int duration) {
		return 2d * Math.min(4, (int) Math.ceil(duration / 15d)); 
	}

	/**
	 * 3 units for each started quarter after the first four, which gives 0 up to 60 minutes.
	 */
	protected double getRate2Units(int duration) {
		return 3d * Math.max(0, (int) Math.ceil(duration / 15d) - 4);
	}
}
