/*
 * Represents a material line on a bill, priced through the medical aid option's materials rule and
 * acute dispensing rule. The material sets the description, the default quantity and the exclusion
 * flag, and setMaterial recomputes that flag before calling reset. recalculate derives the default
 * price, medical aid price, write-off, discount, levy, contribution and patient portion in that
 * order, each later value using earlier ones. Persistence writes the material code to a separate
 * table and to the output stream. Reading restores the material from an extra column or from a
 * separate scalar query.
 */
package za.co.galdafen.billing;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.logging.Logger;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Material;
import za.co.galdafen.data.Strings;
import za.co.galdafen.dispensing.DispensingRule;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class MaterialBillItem extends BillItem {
	protected Material material;

	private String materialName = "";
	private boolean excluded = false;
	/**
	 * Billing code; while it is null, getCode fills it from the option's or the practice's default
	 * material code.
	 */
	private String code;

	public MaterialBillItem(Bill bill) {
		super(bill);
	}

	/*---------------------------------------------------------------------------
	****** Getters and Setters
	---------------------------------------------------------------------------*/

	@Override
	public String getDescription() {
		// The description is cached after first use; setMaterial clears it so the next call takes
		// the new material's full name.
		if (description == null) {
			description = getDefaultDescription();
		}

		return description;
	}

	@Override
	protected String getDefaultDescription() {
		return material == null ? "" : material.getFullName();
	}

	@Override
	public String getCode() {
		if (code == null) {
			code = getMaterialCode();
		}
		return code;
	}
	
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Prefers the option's default material code and only then asks the practice type, based on
	 * the bill's procedure source list; a cache failure is logged and leaves null, so getCode
	 * tries again on its next call.
	 */
	private String getMaterialCode() {
		Practice practice;
		String code = null;

		code = bill.getMedicalAidOption().getDefaultMaterialCode();
		if (code != null) {
			return code;
		}

		try {
			practice = Practice.getInstance();
			code = practice.getType().getDefaultMaterialCode(bill.getProcedureSourceList());
		} catch (CacheException ex) {
			LogUtils.logException(ex);
		}

		return code;
	}

	public Material getMaterial() {
		return material;
	}

	public void setMaterial(Material material) {
		this.material = material;
		description = null;
		DispensingRule dispensingRule;

		dispensingRule = getDispensingRule();
		// Exclusion is false when there is no material or no acute dispensing rule; otherwise the
		// rule decides by material code.
		excluded = material == null || dispensingRule == null ? false : dispensingRule.isMedicineExcluded(material.getCode());

		reset();
	}

	public String getMaterialName() {
		// Falls back to the stored name when no material is set or the material's full name is
		// empty.
		if (material == null || material.getFullName().length() == 0) {
			return materialName;
		}

		return material.getFullName();
	}

	public void setMaterialName(String value) {
		materialName = value;
	}

	@Override
	public MedicalAidRule getRule() {
		return bill.getMedicalAidOption().getMaterialsRule(getBill().getPlaceOfService());
	}

	/*---------------------------------------------------------------------------
	****** Prices
	---------------------------------------------------------------------------*/
	@Override
	public double getMedicalAidPrice() {
		// Excluded materials, and items without a material or dispensing rule, have a medical aid
		// price of zero.
		if (material == null || excluded) {
			return 0.0;
		}

		DispensingRule rule = getDispensingRule();

		if (material == null || excluded || rule == null) {
			return 0.0;
		}
		return rule.getMedicalAidPrice(material, getQuantity(), true, isAuthorised());
	}

	@Override
	public double getDefaultPrice() {
		return material == null ? 0.0 : defaultPrice;
	}

	@Override
	public double getDefaultQuantity() {
		if (material == null) {
			return 0.0;
		}

		// A volume pack flag of 0 gives a quantity of one; any other flag gives the material's
		// dispensing pack size.
		return material.getVolumePackFlag() == 0 ? 1.0 : material.getDispensingPackSize();
	}

	/*---------------------------------------------------------------------------
	****** Information
	---------------------------------------------------------------------------*/
	private DispensingRule getDispensingRule() {
		return bill.getMedicalAidOption().getAcuteDispensingRule();
	}

	public boolean isExcluded() {
		return excluded;
	}

	/*---------------------------------------------------------------------------
	****** Boilerplate Code
	---------------------------------------------------------------------------*/
	@Override
	public int getType() {
		return TYPE_MATERIAL;
	}

	/*---------------------------------------------------------------------------
	****** Read/Write
	---------------------------------------------------------------------------*/
	@Override
	protected void writeExtraFields(Connection connection) throws ValidationException, IOException {
		// Needs a material; its code is stored against the bill number and item number.
		CacheManager.executeCommand(connection,
				Strings.formatString("MaterialBillItem.Insert",
				SQLUtils.valueToParam(bill.getBillNumber()),
				SQLUtils.valueToParam(itemNo),
				SQLUtils.valueToParam(material.getCode())));

		// A cache failure while adding to favourites is logged and does not stop the write.
		try {
			material.addToFavourites();
		} catch (CacheException ex) {
			LogUtils.logException(ex);
		}
	}

	@Override
	public void writeToOutputStream(OutputStream os) throws IOException {
		super.writeToOutputStream(os);
		DataOutputStream dos = createDataOutputStream(os);
		// The material code follows the base fields, so a reader must take it from that position.
		dos.writeUTF(material.getCode());
	}

	@Override
	public int readFromArray(Object[] row) {
		int loop = super.readFromArray(row);
		// Column 4 is read as the billing code whenever the row has at least five columns,
		// whatever position the base reader stopped at.
		code = row.length < 5 ? null : SQLUtils.fieldToString(row[4]);
		// A column past the base fields carries the material code; without one, the material is
		// looked up by bill number and item number with a separate query.
		if (loop < row.length) {
			String materialCode = SQLUtils.fieldToString(row[loop++]);
			// An empty code leaves the material unset.
			if (materialCode.length() > 0) {
				try {
					material = Material.getMaterial(materialCode);
				} catch (CacheException ex) {
					LogUtils.logException(ex);
				}
			}
		} else {
			String sql = Strings.formatString("MaterialBillItem.GetMaterial",
					SQLUtils.valueToParam(getBill().getBillNumber()),
					SQLUtils.valueToParam(itemNo));

			try {
				Object obj = CacheManager.executeScalar(sql);
				if (obj != null) {
					material = Material.getMaterial(SQLUtils.fieldToString(obj));
				}
			} catch (CacheException ex) {
				Logger.getLogger(getClass().getName()).severe("An Unexpected Error occurred.\n" + ex.getLocalizedMessage());
				LogUtils.logException(ex);
			}
		}

		return loop;
	}

	/*---------------------------------------------------------------------------
	****** Comparison
	---------------------------------------------------------------------------*/
	@Override
	public boolean equals(Object obj) {
		// Equality needs the same bill and equal non-null materials, so two items without a
		// material never compare equal.
		return obj != null && obj instanceof MaterialBillItem && ((BillItem) obj).getBill().equals(getBill()) && getMaterial() != null
			&& material.equals(((MaterialBillItem) obj).getMaterial());
	}

	@Override
	public int hashCode() {
		// Offsets the material's hash by 3 to agree with equals; items without a material use the
		// base hash.
		return getMaterial() == null ? super.hashCode() : 3 + material.hashCode();
	}

	@Override
	protected void recalculate() {
		// Without a material nothing is recalculated, and the earlier values stay.
		if (material == null) {
			return;
		}

		MaterialsRule rule = (MaterialsRule) getRule();
		double price;

		// A negative quantity counts as unset and is replaced by the default quantity.
		if (quantity < 0) {
			quantity = getDefaultQuantity();
		}
		// The rule's default price is computed only while defaultPrice is NaN, so an existing
		// value is kept.
		if (Double.isNaN(defaultPrice)) {
			defaultPrice = Utils.roundDecimalValue(rule.getDefaultPrice(material, quantity, isAuthorised()));
		}
		price = getPrice();

		// The medical aid price is capped at the item price: a price of 100 against a rule price
		// of 120 gives 100.
		medAidPrice = Utils.roundDecimalValue(Math.min(price, rule.getMedicalAidPrice(material, quantity, isAuthorised())));
		// Write-off is how far the price falls below the standard price, never negative: a price
		// of 80 against 100 gives 20, and a price of 120 gives 0.
		writeOff = Math.max(0.0, -(price - rule.getStandardPrice(material, quantity)));
		discount = Utils.roundDecimalValue(rule.getDiscount(price));
		levy = Utils.roundDecimalValue(rule.getItemLevies(price));

		// Authorised items carry no levy.
		if (authorisationNumber != null && authorisationNumber.length() > 0) {
			levy = 0.0;
		}

		// The contribution is based on the medical aid price less levy and discount, and the
		// patient owes the rest, never below zero: a price of 100 with a contribution of 70 and a
		// discount of 5 leaves 25.
		medicalAidContribution = rule.getDispensingRule().getMedicalAidContribution(this, medAidPrice - levy - discount);
		patientDue = Math.max(0.0, price - medicalAidContribution - discount);
	}

	/*
	*** Clone
	 */
	@Override
	public BillItem copy() {
		MaterialBillItem item = new MaterialBillItem(bill);
		this.copyInto(item, true);
		return item;
	}

	/*
	**** Copy into Object from this one.
	 */
	@Override
	protected void copyInto(BillItem item, boolean fullSpec) {
		// Material, name, exclusion and code are assigned directly, so the copy keeps the same
		// exclusion flag without going through setMaterial.
		super.copyInto(item, fullSpec);

		MaterialBillItem billItem = (MaterialBillItem) item;
		billItem.material = material;
		billItem.materialName = materialName;
		billItem.excluded = excluded;
		billItem.code = code;
	}
}
