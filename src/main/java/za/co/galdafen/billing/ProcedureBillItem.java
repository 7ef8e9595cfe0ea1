package za.co.galdafen.billing;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.MedicalAidSettings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * A bill item specifying a procedure.
 * 
 */
public class ProcedureBillItem extends ModifiableBillItem {

	private static final int UOM_UNITS = 0;

	/** The procedure that this bill item represents. */
	protected Procedure procedure;
	/**
	 * The modifiers used for price modification (i.e. their prices are added
	 * to <code>price</code> by {@link #getPrice()}).
	 */
	protected List<ModifierBillItem> priceModifiers = new ArrayList<ModifierBillItem>(1);
	/** The list of modifiers that result in additional items being billed. */
	protected List<ModifierBillItem> billableModifiers = new
		ArrayList<ModifierBillItem>(1);
	/** Time the procedure started. Only used for time based procedures. */
	protected Date startTime;
	/** Time the procedure finished. Only used for time based procedures. */
	protected Date endTime;
	/** The procedure duration - in minutes. Only used for time based procedures. */
	protected int duration;
	/**
	 * Total of all modifier prices. This is added to <code>price</code>
	 * by {@link #getPrice()}.
	 */
	private double modifierTotal;
	/**
	 * Total of all medical aid contributions specified by modifiers. These will
	 * already have been added to <code>medAidContribution</code>.
	 */
	private double modifierContribution;

