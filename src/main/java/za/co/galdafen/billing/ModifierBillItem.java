/*
 * A bill line for a modifier attached to a parent procedure item. It records either a time span
 * with an optional third-party doctor and units, or weight, height and BMI for BMI-type modifiers.
 * Reading a row fills the base fields, then parses the extra fields from the same row or, when
 * absent, queries them through loadParms. Writing picks one of two layouts by modifier kind. The
 * parent is held both as an object and as an item number that getParent resolves lazily, and price
 * and rule both come from the parent's ProcedureRule.
 */
package za.co.galdafen.billing;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;

import za.co.galdafen.anaesthetic.AnaestheticBillItem;
import za.co.galdafen.anaesthetic.AnaestheticModifierFactory;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.ReferringDoctor;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class ModifierBillItem extends BillItem implements BillSubItem {

	private String code;
	private Modifier modifier;
	private ProcedureBillItem parent;
	private double units = 0;
	private Date startTime;
	private Date endTime;
	private int parentNo = -1;
	private ReferringDoctor thirdParty;
	private double standardPrice = Double.NaN;
	private ModifierRule rule;
	private double weight;
	private double height;
	private double bmi;

	public ModifierBillItem(Bill bill) {
		super(bill);
	}

	/**
	 * An empty description is replaced by the default and stored, so a later change to the
	 * modifier or third party no longer changes it.
	 */
	public String getDescription() {
		if (description == null || description.length() == 0)
			description = getDefaultDescription();
		return description;
	}

	/**
	 * A third-party modifier with a doctor gives "(Name PracticeNo) Desc". A BMI modifier appends
	 * " W=80.0Kg H=1.8M", and both can apply together.
	 */
	protected String getDefaultDescription() {
		if (modifier == null)
			return "";
		String defaultDescription = modifier.getDescription();
		if (modifier.isThirdPartyModifier() && thirdParty != null)
			defaultDescription = "(" + thirdParty.getName() + " " + thirdParty.getPracticeNo() + ") " + defaultDescription;
		if (modifier.isBodyMassIndex())
			defaultDescription += " W=" + weight + "Kg H=" + height + "M";
		return defaultDescription;
	}

	/**
	 * The code is taken from the modifier on first use and kept.
	 */
	public String getCode() {
		if (code == null && modifier != null)
			code = modifier.getCode();
		return code;
	}

	/**
	 * Built lazily from the parent's rule, which must be a ProcedureRule. It stays null while no
	 * parent can be resolved.
	 */
	public MedicalAidRule getRule() {
		if (rule == null && getParent() != null)
			rule = new ModifierRule((ProcedureRule) getParent().getRule());
		return rule;
	}

	/**
	 * Without a parent the default price is 0.
	 */
	public double getDefaultPrice() {
		if (getParent() == null)
			return 0;
		else
			return ((ProcedureRule) getParent().getRule()).getDefaultPrice(this);
	}

	public double getDefaultQuantity() {
		return 1;
	}

	public double getMedicalAidPrice() {
		// Reads the parent field directly, so setParent or an earlier getParent must have filled
		// it.
		MedicalAidRule rule = parent.getRule();
		if (rule != null)
			return ((ProcedureRule) rule).getDefaultPrice(this);
		else
			return getDefaultPrice();
	}

	public final int getType() {
		return TYPE_MODIFIER;
	}

	/**
	 * The BMI layout stores weight, height, BMI and units. The time layout stores start, end,
	 * duration in minutes, the third-party id (-1 when none), units and sibling id. The modifier
	 * then updates itself on the same connection.
	 */
	protected void writeExtraFields(Connection connection) throws ValidationException, IOException {
		String snippet;
		if (modifier != null && modifier.isBodyMassIndex())
			snippet = Strings.formatString("BMIModifierBillItem.Write", SQLUtils.valueToParam(bill.getBillNumber()), SQLUtils.valueToParam(itemNo), SQLUtils.valueToParam(parent.getItemNo()), SQLUtils.valueToParam(weight), SQLUtils.valueToParam(height),
					SQLUtils.valueToParam(bmi), SQLUtils.valueToParam(units));
		else
			snippet = Strings.formatString("ModifierBillItem.Write", SQLUtils.valueToParam(bill.getBillNumber()), SQLUtils.valueToParam(itemNo), SQLUtils.valueToParam(parent.getItemNo()), SQLUtils.timeToParam(startTime),
					SQLUtils.timeToParam(endTime), SQLUtils.valueToParam(getDuration()), SQLUtils.valueToParam(thirdParty == null ? -1 : thirdParty.getId()), SQLUtils.valueToParam(units), SQLUtils.valueToParam(siblingId));
		CacheManager.executeCommand(connection, snippet);
		if (modifier != null)
			modifier.updateFromItem(connection, this);
	}

	public int getDuration() {
		// Whole minutes between start and end. For example, 10:00 to 11:30 is 5,400,000 ms / 60000
		// = 90. Either time missing gives 0.
		return (endTime == null || startTime == null) ? 0 : ((int) (endTime.getTime() - startTime.getTime()) / 60000);
	}

	public void setParent(ProcedureBillItem parentItemNo) {
		this.parent = parentItemNo;
		// parentNo -1 means no parent, which getParent treats as nothing to look up.
		parentNo = parentItemNo == null ? -1 : parentItemNo.getItemNo();
	}

	public void setModifier(Modifier modifier) {
		this.modifier = modifier;
	}

	protected int readFromArray(Object[] rs) {
		int offset = super.readFromArray(rs);
		// The modifier code is in column 4. If the row has columns beyond the base fields, the
		// extra fields are parsed from it; otherwise they are queried, and a query failure is
		// logged and leaves the modifier null.
		code = SQLUtils.fieldToString(rs[4]);
		if (offset < rs.length)
			return readExtraFields(rs, offset);
		else
			try {
				loadParms();
			} catch (CacheException e2) {
				LogUtils.logException(e2);
			}
		return offset;
	}

	/**
	 * Needs code and parent to be resolvable, since the modifier lookup uses the parent's modifier
	 * usage; the modifiers of an anaesthetic come from its factory, as the anaesthetic screen made
	 * them (the time modifier among them).
	 */
	private int readExtraFields(Object[] rs, int offset) {
		// parentNo is read first so getParent can resolve the parent for the modifier lookup
		// below.
		parentNo = SQLUtils.fieldToInt(rs[offset++]);
		try {
			// Anaesthetic parents take their modifiers from the anaesthetic factory without a
			// modifier usage. If either lookup throws, the modifier keeps its earlier value and
			// the time layout is read.
			if (getParent() instanceof AnaestheticBillItem)
				modifier = AnaestheticModifierFactory.getModifier(getBill().getMedicalAidOption(), getBill().getDateOfService(), SQLUtils.fieldToString(code), getBill().getProcedureSourceList());
			else
				modifier = Modifier.getModifier(getBill().getMedicalAidOption(), getBill().getDateOfService(), SQLUtils.fieldToString(code), getBill().getProcedureSourceList(), getParent().getModifierUsage());
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
		if (modifier != null && modifier.isBodyMassIndex()) {
			// Rows without numeric BMI fields are read in the time-based layout
			int fieldsOffset = offset;
			try {
				// BMI layout order: weight, height, BMI, units. A non-numeric field rewinds offset
				// and rereads the row as the time layout.
				weight = SQLUtils.fieldToDouble(rs[offset++]);
				height = SQLUtils.fieldToDouble(rs[offset++]);
				bmi = SQLUtils.fieldToDouble(rs[offset++]);
				units = SQLUtils.fieldToDouble(rs[offset++]);
			} catch (NumberFormatException nfe) {
				offset = fieldsOffset;
				startTime = SQLUtils.fieldToDate(rs[offset++]);
				endTime = SQLUtils.fieldToDate(rs[offset++]);
				// An end before the start means the span crosses midnight, so a day is added;
				// 23:30 to 00:30 then counts as 60 minutes.
				if (startTime != null && endTime != null && endTime.before(startTime)) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(endTime);
					cal.add(Calendar.DATE, 1);
					endTime = cal.getTime();
				}
				// Skips the stored duration, since getDuration recomputes it from the times.
				offset++;
				try {
					thirdParty = ReferringDoctor.getReferringDoctor(SQLUtils.fieldToLong(rs[offset++]));
				} catch (CacheException e1) {
					LogUtils.logException(e1);
				}
				units = SQLUtils.fieldToDouble(rs[offset++]);
			}
		} else {
			startTime = SQLUtils.fieldToDate(rs[offset++]);
			endTime = SQLUtils.fieldToDate(rs[offset++]);
			if (startTime != null && endTime != null && endTime.before(startTime)) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(endTime);
				cal.add(Calendar.DATE, 1);
				endTime = cal.getTime();
			}
			offset++;// skip duration
			try {
				thirdParty = ReferringDoctor.getReferringDoctor(SQLUtils.fieldToLong(rs[offset++]));
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
			units = SQLUtils.fieldToDouble(rs[offset++]);
			// The sibling id column is optional and read only when the row has it.
			if (offset < rs.length)
				siblingId = SQLUtils.fieldToInt(rs[offset++]);
		}
		// Returns the index just past the last column read.
		return offset;
	}

	public Date getEndTime() {
		// Returns a copy so callers cannot change the stored time.
		return endTime == null ? null : (Date) endTime.clone();
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime == null ? null : (Date) endTime.clone();
	}

	public Date getStartTime() {
		return startTime == null ? null : (Date) startTime.clone();
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime == null ? null : (Date) startTime.clone();
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public void setBMI(double bmi) {
		this.bmi = bmi;
	}

	public double getWeight() {
		return weight;
	}

	public double getHeight() {
		return height;
	}

	public double getBMI() {
		return bmi;
	}

	/**
	 * The stream order is: base fields, description, start and end as epoch milliseconds
	 * (Long.MIN_VALUE for none), duration, quantity, parentNo, billable flag, then the third
	 * party's MP number, practice number and name (each empty when none), units, and a trailing
	 * zero byte. Readers must follow the same order.
	 */
	public void writeToOutputStream(OutputStream out) throws IOException {
		super.writeToOutputStream(out);
		DataOutputStream ds = createDataOutputStream(out);
		ds.writeUTF(getDescription());
		ds.writeLong(startTime == null ? Long.MIN_VALUE : startTime.getTime());
		ds.writeLong(endTime == null ? Long.MIN_VALUE : endTime.getTime());
		ds.writeInt(getDuration());
		ds.writeDouble(getQuantity());
		ds.writeInt(parentNo);
		ds.writeBoolean(modifier != null && modifier.isBillable());
		ds.writeUTF(thirdParty == null ? "" : thirdParty.getMpNumber());
		ds.writeUTF(thirdParty == null ? "" : thirdParty.getPracticeNo());
		ds.writeUTF(thirdParty == null ? "" : thirdParty.getName());
		ds.writeDouble(units);
		ds.writeByte(0);
	}

	public ProcedureBillItem getParent() {
		// Looked up once by item number. The bill number is billNo when it is non-negative,
		// otherwise the bill's own number. A cache failure is logged and null is returned.
		if (parent == null && parentNo >= 0)
			try {
				parent = (ProcedureBillItem) BillItem.getItemForBill((billNo < 0) ? bill.getBillNumber() : billNo, parentNo);
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
		return parent;
	}

	public ModifierBillItem copy() {
		ModifierBillItem item = new ModifierBillItem(getBill());
		copyInto(item, true);
		return item;
	}

	/**
	 * The modifier, parent and third party are shared with the copy, while the times are copied.
	 * The parent is set here whatever copyParent says.
	 */
	protected void copyInto(BillItem item, boolean copyParent) {
		super.copyInto(item, copyParent);
		ModifierBillItem mItem = (ModifierBillItem) item;
		mItem.code = code;
		mItem.modifier = modifier;
		mItem.parent = parent;
		mItem.startTime = getStartTime();
		mItem.endTime = getEndTime();
		mItem.parentNo = parentNo;
		mItem.units = units;
		mItem.thirdParty = thirdParty;
		mItem.weight = weight;
		mItem.height = height;
		mItem.bmi = bmi;
	}

	public void setStandardPrice(double clientPrice) {
		this.standardPrice = clientPrice;
	}

	public double getStandardPrice() {
		// NaN marks "not set", which falls back to the inherited default price.
		return Double.isNaN(standardPrice) ? defaultPrice : standardPrice;
	}

	public static ModifierBillItem createFromArray(ProcedureBillItem parent, Object[] rs) {
		// The parent is set before reading so the modifier lookup can use it, although the row's
		// parent number then replaces parentNo.
		ModifierBillItem modItem = new ModifierBillItem(parent.getBill());
		modItem.setParent(parent);
		modItem.readFromArray(rs);
		return modItem;
	}

	public void setThirdParty(ReferringDoctor thirdParty) {
		this.thirdParty = thirdParty;
	}

	/**
	 * Runs only while no modifier is known. It tries the time-layout query first, then the BMI
	 * query. If neither returns a row, the modifier stays null.
	 */
	private Modifier loadParms() throws CacheException {
		if (modifier == null) {
			Object[][] rs = CacheManager.executeQuery(Strings.formatString("ModifierBillItem.GetParms", SQLUtils.valueToParam((billNo < 0) ? bill.getBillNumber() : billNo), SQLUtils.valueToParam(itemNo)));
			if (rs.length > 0)
				readExtraFields(rs[0], 0);
			else {
				rs = CacheManager.executeQuery(Strings.formatString("BMIModifierBillItem.GetParms", SQLUtils.valueToParam((billNo < 0) ? bill.getBillNumber() : billNo), SQLUtils.valueToParam(itemNo)));
				if (rs.length > 0)
					readExtraFields(rs[0], 0);
			}
		}
		return modifier;
	}

	public void setSiblingId(int siblingId) {
		this.siblingId = siblingId;
	}

	public int getSiblingId() {
		return siblingId;
	}

	public double getUnits() {
		return units;
	}

	public void setUnits(double units) {
		this.units = units;
	}

	public Modifier getModifier() {
		return modifier;
	}

	public void recalculate() {
		super.recalculate();
		// The write-off is how far the price falls below the standard price, never negative:
		// standard 100 and price 80 give 20, while price 120 gives 0.
		writeOff = Utils.roundDecimalValue(Math.max(0, -(this.getPrice() - getStandardPrice())));
	}

	public ReferringDoctor getThirdParty() {
		return thirdParty;
	}

	/**
	 * Hashes only the modifier, which equal items share, so equality that also checks parents
	 * stays consistent.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((modifier == null) ? 0 : modifier.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ModifierBillItem))
			return false;
		ModifierBillItem other = (ModifierBillItem) obj;
		if (modifier == null) {
			if (other.modifier != null)
				return false;
		} else if (!modifier.equals(other.modifier))
			return false;
		// Parents are compared only when this item has one.
		if (other != null && getParent() != null) {
			if (other.getParent() == null)
				return false;
			else if (!other.getParent().equals(getParent()))
				return false;
		}
		return true;
	}
}
