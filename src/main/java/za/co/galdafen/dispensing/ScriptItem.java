/*
 * Holds one medicine line of a script and keeps its amounts in step with the dispensing rule. The
 * setters for medicine, quantity and price clear cached prices and, once a rule is set, call
 * recalculate, which fills the medical-aid price, write-off, levy, medical-aid contribution and
 * patient amount. Items are loaded in bulk by getItemsForScript through readFromArray, and saved
 * by write, which inserts the row, replaces the diagnosis link and, for repeats, updates the
 * original script's item. getItemArray lays the same values out in a fixed-slot array for a
 * document item. A negative price or default price means "not yet set".
 */
package za.co.galdafen.dispensing;

import java.io.IOException;
import java.sql.Connection;
import java.util.Date;

import za.co.galdafen.billing.BillSubItem;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.MedicineDescriptor;
import za.co.galdafen.data.Strings;
import za.co.galdafen.document.DocumentItem;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class ScriptItem implements BillSubItem {

	public static final String DEFAULT_INSTRUCTIONS = "AS DIRECTED";

	/**
	 * Code read from the database; getMedicine uses it to load the medicine lazily while no
	 * Medicine object is held.
	 */
	private String medicineCode;

	protected Medicine medicine;

	protected String medicineName = "", medicineFullName = "";

	protected boolean excluded;

	/**
	 * price -1 means no explicit price, so getPrice falls back to defaultPrice; resetPrice puts
	 * defaultPrice, medAidPrice and price back to -1 so that recalculate derives them again.
	 */
	protected double quantity = 0, price = -1, defaultPrice = 0,
	    medAidPrice = 0, discount = 0, levy = 0, writeOff = 0, patientDue = 0,
	    medicalAidContribution = 0, coPayment = 0;

	protected boolean substitutionAllowed = true;

	protected int repeats = 0, ofRepeats = 0;

	protected Script script;

	protected Diagnosis diagnosis;

	protected String dosageInstructions = "";

	/**
	 * -1 means no duration, which getDosageDesc writes as an empty string.
	 */
	protected int dosageDuration = -1;

	/**
	 * Without a rule the setters only store values; recalculate dereferences the rule, so it has
	 * to be set before recalculate is called directly.
	 */
	private DispensingRule dispensingRule;

	protected boolean loaded = false, dirty = false;

	/**
	 * Filled slot by slot in copyToItemArray; slots it never assigns stay null.
	 */
	private Object[] itemArray = new Object[55];

	/**
	 * A non-null value marks this item as a repeat, so write also updates the item on the original
	 * script.
	 */
	private String originalScriptNo = null;

	private int originalItemNo;

	private String vat;

	private MedicineDescriptor medicineDescriptor;

	/**
	 * Used when loading rows and when copying; the fields are filled in afterwards.
	 */
	private ScriptItem(Script script) {

		this(script, null);

	}

	public ScriptItem(Script script, Medicine medicine) {

		this.script = script;
		this.medicine = medicine;

	}

	/**
	 * The amount taken from the document item counts as an explicit price whenever it is zero or
	 * more.
	 */
	public ScriptItem(Script script, Medicine medicine, DocumentItem item) {

		this.script = script;
		this.medicine = medicine;

		this.diagnosis = item.getDiagnosis();

		this.price = item.getAmount();
		this.quantity = item.getQuantity();
		this.medicalAidContribution = item.getMedAidAmount();
		this.patientDue = item.getPatientAmount();
		this.levy = item.getLevy();

	}

	/**
	 * Loads by code on first use; if the cache lookup fails the error is logged, null is returned
	 * and the next call tries again.
	 */
	public Medicine getMedicine() {

		if (this.medicine == null && this.medicineCode != null)
			try {
				this.medicine = Medicine.getMedicine(this.medicineCode);
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
		return this.medicine;

	}

	public void setMedicine(Medicine medicine) {

		// Exclusion is false when there is no medicine or no rule.
		this.excluded = medicine != null && this.dispensingRule != null ? this.dispensingRule
		    .isMedicineExcluded(medicine)
		    : false;

		setMedicine(medicine, this.excluded);

		// The name is set even when the delegate returned early because the medicine code did not
		// change.
		if (medicine != null) this.medicineName = medicine.getName();

	}

	public void setMedicine(Medicine medicine, boolean excluded) {

		// Same code as the current medicine: quantity and prices are kept as they are.
		if (this.medicine != null && medicine != null
		    && this.medicine.getCode().equals(medicine.getCode())) return;

		this.medicine = medicine;

		this.excluded = excluded;

		// -1 makes recalculate fall back to the medicine's standard dispensing quantity.
		this.quantity = -1;

		reset();

	}

	private void reset() {

		// Treats a zero quantity like an unset one, so recalculate replaces it with the default
		// quantity.
		if (this.quantity == 0) this.quantity = -1;

		resetPrice();

		if (this.dispensingRule != null) recalculate();

	}

	/**
	 * Derives every amount from the base price, which is the explicit price or else the default
	 * price. Example: no explicit price, default 100, contribution 80 gives patientDue = max(0,
	 * 100 - 80) = 20.
	 */
	public void recalculate() {

		// getMedicine may load the medicine by code here; with none, all amounts keep their old
		// values.
		if (getMedicine() == null) return;

		if (this.quantity < 0) this.quantity = getDefaultQuantity();

		// The default price is only fetched again after resetPrice has made it negative.
		if (this.defaultPrice < 0)
			this.defaultPrice = Utils.roundDecimalValue(this.dispensingRule
			    .getDefaultPrice(this.medicine, this.quantity, false));

		double basePrice = this.price < 0 ? this.defaultPrice : this.price;

		// On an authorised script the item's own base price stands as the medical-aid price;
		// otherwise the rule prices it, told whether an authorisation code is present. Excluded
		// items get zero either way.
		if (this.getScript().isAuthorised()) this.medAidPrice = this.excluded ? 0.0
		    : basePrice;
		else
			this.medAidPrice = this.excluded ? 0 : Utils
			    .roundDecimalValue(this.dispensingRule.getMedicalAidPrice(
			        this.medicine, this.quantity, false, isAuthorised()));

		// Amount by which the base price falls below the rule's standard price, never negative:
		// base 80 against standard 90 gives 10, base 100 against 90 gives 0.
		this.writeOff = Math.max(0, -(basePrice - this.dispensingRule
		    .getStandardPrice(this.medicine, this.quantity)));

		// Discount is always zero after a recalculation; the levy is the rule's co-payment on the
		// medical-aid price.
		this.levy = 0;

		this.discount = 0;

		if (medicine != null)
			this.levy = this.dispensingRule.getItemCoPayment(medicine, medAidPrice);

		this.medicalAidContribution = this.dispensingRule == null ? Utils
		    .roundDecimalValue(Math.max(0, Math.min(basePrice, this.medAidPrice)))
		    : this.dispensingRule.getMedicalAidContribution(this, this.medAidPrice);

		// Rounded and floored at zero, so a contribution above the base price leaves the patient
		// owing nothing.
		this.patientDue = Utils.roundDecimalValue(Math.max(0, basePrice
		    - this.medicalAidContribution));

	}

	/**
	 * A blank or whitespace-only authorisation code counts as none.
	 */
	private boolean isAuthorised() {

		if (this.script.getAuthorisationCode() != null
		    && this.script.getAuthorisationCode().trim().length() > 0) return true;

		return false;

	}

	private void resetPrice() {

		this.defaultPrice = -1;
		this.medAidPrice = -1;
		this.price = -1;

	}

	/**
	 * Reads the field directly, so this gives 0 while the medicine is known only by its code.
	 */
	public double getDefaultQuantity() {

		if (this.medicine == null) return 0;
		return this.medicine.getStandardDispensingQty();

	}

	/**
	 * Asks the rule afresh rather than returning the stored medAidPrice, so on an authorised
	 * script it can differ from the value recalculate stored.
	 */
	public double getMedicalAidPrice() {

		if (this.getMedicine() != null && !this.excluded
		    && this.dispensingRule != null) return this.dispensingRule
		    .getMedicalAidPrice(this.medicine, this.getQuantity(), false,
		        isAuthorised());

		return 0;

	}

	public String getMedicineName() {

		// The stored name is refreshed from the medicine only while the descriptor has no name of
		// its own.
		if (this.medicineDescriptor == null
		    || this.medicineDescriptor.getName() == null
		    || this.medicineDescriptor.getName().length() == 0)
			if (this.medicine != null) this.medicineName = this.medicine.getName();

		return this.medicineName;

	}

	public String getMedicineFullName() {

		// getMedicineDescriptor loads and caches the descriptor on first use.
		return this.getMedicineDescriptor() == null ? null : this.medicineDescriptor
		    .getName();

	}

	public boolean isPriceSet() {

		return this.price >= 0;

	}

	public double getPrice() {

		return this.isPriceSet() ? this.price : this.defaultPrice;

	}

	public double getDefaultPrice() {

		return this.defaultPrice;

	}

	public double getQuantity() {

		return this.quantity;

	}

	/**
	 * Passing -1 goes back to the default price on the next recalculation.
	 */
	public void setPrice(double price) {

		if (this.price == price) return;

		this.price = price;
		if (this.dispensingRule != null) recalculate();

	}

	public void setQuantity(double quantity) {

		// A new quantity clears every price, including an explicit one, so the default and
		// medical-aid prices are worked out again for that quantity.
		if (this.quantity != quantity) resetPrice();
		this.quantity = quantity;
		if (this.dispensingRule != null) recalculate();

	}

	public void setDispensingRule(DispensingRule dispensingRule) {

		this.dispensingRule = dispensingRule;

	}

	public double getWriteOff() {

		return this.writeOff;

	}

	public boolean isExcluded() {

		return this.excluded;

	}

	public double getMedicalAidContribution() {

		return this.medicalAidContribution;

	}

	public double getPatientDue() {

		return this.patientDue;

	}

	public String getDosageInstructions() {

		return this.dosageInstructions;

	}

	public void setDosageInstructions(String dosageInstructions) {

		this.dosageInstructions = dosageInstructions;

	}

	public void setSubstitutionAllowed(boolean substitutionAllowed) {

		this.substitutionAllowed = substitutionAllowed;

	}

	public boolean isSubstitutionAllowed() {

		return this.substitutionAllowed;

	}

	public double getDiscount() {

		return this.discount;

	}

	public double getLevy() {

		return this.levy;

	}

	public double getCoPayment() {

		return this.coPayment;

	}

	public void write() {

	}

	/**
	 * Writes the item row, replaces its diagnosis link, and for a repeat updates the original
	 * script's item. Needs a non-null medicine or medicine code. The diagnosis delete and insert do not use the
	 * given connection.
	 */
	public void write(Connection connection, int itemNo, String scriptNo)
	    throws IOException {

		// getPrice is written as the price, so the default price is stored when no explicit price
		// was set; the VAT column is null for a practice that is not VAT registered.
		CacheManager.executeCommand(connection, Strings.formatString(
		    "ScriptItem.Insert", SQLUtils.valueToParam(scriptNo), SQLUtils
		        .valueToParam(itemNo), SQLUtils.valueToParam(this.medicine != null ? this.medicine
		        .getCode() : this.medicineCode),
		    SQLUtils.valueToParam(this.dosageInstructions), SQLUtils
		        .valueToParam(this.getDosageDesc()), SQLUtils
		        .valueToParam(this.quantity), SQLUtils.valueToParam(this.defaultPrice),
		    SQLUtils.valueToParam(this.getPrice()), SQLUtils
		        .valueToParam(this.medAidPrice), SQLUtils.valueToParam(this.writeOff),
		    SQLUtils.valueToParam(this.substitutionAllowed), SQLUtils
		        .valueToParam(this.repeats), SQLUtils.valueToParam(this.ofRepeats),
		    SQLUtils.valueToParam(this.originalScriptNo), SQLUtils
		        .valueToParam(getVAT(this.getPrice()))));

		// The same parameters serve both the delete and the insert; with no diagnosis the code
		// passed is null.
		Object[] os = new Object[] { SQLUtils.valueToParam(scriptNo),
		    SQLUtils.valueToParam(itemNo),
		    SQLUtils.valueToParam(diagnosis == null ? null : diagnosis.getFullCode()) };

		CacheManager.executeCommand(Strings.formatString(
		    "ScriptItemDiagnosis.Delete", os));

		CacheManager.executeCommand(Strings.formatString(
		    "ScriptItemDiagnosis.Insert", os));

		// Only a repeat copies its repeat count onto the original script's item.
		if (this.originalScriptNo != null)
			CacheManager.executeCommand(connection, Strings.formatString(
			    "ScriptItemOriginal.Update", SQLUtils.valueToParam(this.originalScriptNo),
			    SQLUtils.valueToParam(this.originalItemNo), SQLUtils
			        .valueToParam(this.repeats), SQLUtils
			        .valueToParam(this.originalScriptNo)));

	}

	private Double getVAT(double amount) {

		// Null when the practice is not VAT registered.
		if (Practice.getInstance().isVATRegistered()) return Utils.getVAT(amount, 3);

		return null;

	}

	private String getDosageDesc() {

		final Object units = null;

		// A duration of 7 gives "7D"; a negative duration gives "".
		final String desc = this.dosageDuration >= 0 ? Integer
		    .toString(this.dosageDuration) + "D" : "";

		return desc;

	}

	public Script getScript() {

		return this.script;

	}

	public int getDosageDuration() {

		return this.dosageDuration;

	}

	public void setDosageDuration(int dosageDuration) {

		this.dosageDuration = dosageDuration;

	}

	public void setDiagnosis(Diagnosis diagnosis) {

		this.diagnosis = diagnosis;

	}

	public Diagnosis getDiagnosis() {

		return this.diagnosis;

	}

	public int getRepeats() {

		return this.repeats;

	}

	public int getOfRepeats() {

		return this.ofRepeats;

	}

	public String getRepeatString() {

		// Repeats 2 of 5 gives "2 of 5", repeats 2 with ofRepeats 0 gives "2", and no repeats
		// gives null.
		if (this.repeats > 0 && this.ofRepeats > 0) return this.repeats + " of "
		    + this.ofRepeats;
		else if (this.repeats > 0) return this.repeats + "";

		return null;

	}

	public void setRepeats(int repeats) {

		this.repeats = repeats;

	}

	public void setOfRepeats(int ofRepeats) {

		this.ofRepeats = ofRepeats;

	}

	/**
	 * Builds one item per returned row; no dispensing rule is set on them, so the stored amounts
	 * stand until a rule is set and a recalculation happens.
	 */
	public static ScriptItem[] getItemsForScript(Script script)
	    throws CacheException {

		Object[][] fields = CacheManager.executeQuery(Strings.formatString(
		    "ScriptItem.GetItemsForScript", SQLUtils.valueToParam(script.getNumber())));

		ScriptItem[] items = new ScriptItem[fields.length];

		for (int i = 0; i < fields.length; i++) {

			items[i] = new ScriptItem(script);

			items[i].readFromArray(fields[i]);

		}

		return items;

	}

	private void readFromArray(Object[] fields) {

		// The first two columns are not read; the column order below has to match the query's.
		int i = 2;

		this.medicineCode = SQLUtils.fieldToString(fields[i++]);

		this.dosageInstructions = SQLUtils.fieldToString(fields[i++]);

		String dosageDurationString = SQLUtils.fieldToString(fields[i++]);
		// Strips the trailing unit letter that getDosageDesc appended, so "7D" gives 7; an empty
		// value gives 0, not -1, so such an item is written back as "0D".
		this.dosageDuration = dosageDurationString.length() == 0 ? 0
		    : SQLUtils.fieldToInt(dosageDurationString.substring(0, dosageDurationString
		        .length() - 1));

		this.quantity = SQLUtils.fieldToDouble(fields[i++]);

		this.defaultPrice = SQLUtils.fieldToDouble(fields[i++]);

		this.price = SQLUtils.fieldToDouble(fields[i++]);

		this.medAidPrice = SQLUtils.fieldToDouble(fields[i++]);

		this.writeOff = SQLUtils.fieldToDouble(fields[i++]);

		this.substitutionAllowed = SQLUtils.fieldToBoolean(fields[i++]);

		this.repeats = SQLUtils.fieldToInt(fields[i++]);

		this.ofRepeats = SQLUtils.fieldToInt(fields[i++]);

		// One column between the repeat count and the VAT is skipped.
		i++;

		// Not stored, so it is derived again: price 100 with medical-aid price 80 gives 80.
		// patientDue is not restored here and stays 0.
		this.medicalAidContribution = Math.max(0, Math.min(this.price,
		    this.medAidPrice));

		this.vat = SQLUtils.fieldToString(fields[i++]);
		final String diagnosisCode = SQLUtils.fieldToString(fields[i++]);

		// A failed lookup is logged and leaves the diagnosis null.
		if (diagnosisCode.length() > 0) try {
			this.diagnosis = Diagnosis.getDiagnosis(diagnosisCode);
		} catch (CacheException e) {
			LogUtils.logException(e);
		}

	}

	/**
	 * @see za.co.galdafen.billing.BillSubItem#getCode()
	 */
	public String getCode() {

		return null;

	}

	/**
	 * @see za.co.galdafen.billing.BillSubItem#getDescription()
	 */
	public String getDescription() {

		return this.getMedicine() == null ? null : this.medicine.getFullName();

	}

	public String getScriptDescription() {

		if (this.getMedicine() == null) return null;

		// The text before the decimal point is used, so 30.0 prints as "30" and 2.5 as "2".
		final String[] ss = Double.toString(this.quantity).split("\\.");

		final AbbreviationExpander expander = new AbbreviationExpander(
		    this.medicine.getVariant() + " : " + ss[0] + " "
		        + this.medicine.getPresentationDescription(), "ENGLISH");

		// The variant, quantity and presentation text go through AbbreviationExpander in English
		// and are appended to the name in brackets.
		return "(" + this.medicine.getName() + " " + expander.decode(0) + ")";

	}

	public ScriptItem copyTo(Script script) {

		// The cached descriptor, the VAT string and the item array are not copied; the copy builds
		// its own on demand.
		ScriptItem scriptItem = new ScriptItem(script);

		scriptItem.medicineCode = this.medicineCode;
		scriptItem.medicine = this.medicine;
		scriptItem.medicineName = this.medicineName;

		scriptItem.excluded = this.excluded;
		scriptItem.quantity = this.quantity;
		scriptItem.price = this.price;
		scriptItem.defaultPrice = this.defaultPrice;
		scriptItem.medAidPrice = this.medAidPrice;
		scriptItem.discount = this.discount;
		scriptItem.levy = this.levy;
		scriptItem.writeOff = this.writeOff;
		scriptItem.substitutionAllowed = this.substitutionAllowed;

		scriptItem.patientDue = this.patientDue;
		scriptItem.medicalAidContribution = this.medicalAidContribution;
		scriptItem.coPayment = this.coPayment;

		scriptItem.script = script;
		scriptItem.dosageInstructions = this.dosageInstructions;
		scriptItem.dosageDuration = this.dosageDuration;

		scriptItem.dispensingRule = this.dispensingRule;

		scriptItem.diagnosis = this.diagnosis;

		scriptItem.repeats = this.repeats;
		scriptItem.ofRepeats = this.ofRepeats;

		scriptItem.originalScriptNo = this.originalScriptNo;
		scriptItem.originalItemNo = this.originalItemNo;

		// The loaded and dirty flags carry over only when the copy stays on a script with the same
		// number or the source has no script.
		if (this.script == null
		    || script.getNumber().equals(this.script.getNumber())) {

			scriptItem.loaded = this.loaded;
			scriptItem.dirty = this.dirty;

		}

		return scriptItem;

	}

	protected void copyToItemArray() {

		final String seqStr = "select nextval('next_doc_item_id_seq')";

		try {
			// Every call takes a new id from the sequence; if that fails the exception is shown
			// and the slot keeps its previous value.
			this.itemArray[0] = CacheManager.executeScalar(seqStr);
		} catch (CacheException e) {
			Application.showException(e);
		}

		this.itemArray[6] = 5;

		this.itemArray[8] = this.getCode();
		this.itemArray[9] = this.getDescription();

		this.itemArray[12] = this.getQuantity();
		this.itemArray[14] = this.getPrice();

		// VAT is worked out separately for the price, the patient amount and the medical-aid
		// contribution.
		this.itemArray[15] = Practice.getInstance().getVat(this.getPrice());
		this.itemArray[20] = this.patientDue;
		this.itemArray[21] = Practice.getInstance().getVat(this.patientDue);

		this.itemArray[19] = this.getWriteOff();

		this.itemArray[17] = this.medicalAidContribution;
		this.itemArray[18] = Practice.getInstance().getVat(
		    this.medicalAidContribution);

		this.itemArray[22] = this.defaultPrice;

		this.itemArray[25] = this.getDiagnosis() == null ? null : this
		    .getDiagnosis().getCode();

		// Needs a medicine: getMedicine must return one here.
		this.itemArray[40] = this.getMedicine().getCode();

		this.itemArray[41] = this.dosageInstructions;
		this.itemArray[29] = this.dosageDuration;

		this.itemArray[16] = this.levy;

	}

	/**
	 * Refills and returns the same array instance each time, so an earlier caller's array also
	 * shows the new values and id.
	 */
	public Object[] getItemArray() {

		this.copyToItemArray();

		return this.itemArray;

	}

	public void setOriginalScriptNo(String originalScriptNo) {

		this.originalScriptNo = originalScriptNo;

	}

	public void setOriginalItemNo(int originalItemNo) {

		this.originalItemNo = originalItemNo;

	}

	public String getVat() {

		return vat;

	}

	/**
	 * Runs the named command for this practice and date range on the caller's connection.
	 */
	public static void removeVATForPeriod(Connection connection, Date startDate,
	    Date endDate) {

		CacheManager.executeCommand(connection, Strings.formatString(
		    "ScriptItem.RemoveVATAmounts", SQLUtils.valueToParam(Practice
		        .getInstance().getId()), SQLUtils.valueToParam(startDate), SQLUtils
		        .valueToParam(endDate)));

	}

	/**
	 * Counterpart of removeVATForPeriod, with the same practice and date-range parameters.
	 */
	public static void addVATForPeriod(Connection connection, Date startDate,
	    Date endDate) {

		CacheManager.executeCommand(connection, Strings.formatString(
		    "ScriptItem.AddVATAmounts", SQLUtils.valueToParam(Practice.getInstance()
		        .getId()), SQLUtils.valueToParam(startDate), SQLUtils
		        .valueToParam(endDate)));

	}

	public MedicineDescriptor getMedicineDescriptor() {

		// Cached once found; while no medicine is known it stays null and is tried again on the
		// next call.
		if (this.medicineDescriptor == null) {

			final Medicine medicine = this.getMedicine();

			if (medicine != null)
				this.medicineDescriptor = MedicineDescriptor.get(medicine);

		}

		return this.medicineDescriptor;

	}

	public void setMedicineDescriptor(MedicineDescriptor medicineDescriptor) {

		this.medicineDescriptor = medicineDescriptor;

	}

}