	public ProcedureBillItem(Bill bill) {
		super(bill);
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.ModifiableBillItem#getDescription()
	 */
	public String getDescription() {
		return description != null && description.length() != 0 ? description :
			getDefaultDescription();
		
	}
	
	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.ModifiableBillItem#getDefaultDescription()
	 */
	protected String getDefaultDescription() {
		if (procedure == null) {
			return "";
		}
		if (procedure.isTimeBased()) {
			return procedure.getName() + " (" + duration + " MIN)";
		} else {
			return procedure.getName();
		}
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.ModifiableBillItem#getCode()
	 */
	public String getCode() {
		return procedure == null ? getCodeFromDb() : procedure.getCode();
	}

	/**
	 * Get the procedure displayed on this item.
	 * 
	 * @return the procedure
	 */
	public Procedure getProcedure() {
		return procedure;
	}
	
	/**
	 * Set the procedure that this bill item represents. The price and description
	 * of the bill item will be recalculated.
	 * 
	 * @param procedure the procedure
	 */
	public void setProcedure(Procedure procedure) {
		// A custom description is kept only when the new procedure has the same code; a change of
		// code, or a null on either side, falls back to the default description.
		if (this.procedure == null 
				|| procedure == null 
				|| !this.procedure.getCode().equals(procedure.getCode())) {
			this.description = null;
		}
		this.procedure = procedure;
		// reset is called even when the code is unchanged so that prices depend on the new
		// procedure object.
		reset();
	}
	
	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.ModifiableBillItem#getQuantity()
	 */
	public double getQuantity() {
		return quantity;
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.ModifiableBillItem#getRule()
	 */
	public MedicalAidRule getRule() {
		return procedure != null && procedure.isConsultation() ? 
				bill.getMedicalAidOption().getConsultationRule(bill.getPlaceOfService()) :
					bill.getMedicalAidOption().getProcedureRule(bill.getPlaceOfService());
	}

	/**
	 * Get the contract rule for the procedure on this item.
	 * 
	 * @return the contract rule
	 */
	public ContractRule getContractRule() {
		// Without a consultation item on the bill there is no procedure group to look up, so no
		// contract rule is returned.
		return bill.getConsultationItem() != null ? 
				ContractRule.getContractRule(bill.getMedicalAidOption(), 
						bill.getPlaceOfService().ordinal(), 
						getProcGroup(),
						bill.getDateOfService(),
						Practice.getInstance().getType().getDiscipline()) :
					null;
	}

	/**
	 * Get the procedure group for the procedure on this item.
	 * 
	 * @return the procedure group
	 */
	private short getProcGroup(){
		String query = Strings.formatString("Consultations.GetProcGroup", 
				SQLUtils.valueToParam(Practice.getInstance().getType().
						getDiscipline()), 
						SQLUtils.valueToParam(bill.getConsultationItem().getCode()),
						SQLUtils.valueToParam(bill.getDateOfService()));
		try {
			return SQLUtils.fieldToShort(CacheManager.executeScalar(query));
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
		// 0 is returned when the lookup fails; the exception is only logged.
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.ModifiableBillItem#getDefaultPrice()
	 */
	public double getDefaultPrice() {
		return ((ProcedureRule)getRule()).getDefaultPrice(this);
	}
	
	/**
	 * Get the price for the procedure this item represents, taking into
	 * account the current charge rate.
	 * 
	 * @return the procedure price
	 */
	double getStandardProcedurePrice() {
		if (procedure == null) {
			return 0.0;
		}
		double price = getProcedurePrice(bill.getChargeRate());
		// NaN means the bill's charge rate has no price for this procedure, so the default charge
		// rate is tried instead.
		if (Double.isNaN(price)) {
			price = getProcedurePrice(bill.getDefaultChargeRate());
		}
		
		return price;
	}
	
	/**
	 * Get the price for the procedure held by this item, using the
	 * supplied charge rate.
	 * 
	 * @param chargeRate the charge rate to use
	 * 
	 * @return the procedure price
	 */
	double getProcedurePrice(String chargeRate) {
		if (procedure == null) {
			return 0.0;
		}
		return procedure.getPrice(chargeRate, getDuration(), bill.getDateOfService(), 
				bill.getPlaceOfService().ordinal());
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.ModifiableBillItem#getDefaultQuantity()
	 */
	public double getDefaultQuantity() {
		return 1.0;
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.ModifiableBillItem#getMedicalAidPrice()
	 */
	public double getMedicalAidPrice() {
		return ((ProcedureRule)getRule()).getMedicalAidPrice(this);
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.BillItem#getType()
	 */
	public int getType() {
		return TYPE_PROCEDURE;
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.ModifiableBillItem#writeExtraFields
	 * 	(java.sql.Connection)
	 */
	@Override
	protected void writeExtraFields(Connection con) throws 
			ValidationException, IOException {
		// A time row is written only for items with a start time; non-time-based items write only
		// their modifiers.
		if (startTime != null) { //write the procedure time details, if any
			CacheManager.executeCommand(con, Strings.formatString("ProcedureBillItem.Insert", 
					SQLUtils.valueToParam(getBill().getBillNumber()), 
					SQLUtils.valueToParam(itemNo), 
					SQLUtils.timeToParam(startTime),
					SQLUtils.timeToParam(endTime),
					SQLUtils.valueToParam(duration)));
		}

		writeModifiers(con);
	}

	/**
	 * Write the modifier details to the database.
	 * 
	 * @param con the database connection
	 * @throws CacheException exception
	 */
	private void writeModifiers(Connection con) 
			throws CacheException {
		// Slots 0 and 1 identify the item and stay fixed; slots 2 to 9 are overwritten for each
		// modifier before its command runs.
		Object[] params = {
				SQLUtils.valueToParam(bill.getBillNumber()), 
				SQLUtils.valueToParam(itemNo),
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null
				};
		for (ModifierBillItem m : priceModifiers) {
			params[2] = SQLUtils.valueToParam(m.getCode());
			params[3] = SQLUtils.valueToParam(m.getDescription());
			params[4] = SQLUtils.valueToParam(m.getPrice());
			params[5] = SQLUtils.valueToParam(m.getMedicalAidContribution());
			params[6] = SQLUtils.valueToParam(m.getStartTime());
			params[7] = SQLUtils.valueToParam(m.getEndTime());
			params[8] = SQLUtils.valueToParam(m.getDuration());
			params[9] = SQLUtils.valueToParam(m.getSiblingId());
			CacheManager.executeCommand(con, Strings.formatString
					("ProcedureBillItem.WriteModifier", params));
		}
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.ModifiableBillItem#readFromArray(java.lang.Object[])
	 */
	@Override
	public int readFromArray(Object[] row) {
		// The code is taken from the raw row before super.readFromArray consumes it, and the
		// procedure is only looked up when the code is non-empty.
		String code = SQLUtils.fieldToString(row[4]);
		
		int newIdx = super.readFromArray(row);
		//now pull the procedure
		if (code.length() > 0) {
			procedure = Procedure.getProcedure(code, 
					getBill().getProcedureSourceList(), 
					bill.getDefaultChargeRate(),
					getBill().getDateOfService(),
					(getBill().getMedicalAidOption().isPrivate() || getBill().getMedicalAidOption().isInsuranceMedical()||getBill().getMedicalAidOption().isCompany()),
					bill.getPlaceOfService(),
					bill.getProcedureUnitList());
		}
		//now for modifiers
		try {
			// Modifiers are loaded after the common fields so that the price they adjust has
			// already been read; a cache failure is logged and leaves the item with no price
			// modifiers.
			loadModifiers();
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
		
		return readExtraFields(row, newIdx);
	}

	/**
	 * Read procedure specific fields from the database.
	 * 
	 * @param row a database row to read from. If it holds no procedure
	 * 			specific fields, they are read from the database.
	 * @param idx the index where the final common fields end
	 * @return the new field index after reading
	 */
	protected int readExtraFields(Object[] row, int idx) {
		// A row longer than the common fields carries the start time, end time and duration
		// inline; otherwise they are fetched with a separate query. A null duration is read as 0.
		if (idx < row.length) {
			startTime = SQLUtils.fieldToDate(row[idx++]);
			endTime = SQLUtils.fieldToDate(row[idx++]);
			duration = SQLUtils.fieldToInt(row[idx] == null ? Integer.valueOf(0) : row[idx]);
			idx++;
		} else {
			String query = 
				Strings.formatString("ProcedureBillItem.Get",
						SQLUtils.valueToParam(billNo),
						SQLUtils.valueToParam(itemNo));
			try {
				Object[][] res = CacheManager.executeQuery(query);
				// When no time row exists the time fields keep their current values and idx is
				// returned unchanged.
				if (res.length > 0) {
					startTime = SQLUtils.fieldToDate(res[0][0]);
					endTime = SQLUtils.fieldToDate(res[0][1]);
					duration = SQLUtils.fieldToInt(res[0][2] == null ? 
									Integer.valueOf(0) : res[0][2]);
				}
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
			
		}
		return idx;
	}
	
	/**
	 * Load the modifier details from the database.
	 * 	
	 * @throws CacheException exception
	 */
	private void loadModifiers() throws CacheException {
		Object[][] details = CacheManager.executeQuery(Strings.formatString
				("ProcedureBillItem.GetPriceModifiers",
						SQLUtils.valueToParam(billNo),
						SQLUtils.valueToParam(itemNo)));
		// modifierTotal and modifierContribution are added to, not reset, so calling this twice on
		// the same item would count the loaded modifiers twice.
		priceModifiers = new ArrayList<ModifierBillItem>(details.length);
		for (int i = 0; i < details.length; i++) {
			ModifierBillItem m = ModifierBillItem.createFromArray(this, details[i]);
			priceModifiers.add(m);
			modifierTotal += m.getPrice();
			modifierContribution += m.getMedicalAidContribution();
		}
		//remove the modifier prices from the price
		price -= modifierTotal;
		price = Utils.roundDecimalValue(price);
	}
	
	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.ModifiableBillItem#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o == null || !(o instanceof ProcedureBillItem)) {
			return false;
		} else {
			// Two items without a procedure are never equal unless they are the same object.
			return ((BillItem)o).getBill().equals(getBill()) &&
				procedure != null && procedure.equals(((ProcedureBillItem)o).
						getProcedure()) && itemNo == 
								((ProcedureBillItem)o).getItemNo();
		}
	}
	
	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.ModifiableBillItem#hashCode()
	 */
	public int hashCode() {
		if (procedure != null && bill != null) {
			// This hash stays consistent with equals, which compares the bill, procedure and item
			// number. Items without a procedure or bill fall back to the superclass hash.
			return (int)bill.getBillNumber() + procedure.hashCode() + itemNo;
		} else {
			return super.hashCode();
		}
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.ModifiableBillItem#addPriceModifier(
	 * 	za.co.galdafen.billing.ModifierBillItem)
	 */
	public void addPriceModifier(ModifierBillItem modifier) {
		assert(modifier != null);
		
		modifierTotal += modifier.getPrice();
		modifierContribution += modifier.getMedicalAidContribution();
		priceModifiers.add(modifier);
		// Both cached prices are cleared so that recalculate derives them again with the new
		// modifier included.
		defaultPrice = Double.NaN;
		medAidPrice = Double.NaN;
		recalculate();
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.ModifiableBillItem#removePriceModifier
	 * 	(za.co.galdafen.billing.ModifierBillItem)
	 */
	public void removePriceModifier(ModifierBillItem modifier) {
		// The totals are adjusted only when the modifier was actually in the list, so removing an
		// unknown modifier changes nothing. As in addPriceModifier, the cached prices are then
		// cleared and recalculated.
		if (priceModifiers.remove(modifier)) {
			modifierTotal -= modifier.getPrice();
			modifierContribution -= modifier.getMedicalAidContribution();
			defaultPrice = Double.NaN;
			medAidPrice = Double.NaN;
			recalculate();
		}
	}
	
	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.ModifiableBillItem#getPriceModifiers()
	 */
	public ModifierBillItem[] getPriceModifiers() {
		ModifierBillItem[] retval = new ModifierBillItem[priceModifiers.size()];
		priceModifiers.toArray(retval);
		return retval;
	}
	
	public int getPriceModifierCount() {
		return priceModifiers.size();
	}
	
	

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.ModifiableBillItem#writeToOutputStream
	 * 	(java.io.OutputStream)
	 */
	@Override
	public void writeToOutputStream(OutputStream stream) throws IOException {
		DataOutputStream dout = createDataOutputStream(stream);
		dout.writeShort(getItemNo());
		//82 practice: the "82" code prefix is only kept if the medical aid
		//settings ask for it
		MedicalAidSettings ms;
		// In a practice with type code "82", a code that starts with "82" has those two characters
		// removed unless the medical aid settings ask for the prefix. Codes shorter than two
		// characters are written as they are.
		if(Practice.getInstance().getType().getTypeCode().equals("82")){
			ms = MedicalAidSettings.get(bill.getMedicalAidOption());
			if(getCode()!=null && getCode().length()>1){
				if((getCode().substring(0,2).equals("82"))){
					if(ms.isUse82Prefix())
						dout.writeUTF(getCode());
					else
						dout.writeUTF(getCode().substring(2, getCode().length()));
				}else{
					dout.writeUTF(getCode());
				}
			}else{
				dout.writeUTF(getCode());
			}
		}else{
			dout.writeUTF(getCode());
		}
		dout.writeShort(getType());
		dout.writeUTF(getAuthorisationNumber() == null ? "" : 
			getAuthorisationNumber());
		dout.writeDouble(getClaimQuantity());
		dout.writeDouble(getDiscount());
		dout.writeDouble(Utils.roundDecimalValue(getClaimPrice()));
		//diagnosis code
		dout.writeUTF(diagnosis == null ? "" : diagnosis.getCode());
		//diagnosis type/pmb
		dout.writeByte(0);
		// The description is written only when it changed, and the flag tells the reader whether a
		// string follows.
		boolean descriptionChanged = hasDescriptionChanged();
		dout.writeBoolean(descriptionChanged);
		if (descriptionChanged) {
			dout.writeUTF(description);
		}
		//writing time and price modifier details
		dout.writeShort(getPriceModifierCount());
		dout.writeBoolean(startTime != null);
		if (startTime != null) {
			// startTime is never null inside this block, but a missing end time is sent as
			// Long.MIN_VALUE.
			dout.writeLong(startTime == null ? Long.MIN_VALUE : startTime.getTime());
			dout.writeLong(endTime == null ? Long.MIN_VALUE : endTime.getTime());
			dout.writeInt(getDuration());
		}
		for (ModifierBillItem m : priceModifiers) {
			dout.writeUTF(m.getCode());
			dout.writeUTF(m.getDescription());
			// Modifier prices are written as 0.0, since the item's claim price written above
			// already includes them.
			dout.writeDouble(0.0);
			dout.writeDouble(m.getMedicalAidContribution());
			Date start = m.getStartTime();
			Date end = m.getEndTime();
			dout.writeLong(start == null ? Long.MIN_VALUE : start.getTime());
			dout.writeLong(end == null ? Long.MIN_VALUE : end.getTime());
			dout.writeInt(m.getDuration());
			dout.writeDouble(m.getUnits());
			//unused byte
			dout.writeByte(0);
		}
	}

	public ModifierBillItem getPriceModifier(int idx) {
		return priceModifiers.get(idx);
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.ModifiableBillItem#addBillableModifier
	 * 	(za.co.galdafen.billing.ModifierBillItem)
	 */
	public void addBillableModifier(ModifierBillItem m) {
		m.setParent(this);
		// The modifier is recalculated after its parent is set, since its price may depend on the
		// parent.
		m.recalculate();
		billableModifiers.add(m);
	}
	
	public void removeBillableModifier(ModifierBillItem m) {
		m.setParent(null);
		billableModifiers.remove(m);
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.ModifiableBillItem#getBillableModifiers()
	 */
	public ModifierBillItem[] getBillableModifiers() {
		ModifierBillItem[] retval = new ModifierBillItem[billableModifiers.size()];
		billableModifiers.toArray(retval);
		return retval;
	}

	public double getUnmodifiedMedicalAidContribution() {
		return Utils.roundDecimalValue(getMedicalAidContribution() - modifierContribution);
	}
	
	public double getUnmodifiedPrice()
	{
		return Utils.roundDecimalValue(getPrice()-modifierTotal);
	}
	
	public String getPriceModifierCodes() {
		StringBuilder codes = new StringBuilder(5);
		Iterator<ModifierBillItem> modifiers = priceModifiers.iterator();
		while (modifiers.hasNext()) {
			codes.append(modifiers.next().getCode());
			if (modifiers.hasNext()) {
				codes.append(", ");
			}
		}
		return codes.toString();
	}

	/**
	 * Load all billable modifiers (i.e. those modifiers which result in other
	 * items being billed), if not already loaded.
	 * 
	 * @throws CacheException
	 */
	protected void loadBillableModifiers() throws CacheException {
		// An empty list counts as not loaded, so an item with no billable modifiers queries the
		// database on every call.
		if (billableModifiers != null && billableModifiers.size() > 0) {
			return;
		}
		
		Object[] params = {
				SQLUtils.valueToParam(getBillNumber()),
				SQLUtils.valueToParam(itemNo)};
		
		//load the modifier details from the bill items table
		Object[][] rows = CacheManager.executeQuery(
				Strings.formatString("ProcedureBillItem.GetBillableModifiers", 
				params));
		
		//load the modifier details from the bill modifier items table
		Object[][] rows2 = CacheManager.executeQuery(
				Strings.formatString("ProcedureBillItem.GetBMIBillableModifiers", 
				params));
		
		// Rows from both tables go into one list, with those from the bill items table first.
		billableModifiers = new ArrayList<ModifierBillItem>(
				rows.length + rows2.length);
		ModifierBillItem item;
		for (int i = 0; i < rows.length; i++) {
			item = new ModifierBillItem(getBill());
			item.setParent(this);
			item.readFromArray(rows[i]);
			billableModifiers.add(item);
		}
		
		for (int i = 0; i < rows2.length; i++) {
			item = new ModifierBillItem(getBill());
			item.setParent(this);
			item.readFromArray(rows2[i]);
			billableModifiers.add(item);
		}
	}
	
	/**
	 * Get the bill number for this item. This method checks to see
	 * if this item has been committed yet.
	 * 
	 * @return the bill number
	 */
	private final long getBillNumber() {
		// A negative billNo means the item has not been committed yet, so the bill's own number is
		// used instead.
		return billNo < 0 ? bill.getBillNumber() : billNo;
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.BillItem#getPrice()
	 */
	public double getPrice() {
		// The stored price, or the default price when none is set, excludes modifier prices, so
		// they are added on every read.
		return Utils.roundDecimalValue((isPriceSet() ? price : defaultPrice) + modifierTotal);
	}
	
	public double getUnitRate(String chargeRate){
		if (procedure == null)
			return 0.0;
		return procedure.getUnitValue(chargeRate, bill.getDateOfService(), 
				bill.getPlaceOfService().ordinal());
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.ModifiableBillItem#recalculate()
	 */
	@Override
	protected void recalculate() {
		if (startTime != null && endTime != null) {
			// The duration is in whole minutes and is truncated, so a span of 90 seconds gives 1
			// and 59 seconds gives 0. It is always derived from the two times and never kept from
			// a stored value.
			duration = (int)((endTime.getTime() - startTime.getTime()) / 60000);
		} else {
			duration = 0;
		}
		super.recalculate();
		// The write-off is how far the unmodified price falls below the rule's procedure price,
		// and is never negative. For example, an unmodified price of 80.00 against a rule price of
		// 100.00 gives 20.00.
		writeOff = Utils.roundDecimalValue(Math.max(0, -(getUnmodifiedPrice() - 
				((ProcedureRule)getRule()).getProcedurePrice(this))));
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.ModifiableBillItem#getModifierUsage()
	 */
	public char getModifierUsage() {
		return 'P';
	}

	/**
	 * Get the procedure duration - in minutes. Only valid for time based
	 * procedures.
	 * 
	 * @return the procedure duration - in minutes.
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * Get the end time. Only valid for time based procedures.
	 * 
	 * @return the end time
	 */
	public Date getEndTime() {
		return Utils.cloneDate(endTime);
	}
	
	/**
	 * Set the (required) start and (optional) end time for the procedure this
	 * item represents. If only a start time is required, the <code>end</code>
	 * parameter should be null.
	 *   
	 * @param start the procedure start time
	 * @param end the procedure end time
	 */
	public void setDuration(Date start, Date end) {
		startTime = Utils.cloneDate(start);
		endTime = Utils.cloneDate(end);
		defaultPrice = Double.NaN;
		recalculate();
	}

	/**
	 * Get the start time. Only valid for time based procedures.
	 * 
	 * @return the start time
	 */
	public Date getStartTime() {
		return Utils.cloneDate(startTime);
	}
	
	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.ModifiableBillItem#copy()
	 */
	public BillItem copy() {
		ProcedureBillItem retval = new ProcedureBillItem(bill);
		copyInto(retval, true);
		return retval;
	}
	
	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.ModifiableBillItem#copyInto(
	 * 	za.co.galdafen.billing.BillItem, boolean)
	 */
	protected void copyInto(BillItem item, boolean sameBill) {
		super.copyInto(item, sameBill);
		ProcedureBillItem pitem = (ProcedureBillItem)item;
		// The procedure and Date references are shared with the copy, while each modifier is
		// copied and given the new item as its parent.
		pitem.procedure = getProcedure();
		pitem.startTime = startTime;
		pitem.endTime = endTime;
		pitem.duration = duration;
		pitem.modifierTotal = modifierTotal;
		pitem.modifierContribution = modifierContribution;
		pitem.priceModifiers = new ArrayList<ModifierBillItem>(priceModifiers.size());		
		for(ModifierBillItem modifier : priceModifiers){
			// When the copy goes to another bill, the modifier copies are attached to the target
			// item's bill.
			ModifierBillItem cpy = new ModifierBillItem(sameBill ? 
					getBill() : item.getBill());
			modifier.copyInto(cpy, sameBill);
			cpy.setParent(pitem);
			pitem.priceModifiers.add(cpy);
		}
		pitem.billableModifiers = new ArrayList<ModifierBillItem>(billableModifiers.size());
		for (ModifierBillItem modifier : billableModifiers) {
			ModifierBillItem cpy = new ModifierBillItem(sameBill ? 
					getBill() : item.getBill());
			modifier.copyInto(cpy, sameBill);
			cpy.setParent(pitem);
			pitem.billableModifiers.add(cpy);
		}
	}
	
	public double getUnmodifiedPatientDue(){
		// The patient portion is never negative, even when the aid contribution is larger than the
		// price.
		return Math.max(0.0, Utils.roundDecimalValue(getUnmodifiedPrice() - getUnmodifiedMedicalAidContribution()));
	}
	
	public double getModifierTotal(){
		return modifierTotal;
	}
	
}
