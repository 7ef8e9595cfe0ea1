/*
 * Prices the local-anaesthetic modifier. apply attaches one ModifierBillItem per procedure item,
 * and recalculate bills only the units still missing to reach 7, scaled by the practice's
 * anaesthetic multiplier for the item's duration.
 */
package za.co.galdafen.anaesthetic;

import za.co.galdafen.billing.Modifier;
import za.co.galdafen.billing.ModifierBillItem;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;

public class LocalAnaestheticModifier extends Modifier {
	public static final String CODE = "0010";

	protected LocalAnaestheticModifier() {
	}

	@Override
	public String getCode() {
		return CODE;
	}

	@Override
	public String getDescription() {
		return "LOCAL ANAESTHETIC";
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

	private void recalculate(ModifierBillItem mitem) {
		// units needed to bring the procedure up to 7 units
		double units = Math.max(0.0, 7.0 - mitem.getParent().getProcedure().getUnits(0));

		double price = getItemUnitValue(mitem);

		double multiplier = Practice.getInstance().getAnaestheticMultiplier(mitem.getDuration());

		mitem.setUnits(Utils.roundValue(units, 3));
		// The price uses the unrounded units; only the stored unit count is rounded to 3 places.
		mitem.setStandardPrice(Utils.roundDecimalValue(units * price * multiplier));
	}
}
