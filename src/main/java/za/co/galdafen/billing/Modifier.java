package za.co.galdafen.billing;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.practice.ReferringDoctor;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

/**
 * A procedure modifier. Applied to one or more procedure items it gives one ModifierBillItem per
 * item, either billed as a line of its own (billable) or added to the price of its parent.
 * <p>
 * The amounts hold one value per position of the item in the selection (the fifth value serves
 * every later item); what a value means follows the type: a percentage of the parent price added
 * ({@link #TYPE_PERCENTAGE}) or taken off ({@link #TYPE_REDUCTION}), units at the parent's unit
 * value ({@link #TYPE_UNITS}, per started 15 minutes for modifiers with a duration) or a fixed
 * amount ({@link #TYPE_AMOUNT}).
 */
public class Modifier {

	/**
	 * These values match the type column read in readFromArray. Any other value is priced as a
	 * fixed amount by the default branch in price.
	 */
	public static final int TYPE_PERCENTAGE = 0;
	public static final int TYPE_REDUCTION = 1;
	public static final int TYPE_UNITS = 2;
	public static final int TYPE_AMOUNT = 3;

	/** The values a modifier can be applied with. */
	public static enum Parameter {
		THIRD_PARTY, START_TIME, END_TIME, DURATION, WEIGHT, HEIGHT, BMI
	}

	/** The parameters a modifier is applied with. */
	public static class ParameterMap extends EnumMap<Parameter, Object> {
		private static final long serialVersionUID = 1L;

		public ParameterMap() {
			super(Parameter.class);
		}

		/**
		 * The base EnumMap(Map) constructor throws on an empty map that is not an EnumMap. Passing
		 * the key class first lets any map be copied, empty ones included.
		 */
		public ParameterMap(Map<Parameter, Object> map) {
			super(Parameter.class);
			putAll(map);
		}
	}

	protected String code;
	protected String description;
	protected int type;
	protected char usage;
	protected boolean billable;
	protected boolean single;
	protected boolean thirdPartyModifier;
	protected boolean hasDuration;
	protected boolean bodyMassIndex;
	/**
	 * Always five entries after readFromArray. NaN marks an amount as missing.
	 */
	protected double[] amt;
	private ParameterMap map;

	protected Modifier() {
	}

	/**
	 * Looks up the modifier with this code in the procedure list, for the usage ('P' procedure,
	 * 'A' anaesthetic, '*' any) in force on the date. Returns null when there is none.
	 */
	public static Modifier getModifier(Option option, Date date, String code, String sourceList, char usage) throws CacheException {
		Object[][] rs = CacheManager.executeQuery(Strings.formatString("Modifier.GetModifier", SQLUtils.valueToParam(code),
				SQLUtils.valueToParam(sourceList), SQLUtils.valueToParam(String.valueOf(usage)),
				SQLUtils.valueToParam(date == null ? new Date() : date)));
		// Only the first matching row is used.
		if (rs.length == 0)
			return null;
		Modifier modifier = new Modifier();
		modifier.readFromArray(rs[0]);
		return modifier;
	}

	/**
	 * Columns: code, description, type, usage, billable, single, third party, duration, BMI, then
	 * the five amounts.
	 */
	void readFromArray(Object[] row) {
		int i = 0;
		code = SQLUtils.fieldToString(row[i++]);
		description = SQLUtils.fieldToString(row[i++]);
		type = SQLUtils.fieldToInt(row[i++]);
		String u = SQLUtils.fieldToString(row[i++]);
		// An empty usage column defaults to 'P'.
		usage = u.length() > 0 ? u.charAt(0) : 'P';
		billable = SQLUtils.fieldToBoolean(row[i++]);
		single = SQLUtils.fieldToBoolean(row[i++]);
		thirdPartyModifier = SQLUtils.fieldToBoolean(row[i++]);
		hasDuration = SQLUtils.fieldToBoolean(row[i++]);
		bodyMassIndex = SQLUtils.fieldToBoolean(row[i++]);
		amt = new double[5];
		for (int j = 0; j < amt.length; j++)
			amt[j] = i < row.length ? SQLUtils.nullableFieldToDouble(row[i++]) : Double.NaN;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public int getType() {
		return type;
	}

	public boolean isBillable() {
		return billable;
	}

	public boolean isSingle() {
		return single;
	}

	public boolean isThirdPartyModifier() {
		return thirdPartyModifier;
	}

	public boolean hasDuration() {
		return hasDuration;
	}

	public boolean isBodyMassIndex() {
		return bodyMassIndex;
	}

	public boolean requiresParameters() {
		return thirdPartyModifier || hasDuration || bodyMassIndex;
	}

	/**
	 * The parameters this modifier was last applied with, or null.
	 */
	public ParameterMap getMap() {
		return map;
	}

	/**
	 * The procedure items of the bill this modifier can be applied to: those of its usage (any
	 * for '*'), with the anaesthetic item after them.
	 */
	public ProcedureBillItem[] getModifiableItems(Bill bill) {
		List<ProcedureBillItem> items = new ArrayList<ProcedureBillItem>();
		for (ProcedureBillItem item : bill.getProcedureBillItems())
			if (usage == '*' || item.getModifierUsage() == usage)
				items.add(item);
		// The anaesthetic item, when it qualifies, is always added after the procedure items.
		if (bill.getAnaestheticItem() != null && (usage == '*' || usage == bill.getAnaestheticItem().getModifierUsage()))
			items.add(bill.getAnaestheticItem());
		return items.toArray(new ProcedureBillItem[items.size()]);
	}

	/**
	 * Gives one modifier item per procedure item, all under the same sibling id, and adds each to
	 * its parent. With a reduction the dearest procedure takes the first amount, the next dearest
	 * the second, and so on.
	 */
	public ModifierBillItem[] apply(int siblingId, ProcedureBillItem[] items, ParameterMap parameters) {
		// The parameters are copied, so later changes to the caller's map do not reach this
		// modifier. A null map gives an empty one.
		map = parameters == null ? new ParameterMap() : new ParameterMap(parameters);
		// The sort works on a copy, so the caller's array keeps its order.
		ProcedureBillItem[] ordered = items.clone();
		if (type == TYPE_REDUCTION)
			Arrays.sort(ordered, new Comparator<ProcedureBillItem>() {
				public int compare(ProcedureBillItem a, ProcedureBillItem b) {
					// Sorts by unmodified price, dearest first. Example: prices 300 and 500 give
					// 500 position 0 and 300 position 1.
					return Double.compare(b.getUnmodifiedPrice(), a.getUnmodifiedPrice());
				}
			});
		ModifierBillItem[] result = new ModifierBillItem[items.length];
		for (int i = 0; i < ordered.length; i++) {
			ModifierBillItem mod = new ModifierBillItem(ordered[i].getBill());
			mod.setModifier(this);
			mod.setParent(ordered[i]);
			mod.setSiblingId(siblingId);
			// Each map value must be of the type cast here or be absent, otherwise this throws
			// ClassCastException.
			mod.setStartTime((Date) map.get(Parameter.START_TIME));
			mod.setEndTime((Date) map.get(Parameter.END_TIME));
			mod.setThirdParty((ReferringDoctor) map.get(Parameter.THIRD_PARTY));
			if (bodyMassIndex) {
				mod.setWeight(toDouble(map.get(Parameter.WEIGHT)));
				mod.setHeight(toDouble(map.get(Parameter.HEIGHT)));
				mod.setBMI(toDouble(map.get(Parameter.BMI)));
			}
			// The item is priced before it is attached. Price modifiers are also recalculated
			// first, so the parent gets a finished amount.
			price(mod, i);
			if (billable) {
				ordered[i].addBillableModifier(mod);
			} else {
				mod.recalculate();
				ordered[i].addPriceModifier(mod);
			}
			// Puts each result back in the caller's order. indexOf uses equals, so the first equal
			// item in the array gets the slot.
			result[Arrays.asList(items).indexOf(ordered[i])] = mod;
		}
		return result;
	}

	/**
	 * Sets the units and standard price of a modifier item at the given position of the selection.
	 */
	protected void price(ModifierBillItem mod, int position) {
		double amount = getAmount(position);
		ProcedureBillItem parent = mod.getParent();
		switch (type) {
		case TYPE_PERCENTAGE:
			// Example: a parent price of 1000 with amount 25 adds 250.
			mod.setStandardPrice(Utils.roundDecimalValue(parent.getUnmodifiedPrice() * amount / 100d));
			break;
		case TYPE_REDUCTION:
			// Here the amount is the share kept. Example: 1000 with amount 75 gives -250, and an
			// amount of 100 gives zero.
			mod.setStandardPrice(Utils.roundDecimalValue(-parent.getUnmodifiedPrice() * (100d - amount) / 100d));
			break;
		case TYPE_UNITS:
			// Each started quarter hour counts in full. Example: 40 minutes at amount 2 is
			// ceil(40/15) = 3, so 6 units. A zero duration gives zero units.
			double units = hasDuration ? amount * (int) Math.ceil(mod.getDuration() / 15d) : amount;
			// The stored units are rounded to 3 places, but the price uses the unrounded value.
			mod.setUnits(Utils.roundValue(units, 3));
			mod.setStandardPrice(Utils.roundDecimalValue(units * getItemUnitValue(mod)));
			break;
		default:
			mod.setStandardPrice(Utils.roundDecimalValue(amount));
		}
	}

	/**
	 * The amount for a position; a missing amount takes the one before it.
	 */
	protected double getAmount(int position) {
		if (amt == null)
			return 0;
		double amount = 0;
		// Positions past the last entry use the last amount present. Example: amounts 50, NaN, 25,
		// NaN, NaN give 50 at position 1 and 25 at position 4. If all are missing the result is 0.
		for (int i = 0; i <= Math.min(position, amt.length - 1); i++)
			if (!Double.isNaN(amt[i]))
				amount = amt[i];
		return amount;
	}

	/**
	 * The unit value of the parent procedure at the bill's charge rate, or at the default charge
	 * rate when the bill's rate has none.
	 */
	protected double getItemUnitValue(ModifierBillItem item) {
		ProcedureBillItem parent = item.getParent();
		double value = parent.getUnitRate(parent.getBill().getChargeRate());
		// Both NaN and zero count as no rate at the bill's charge rate.
		if (Double.isNaN(value) || value == 0)
			value = parent.getUnitRate(parent.getBill().getDefaultChargeRate());
		return value;
	}

	/**
	 * Keeps the parameters of a written item, so the modifier can be applied again with them.
	 */
	void updateFromItem(Connection connection, ModifierBillItem item) {
		if (map == null)
			map = new ParameterMap();
		if (item.getStartTime() != null)
			map.put(Parameter.START_TIME, item.getStartTime());
		if (item.getEndTime() != null)
			map.put(Parameter.END_TIME, item.getEndTime());
		// The duration is always stored, even when zero. The other values are stored only when
		// present, so earlier ones survive.
		map.put(Parameter.DURATION, item.getDuration());
		if (item.getThirdParty() != null)
			map.put(Parameter.THIRD_PARTY, item.getThirdParty());
		if (bodyMassIndex) {
			map.put(Parameter.WEIGHT, item.getWeight());
			map.put(Parameter.HEIGHT, item.getHeight());
			map.put(Parameter.BMI, item.getBMI());
		}
	}

	private static double toDouble(Object value) {
		// Null and non-numeric values give 0.
		return value instanceof Number ? ((Number) value).doubleValue() : 0;
	}
}
