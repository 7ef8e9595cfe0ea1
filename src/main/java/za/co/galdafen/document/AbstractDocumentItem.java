package za.co.galdafen.document;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.Modifier;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Material;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

/**
 * AbstractDocumentItem defines the attributes, get and set methods
 * for a single DocumentItem.
 */
public abstract class AbstractDocumentItem implements DocumentItem, Comparable<DocumentItem> {

	/**
	 * Each field mirrors the column named beside it. loadFromArray and getParms both rely on this
	 * order, so a new field must go into both in the same position.
	 */
	private long docItemId;			// doc_item_id - PK
	private long extRefId;			// ext_ref_id
	private long docId;				// doc_id FK
	private int itemNo;				// item_no
	private long parentId;			// parent_id FK
	private int docType;			// doc_type
	private int docItemType;		// doc_item_type
	private int docItemSubtype;		// doc_item_subtype
	private String code;			// code
	private String description;		// description
	private String authNum;			// auth_num
	private double units;			// units
	private double quantity;		// quantity
	private short quantityUom;		// quantity_uom
	private double amount;			// amount
	private double vat;				// vat
	private double levy;			// levy
	private double medAidAmount;	// med_aid_amount
	private double medAidVat;		// med_aid_vat
	private double feeReduction;	// fee_reduction
	private double patientAmount;	// patient_amount
	private double patientVat;		// patient_vat
	private double stdPrice;		// std_price
	private double writeOffAmount;	// write_off_amount
	private boolean cancelled;		// cancelled
	private String diagCode1;		// diag_code_1
	private String diagCode2;		// diag_code_2
	private Date startTime;			// start_time
	private Date endTime;			// end_time
	private int duration;			// duration
	private double modTotal;		// mod_total
	/**
	 * Starts at zero, the same value an unset double field would have.
	 */
	private double modCont = 0;		// mod_cont
	private int siblingId;			// sibling_id
	private long teamMemberId;		// team_member_id
	private boolean chronic;		// chronic
	private boolean dispensed;		// dispensed
	private int totalRepeats;		// total_repeats
	private int repeatNo;			// repeat_no
	private int repeatDuration;		// repeat_duration
	private String scriptNumber;	// script_number
	private String medicineCode;	// medicine_code
	private String instructions;	// instructions
	private boolean billable;		// billable
	private boolean claimable;		// claimable
	private boolean chargeable;		// chargeable
	private int status;				// status
	private boolean capitation;		// capitation
	private double height;			// height
	private double weight;			// weight
	private double bmi;				// bmi
	private String codeSo;			// code_so
	private long userId;			// user_id
	private Date createDate;		// create_date
	private short drCr;				// dr_cr
	private String datasourceId;	// datasource_id - FK

	/**
	 * These lookup results are filled lazily by their getters. They are never reset by setters or
	 * by loadFromArray.
	 */
	private Diagnosis diagnosis;
	private Procedure procedure;
	private Medicine medicine;
	private Material material;
	private Modifier modifier;
	
	/**
	 * A new item starts clean even before any field is set.
	 */
	private boolean dirty = false;
	private Document document;
	
	private List<DocumentItem> subItems;
	
	/**
	 * Starts with an empty sub-item list, so getSubitems never returns null and addSubItems can
	 * append at once.
	 */
	public AbstractDocumentItem() {
		super();
		subItems = new ArrayList<>();
	}

	/**
	 * Maps the SQL result array onto the object fields.
	 * @param results
	 */
	public void loadFromArray(Object[] results) {
		// The index walks the row left to right. Each read must sit at the same position as its
		// column in the query that produced the row, or every later field shifts and gets the
		// wrong value or a conversion failure.
		int i = 0;
		setDocItemId(SQLUtils.fieldToLong(results[i++]));
		setExtRefId(SQLUtils.fieldToLong(results[i++]));
		setDocId(SQLUtils.fieldToLong(results[i++]));
		setItemNo(SQLUtils.fieldToInt(results[i++]));
		setParentId(SQLUtils.fieldToLong(results[i++]));
		setDocType(SQLUtils.fieldToInt(results[i++]));
		setDocItemType(SQLUtils.fieldToInt(results[i++]));
		setDocItemSubtype(SQLUtils.fieldToInt(results[i++]));
		setCode(SQLUtils.fieldToString(results[i++]));
		setDescription(SQLUtils.fieldToString(results[i++]));
		setAuthNum(SQLUtils.fieldToString(results[i++]));
		setUnits(SQLUtils.fieldToDouble(results[i++]));
		setQuantity(SQLUtils.fieldToDouble(results[i++]));
		setQuantityUom(SQLUtils.fieldToShort(results[i++]));
		setAmount(SQLUtils.fieldToDouble(results[i++]));
		setVat(SQLUtils.fieldToDouble(results[i++]));
		setLevy(SQLUtils.fieldToDouble(results[i++]));
		setMedAidAmount(SQLUtils.fieldToDouble(results[i++]));
		setMedAidVat(SQLUtils.fieldToDouble(results[i++]));
		setFeeReduction(SQLUtils.fieldToDouble(results[i++]));
		setPatientAmount(SQLUtils.fieldToDouble(results[i++]));
		setPatientVat(SQLUtils.fieldToDouble(results[i++]));
		setStdPrice(SQLUtils.fieldToDouble(results[i++]));
		setWriteOffAmount(SQLUtils.fieldToDouble(results[i++]));
		setCancelled(SQLUtils.fieldToBoolean(results[i++]));
		setDiagCode1(SQLUtils.fieldToString(results[i++]));
		setDiagCode2(SQLUtils.fieldToString(results[i++]));
		setStartTime(SQLUtils.fieldToDate(results[i++]));
		setEndTime(SQLUtils.fieldToDate(results[i++]));
		setDuration(SQLUtils.fieldToInt(results[i++]));
		setModTotal(SQLUtils.fieldToDouble(results[i++]));
		setModCont(SQLUtils.fieldToDouble(results[i++]));
		setSiblingId(SQLUtils.fieldToInt(results[i++]));
		setTeamMemberId(SQLUtils.fieldToLong(results[i++]));
		setChronic(SQLUtils.fieldToBoolean(results[i++]));
		setDispensed(SQLUtils.fieldToBoolean(results[i++]));
		setTotalRepeats(SQLUtils.fieldToInt(results[i++]));
		setRepeatNo(SQLUtils.fieldToInt(results[i++]));
		setRepeatDuration(SQLUtils.fieldToInt(results[i++]));
		setScriptNumber(SQLUtils.fieldToString(results[i++]));
		setMedicineCode(SQLUtils.fieldToString(results[i++]));
		setInstructions(SQLUtils.fieldToString(results[i++]));
		setBillable(SQLUtils.fieldToBoolean(results[i++]));
		setClaimable(SQLUtils.fieldToBoolean(results[i++]));
		setChargeable(SQLUtils.fieldToBoolean(results[i++]));
		setStatus(SQLUtils.fieldToInt(results[i++]));
		setCapitation(SQLUtils.fieldToBoolean(results[i++]));
		setHeight(SQLUtils.fieldToDouble(results[i++]));
		setWeight(SQLUtils.fieldToDouble(results[i++]));
		setBmi(SQLUtils.fieldToDouble(results[i++]));
		setCodeSo(SQLUtils.fieldToString(results[i++]));
		// The value is read as an int and widened to long by setUserId, so the column is taken as
		// fitting in an int.
		setUserId(SQLUtils.fieldToInt(results[i++]));
		setCreateDate(SQLUtils.fieldToDate(results[i++]));
		setDrCr(SQLUtils.fieldToShort(results[i++]));
		setDatasourceId(SQLUtils.fieldToString(results[i++]));
		// Every setter above marks the item dirty when a value changes, so the flag is cleared
		// last to leave a freshly loaded item clean. Moving this line up would leave later fields
		// counted as edits.
		dirty = false;
	}
	
	/**
	 * Converts the Object fields into an array typically used for SQL commands.
	 * @return an array of the fields encoded as parameters.
	 */
	@Override
	public Object[] getParms() {
		// The order must match the placeholders in the "DocumentItem.Insert" template and the
		// field order in loadFromArray. Booleans go in as the strings "true" and "false", not as
		// Boolean values.
		return new Object[] {
			SQLUtils.valueToParam(docItemId),
			SQLUtils.valueToParam(extRefId),
			SQLUtils.valueToParam(docId),
			SQLUtils.valueToParam(itemNo),
			SQLUtils.valueToParam(parentId),
			SQLUtils.valueToParam(docType),
			SQLUtils.valueToParam(docItemType),
			SQLUtils.valueToParam(docItemSubtype),
			SQLUtils.valueToParam(code),
			SQLUtils.valueToParam(description),
			SQLUtils.valueToParam(authNum),
			SQLUtils.valueToParam(units),
			SQLUtils.valueToParam(quantity),
			SQLUtils.valueToParam(quantityUom),
			SQLUtils.valueToParam(amount),
			SQLUtils.valueToParam(vat),
			SQLUtils.valueToParam(levy),
			SQLUtils.valueToParam(medAidAmount),
			SQLUtils.valueToParam(medAidVat),
			SQLUtils.valueToParam(feeReduction),
			SQLUtils.valueToParam(patientAmount),
			SQLUtils.valueToParam(patientVat),
			SQLUtils.valueToParam(stdPrice),
			SQLUtils.valueToParam(writeOffAmount),
			SQLUtils.valueToParam(cancelled ? "true" : "false"),
			SQLUtils.valueToParam(diagCode1),
			SQLUtils.valueToParam(diagCode2),
			SQLUtils.valueToParam(startTime),
			SQLUtils.valueToParam(endTime),
			SQLUtils.valueToParam(duration),
			SQLUtils.valueToParam(modTotal),
			SQLUtils.valueToParam(modCont),
			SQLUtils.valueToParam(siblingId),
			SQLUtils.valueToParam(teamMemberId),
			SQLUtils.valueToParam(chronic ? "true" : "false"),
			SQLUtils.valueToParam(dispensed ? "true" : "false"),
			SQLUtils.valueToParam(totalRepeats),
			SQLUtils.valueToParam(repeatNo),
			SQLUtils.valueToParam(repeatDuration),
			SQLUtils.valueToParam(scriptNumber),
			SQLUtils.valueToParam(medicineCode),
			SQLUtils.valueToParam(instructions),
			SQLUtils.valueToParam(billable ? "true" : "false"),
			SQLUtils.valueToParam(claimable ? "true" : "false"),
			SQLUtils.valueToParam(chargeable ? "true" : "false"),
			SQLUtils.valueToParam(status),
			SQLUtils.valueToParam(capitation ? "true" : "false"),
			SQLUtils.valueToParam(height),
			SQLUtils.valueToParam(weight),
			SQLUtils.valueToParam(bmi),
			SQLUtils.valueToParam(codeSo),
			SQLUtils.valueToParam(userId),
			SQLUtils.valueToParam(createDate),
			SQLUtils.valueToParam(drCr),
			SQLUtils.valueToParam(datasourceId)
		};
	}
	
	/**
	 * Write the object to the database.
	 */
	@Override
	public void write(Connection connection) throws CacheException {
		// The full row is inserted every time this is called, whatever the dirty flag says, and
		// the flag is left unchanged afterwards.
		CacheManager.executeCommand(connection, Strings.formatString("DocumentItem.Insert", getParms()));
	}

	/**
	 * @param docItemId the docItemId to set
	 */
	public void setDocItemId(long docItemId) {
		// Utils.equals decides whether this counts as a change. Passing the current value leaves
		// the dirty flag as it was, but the field is still assigned.
		if (!Utils.equals(this.docItemId, docItemId)) {
			this.dirty = true;
		}
		this.docItemId = docItemId;
	}

	/**
	 * @return the docItemId
	 */
	public long getDocItemId() {
		return docItemId;
	}

	/**
	 * @param extRefId the extRefId to set
	 */
	public void setExtRefId(long extRefId) {
		if (!Utils.equals(this.extRefId, extRefId)) {
			this.dirty = true;
		}
		this.extRefId = extRefId;
	}

	/**
	 * @return the extRefId
	 */
	public long getExtRefId() {
		return extRefId;
	}

	/**
	 * @param docId the docId to set
	 */
	public void setDocId(long docId) {
		if (!Utils.equals(this.docId, docId)) {
			this.dirty = true;
		}
		this.docId = docId;
	}

	/**
	 * @return the docId
	 */
	public long getDocId() {
		return docId;
	}

	/**
	 * @param itemNo the itemNo to set
	 */
	public void setItemNo(int itemNo) {
		if (!Utils.equals(this.itemNo, itemNo)) {
			this.dirty = true;
		}
		this.itemNo = itemNo;
	}

	/**
	 * @return the itemNo
	 */
	public int getItemNo() {
		return itemNo;
	}

	/**
	 * @param parentId the parentId to set
	 */
	public void setParentId(long parentId) {
		if (!Utils.equals(this.parentId, parentId)) {
			this.dirty = true;
		}
		this.parentId = parentId;
	}

	/**
	 * @return the parentId
	 */
	public long getParentId() {
		return parentId;
	}

	/**
	 * @param docType the docType to set
	 */
	public void setDocType(int docType) {
		if (!Utils.equals(this.docType, docType)) {
			this.dirty = true;
		}
		this.docType = docType;
	}

	/**
	 * @return the docType
	 */
	public int getDocType() {
		return docType;
	}

	/**
	 * @param docItemType the docItemType to set
	 */
	public void setDocItemType(int docItemType) {
		if (!Utils.equals(this.docItemType, docItemType)) {
			this.dirty = true;
		}
		this.docItemType = docItemType;
	}

	/**
	 * @return the docItemType
	 */
	public int getDocItemType() {
		return docItemType;
	}

	/**
	 * @param docItemSubtype the docItemSubtype to set
	 */
	public void setDocItemSubtype(int docItemSubtype) {
		if (!Utils.equals(this.docItemSubtype, docItemSubtype)) {
			this.dirty = true;
		}
		this.docItemSubtype = docItemSubtype;
	}

	/**
	 * @return the docItemSubtype
	 */
	public int getDocItemSubtype() {
		return docItemSubtype;
	}

	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		if (!Utils.equals(this.code, code)) {
			this.dirty = true;
		}
		this.code = code;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		// The field is assigned only inside the change test. When the new value equals the current
		// one, the field and the dirty flag both stay as they are.
		if (!Utils.equals(this.description, description)) {
			this.dirty = true;
			this.description = description;
		}
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param authNum the authNum to set
	 */
	public void setAuthNum(String authNum) {
		if (!Utils.equals(this.authNum, authNum)) {
			this.dirty = true;
			this.authNum = authNum;
		}
	}

	/**
	 * @return the authNum
	 */
	public String getAuthNum() {
		return authNum;
	}

	/**
	 * @param units the units to set
	 */
	public void setUnits(double units) {
		if (!Utils.equals(this.units, units)) {
			this.dirty = true;
		}
		this.units = units;
	}

	/**
	 * @return the units
	 */
	public double getUnits() {
		return units;
	}

	/**
	 * @param quantity the quantity to set
	 */
	public void setQuantity(double quantity) {
		if (!Utils.equals(this.quantity, quantity)) {
			this.dirty = true;
		}
		this.quantity = quantity;
	}

	/**
	 * @return the quantity
	 */
	public double getQuantity() {
		return quantity;
	}

	/**
	 * @param quantityUom the quantityUom to set
	 */
	public void setQuantityUom(short quantityUom) {
		if (!Utils.equals(this.quantityUom, quantityUom)) {
			this.dirty = true;
		}
		this.quantityUom = quantityUom;
	}

	/**
	 * @return the quantityUom
	 */
	public short getQuantityUom() {
		return quantityUom;
	}

	/**
	 * @param amount the amount to set
	 */
	public void setAmount(double amount) {
		if (!Utils.equals(this.amount, amount)) {
			this.dirty = true;
		}
		this.amount = amount;
	}

	/**
	 * @return the amount
	 */
	public double getAmount() {
		return amount;
	}

	/**
	 * @param vat the vat to set
	 */
	public void setVat(double vat) {
		if (!Utils.equals(this.vat, vat)) {
			this.dirty = true;
		}
		this.vat = vat;
	}

	/**
	 * @return the vat
	 */
	public double getVat() {
		return vat;
	}

	/**
	 * @param levy the levy to set
	 */
	public void setLevy(double levy) {
		if (!Utils.equals(this.levy, levy)) {
			this.dirty = true;
		}
		this.levy = levy;
	}

	/**
	 * @return the levy
	 */
	public double getLevy() {
		return levy;
	}

	/**
	 * @param medAidAmount the medAidAmount to set
	 */
	public void setMedAidAmount(double medAidAmount) {
		if (!Utils.equals(this.medAidAmount, medAidAmount)) {
			this.dirty = true;
		}
		this.medAidAmount = medAidAmount;
	}

	/**
	 * @return the medAidAmount
	 */
	public double getMedAidAmount() {
		return medAidAmount;
	}

	/**
	 * @param medAidVat the medAidVat to set
	 */
	public void setMedAidVat(double medAidVat) {
		if (!Utils.equals(this.medAidVat, medAidVat)) {
			this.dirty = true;
		}
		this.medAidVat = medAidVat;
	}

	/**
	 * @return the medAidVat
	 */
	public double getMedAidVat() {
		return medAidVat;
	}

	/**
	 * @param feeReduction the feeReduction to set
	 */
	public void setFeeReduction(double feeReduction) {
		if (!Utils.equals(this.feeReduction, feeReduction)) {
			this.dirty = true;
		}
		this.feeReduction = feeReduction;
	}

	/**
	 * @return the feeReduction
	 */
	public double getFeeReduction() {
		return feeReduction;
	}

	/**
	 * @param patientAmount the patientAmount to set
	 */
	public void setPatientAmount(double patientAmount) {
		if (!Utils.equals(this.patientAmount, patientAmount)) {
			this.dirty = true;
		}
		this.patientAmount = patientAmount;
	}

	/**
	 * @return the patientAmount
	 */
	public double getPatientAmount() {
		return patientAmount;
	}

	/**
	 * @param patientVat the patientVat to set
	 */
	public void setPatientVat(double patientVat) {
		if (!Utils.equals(this.patientVat, patientVat)) {
			this.dirty = true;
		}
		this.patientVat = patientVat;
	}

	/**
	 * @return the patientVat
	 */
	public double getPatientVat() {
		return patientVat;
	}

	/**
	 * @param stdPrice the stdPrice to set
	 */
	public void setStdPrice(double stdPrice) {
		if (!Utils.equals(this.stdPrice, stdPrice)) {
			this.dirty = true;
		}
		this.stdPrice = stdPrice;
	}

	/**
	 * @return the stdPrice
	 */
	public double getStdPrice() {
		return stdPrice;
	}

	/**
	 * @param writeOffAmount the writeOffAmount to set
	 */
	public void setWriteOffAmount(double writeOffAmount) {
		if (!Utils.equals(this.writeOffAmount, writeOffAmount)) {
			this.dirty = true;
		}
		this.writeOffAmount = writeOffAmount;
	}

	/**
	 * @return the writeOffAmount
	 */
	public double getWriteOffAmount() {
		return writeOffAmount;
	}

	/**
	 * @param cancelled the cancelled to set
	 */
	public void setCancelled(boolean cancelled) {
		if (!Utils.equals(this.cancelled, cancelled)) {
			this.dirty = true;
		}
		this.cancelled = cancelled;
	}

	/**
	 * @return the cancelled
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * @param diagCode1 the diagCode1 to set
	 */
	public void setDiagCode1(String diagCode1) {
		if (!Utils.equals(this.diagCode1, diagCode1)) {
			this.dirty = true;
			this.diagCode1 = diagCode1;
		}
	}

	/**
	 * @return the diagCode1
	 */
	public String getDiagCode1() {
		return diagCode1;
	}

	/**
	 * @param diagCode2 the diagCode2 to set
	 */
	public void setDiagCode2(String diagCode2) {
		if (!Utils.equals(this.diagCode2, diagCode2)) {
			this.dirty = true;
			this.diagCode2 = diagCode2;
		}
	}

	/**
	 * @return the diagCode2
	 */
	public String getDiagCode2() {
		return diagCode2;
	}

	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(Date startTime) {
		if (!Utils.equals(this.startTime, startTime)) {
			this.dirty = true;
		}
		this.startTime = startTime;
	}

	/**
	 * @return the startTime
	 */
	public Date getStartTime() {
		return startTime;
	}

	/**
	 * @param endTime the endTime to set
	 */
	public void setEndTime(Date endTime) {
		if (!Utils.equals(this.endTime, endTime)) {
			this.dirty = true;
		}
		this.endTime = endTime;
	}

	/**
	 * @return the endTime
	 */
	public Date getEndTime() {
		return endTime;
	}

	/**
	 * @param duration the duration to set
	 */
	public void setDuration(int duration) {
		if (!Utils.equals(this.duration, duration)) {
			this.dirty = true;
		}
		this.duration = duration;
	}

	/**
	 * @return the duration
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * @param modTotal the modTotal to set
	 */
	public void setModTotal(double modTotal) {
		if (!Utils.equals(this.modTotal, modTotal)) {
			this.dirty = true;
		}
		this.modTotal = modTotal;
	}

	/**
	 * @return the modTotal
	 */
	public double getModTotal() {
		return modTotal;
	}

	/**
	 * @param modCont the modCont to set
	 */
	public void setModCont(double modCont) {
		if (!Utils.equals(this.modCont, modCont)) {
			this.dirty = true;
		}
		this.modCont = modCont;
	}

	/**
	 * @return the modCont
	 */
	public double getModCont() {
		return modCont;
	}

	/**
	 * @param siblingId the siblingId to set
	 */
	public void setSiblingId(int siblingId) {
		if (!Utils.equals(this.siblingId, siblingId)) {
			this.dirty = true;
		}
		this.siblingId = siblingId;
	}

	/**
	 * @return the siblingId
	 */
	public int getSiblingId() {
		return siblingId;
	}

	/**
	 * @param teamMemberId the teamMemberId to set
	 */
	public void setTeamMemberId(long teamMemberId) {
		if (!Utils.equals(this.teamMemberId, teamMemberId)) {
			this.dirty = true;
		}
		this.teamMemberId = teamMemberId;
	}

	/**
	 * @return the teamMemberId
	 */
	public long getTeamMemberId() {
		return teamMemberId;
	}

	/**
	 * @param chronic the chronic to set
	 */
	public void setChronic(boolean chronic) {
		if (!Utils.equals(this.chronic, chronic)) {
			this.dirty = true;
		}
		this.chronic = chronic;
	}

	/**
	 * @return the chronic
	 */
	public boolean isChronic() {
		return chronic;
	}

	/**
	 * @param dispensed the dispensed to set
	 */
	public void setDispensed(boolean dispensed) {
		if (!Utils.equals(this.dispensed, dispensed)) {
			this.dirty = true;
		}
		this.dispensed = dispensed;
	}

	/**
	 * @return the dispensed
	 */
	public boolean isDispensed() {
		return dispensed;
	}

	/**
	 * @param totalRepeats the totalRepeats to set
	 */
	public void setTotalRepeats(int totalRepeats) {
		if (!Utils.equals(this.totalRepeats, totalRepeats)) {
			this.dirty = true;
		}
		this.totalRepeats = totalRepeats;
	}

	/**
	 * @return the totalRepeats
	 */
	public int getTotalRepeats() {
		return totalRepeats;
	}

	/**
	 * @param repeatNo the repeatNo to set
	 */
	public void setRepeatNo(int repeatNo) {
		if (!Utils.equals(this.repeatNo, repeatNo)) {
			this.dirty = true;
		}
		this.repeatNo = repeatNo;
	}

	/**
	 * @return the repeatNo
	 */
	public int getRepeatNo() {
		return repeatNo;
	}

	/**
	 * @param repeatDuration the repeatDuration to set
	 */
	public void setRepeatDuration(int repeatDuration) {
		if (!Utils.equals(this.repeatDuration, repeatDuration)) {
			this.dirty = true;
		}
		this.repeatDuration = repeatDuration;
	}

	/**
	 * @return the repeatDuration
	 */
	public int getRepeatDuration() {
		return repeatDuration;
	}

	/**
	 * @param scriptNumber the scriptNumber to set
	 */
	public void setScriptNumber(String scriptNumber) {
		if (!Utils.equals(this.scriptNumber, scriptNumber)) {
			this.dirty = true;
			this.scriptNumber = scriptNumber;
		}
	}

	/**
	 * @return the scriptNumber
	 */
	public String getScriptNumber() {
		return scriptNumber;
	}

	/**
	 * @param medicineCode the medicineCode to set
	 */
	public void setMedicineCode(String medicineCode) {
		if (!Utils.equals(this.medicineCode, medicineCode)) {
			this.dirty = true;
			this.medicineCode = medicineCode;
		}
	}

	/**
	 * @return the medicineCode
	 */
	public String getMedicineCode() {
		return medicineCode;
	}

	/**
	 * @param instructions the instructions to set
	 */
	public void setInstructions(String instructions) {
		if (!Utils.equals(this.instructions, instructions)) {
			this.dirty = true;
			this.instructions = instructions;
		}
	}

	/**
	 * @return the instructions
	 */
	public String getInstructions() {
		return instructions;
	}

	/**
	 * @param billable the billable to set
	 */
	public void setBillable(boolean billable) {
		if (!Utils.equals(this.billable, billable)) {
			this.dirty = true;
		}
		this.billable = billable;
	}

	/**
	 * @return the billable
	 */
	public boolean isBillable() {
		return billable;
	}

	/**
	 * @param claimable the claimable to set
	 */
	public void setClaimable(boolean claimable) {
		if (!Utils.equals(this.claimable, claimable)) {
			this.dirty = true;
		}
		this.claimable = claimable;
	}

	/**
	 * @return the claimable
	 */
	public boolean isClaimable() {
		return claimable;
	}

	/**
	 * @param chargeable the chargeable to set
	 */
	public void setChargeable(boolean chargeable) {
		if (!Utils.equals(this.chargeable, chargeable)) {
			this.dirty = true;
		}
		this.chargeable = chargeable;
	}

	/**
	 * @return the chargeable
	 */
	public boolean isChargeable() {
		return chargeable;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		if (!Utils.equals(this.status, status)) {
			this.dirty = true;
		}
		this.status = status;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param capitation the capitation to set
	 */
	public void setCapitation(boolean capitation) {
		if (!Utils.equals(this.capitation, capitation)) {
			this.dirty = true;
		}
		this.capitation = capitation;
	}

	/**
	 * @return the capitation
	 */
	public boolean isCapitation() {
		return capitation;
	}

	/**
	 * @param height the height to set
	 */
	public void setHeight(double height) {
		if (!Utils.equals(this.height, height)) {
			this.dirty = true;
		}
		this.height = height;
	}

	/**
	 * @return the height
	 */
	public double getHeight() {
		return height;
	}

	/**
	 * @param weight the weight to set
	 */
	public void setWeight(double weight) {
		if (!Utils.equals(this.weight, weight)) {
			this.dirty = true;
		}
		this.weight = weight;
	}

	/**
	 * @return the weight
	 */
	public double getWeight() {
		return weight;
	}

	/**
	 * @param bmi the bmi to set
	 */
	public void setBmi(double bmi) {
		if (!Utils.equals(this.bmi, bmi)) {
			this.dirty = true;
		}
		this.bmi = bmi;
	}

	/**
	 * @return the bmi
	 */
	public double getBmi() {
		return bmi;
	}

	/**
	 * @param codeSo the codeSo to set
	 */
	public void setCodeSo(String codeSo) {
		if (!Utils.equals(this.codeSo, codeSo)) {
			this.dirty = true;
			this.codeSo = codeSo;
		}
	}

	/**
	 * @return the codeSo
	 */
	public String getCodeSo() {
		return codeSo;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(long userId) {
		if (!Utils.equals(this.userId, userId)) {
			this.dirty = true;
		}
		this.userId = userId;
	}

	/**
	 * @return the userId
	 */
	public long getUserId() {
		return userId;
	}

	/**
	 * @param createDate the createDate to set
	 */
	public void setCreateDate(Date createDate) {
		if (!Utils.equals(this.createDate, createDate)) {
			this.dirty = true;
		}
		this.createDate = createDate;
	}

	/**
	 * @return the createDate
	 */
	public Date getCreateDate() {
		return createDate;
	}

	/**
	 * @param drCr the drCr to set
	 */
	public void setDrCr(short drCr) {
		if (!Utils.equals(this.drCr, drCr)) {
			this.dirty = true;
		}
		this.drCr = drCr;
	}

	/**
	 * @return the drCr
	 */
	public short getDrCr() {
		return drCr;
	}

	/**
	 * @param datasourceId the datasourceId to set
	 */
	public void setDatasourceId(String datasourceId) {
		if (!Utils.equals(this.datasourceId, datasourceId)) {
			this.dirty = true;
			this.datasourceId = datasourceId;
		}
	}

	/**
	 * @return the datasourceId
	 */
	public String getDatasourceId() {
		return datasourceId;
	}

	/**
	 * The dirty flag is set to true only when one of the attributes has been
	 * changed.
	 * @return the dirty flag.
	 */
	public boolean isDirty() {
		// True after any setter changed a value since the last load or setDirty(false). Loading
		// through loadFromArray always leaves it false.
		return dirty;
	}

	/**
	 * @param dirty the dirty flag to set
	 */
	public void setDirty(boolean dirty) {
		// Lets callers clear the flag after saving or force a rewrite. Setters never clear it
		// themselves.
		this.dirty = dirty;
	}

	/**
	 * Setter for the Reference to the parent document.
	 * @param document - the Document to which this item is assigned.
	 */
	public void setDocument(Document document) {
		// The lookups in getProcedure and getPriceModifier read pricing data from this document.
		// Set it before calling them, or they throw a NullPointerException.
		this.document = document;
	}
	
	/**
	 * Getter for the Document to which this item is assigned. 
	 * @return the Document instance.
	 */
	public Document getDocument() {
		return this.document;
	}

	/**
	 * Returns the associated Diagnosis for this item. The Diagnosis is cached 
	 * the first time it is referenced. 
	 * @return the Diagnosis associated with this DocumentItem.
	 */
	@Override
	public Diagnosis getDiagnosis() {
		// A lookup that gives null is not remembered, so it is tried again on every call. A found
		// Diagnosis is kept even if diagCode1 changes later.
		if (diagnosis == null) {
			try {
				// Only diagCode1 is used for this lookup. diagCode2 is never consulted here.
				diagnosis = (diagCode1 != null ? Diagnosis.getDiagnosis(diagCode1) : null);
			} catch (CacheException e) {
				// On a cache failure the error is shown to the user and null is returned, so
				// callers must handle a null Diagnosis.
				Application.showException(e);
			}
		}
		return diagnosis;
	}

	/**
	 * Returns the associated Procedure instance for this DocumentItem.
	 * @return the associated Procedure instance.
	 * 
	 * @see #procedure
	 */
	@Override
	public Procedure getProcedure() {
		// The Procedure is resolved once and then reused. Later changes to the code, the
		// document's procedure list, the transaction date, the place of service or the price list
		// do not change the cached value.
		if (procedure == null) {
			// The practice-wide default charge rate is combined with settings from this item's
			// document. getDocument() must be non-null before this call.
			procedure = Procedure.getProcedure(
					getCode(), 
					getDocument().getProcList(), 
					Practice.getInstance().getDefaultChargeRate(), 
					getDocument().getTranDate(),
					getDocument().getPosCode() == null ? null : PlaceOfService.valueOf(getDocument().getPosCode()),
					getDocument().getPriceList());
		}
		return procedure;
	}

	/**
	 * @return the material
	 */
	@Override
	public Material getMaterial() {
		// Material and Medicine are both looked up by medicineCode. Each result is cached on its
		// own field once it is non-null.
		if (material == null) {
			try {
				material = Material.getMaterial(getMedicineCode());
			} catch (CacheException e) {
				// On a cache failure the error is shown and null is returned, so the next call
				// tries the lookup again.
				Application.showException(e);
			}
		}
		return material;
	}

	/**
	 * @return the medicine
	 */
	@Override
	public Medicine getMedicine() {
		if (medicine == null) {
			try {
				medicine = Medicine.getMedicine(getMedicineCode());
			} catch (CacheException e) {
				Application.showException(e);
			}
		}
		return medicine;
	}

	/**
	 * Returns the price Modifier that applies to this price_item (if there is one.)  
	 * The first Modifier found is cached and returned on later calls.
	 * @param modTyp - the modifier type. 2 looks up A(naesthetic) modifiers, any
	 * other value *(any) modifiers; P(rocedure) modifiers are the fallback.
	 * @return the Modifier instance for the selected DocumentItem.
	 */
	@Override
	public Modifier getPriceModifier(int modTyp) {
		// The first Modifier found is cached no matter which modTyp asked for it. A later call
		// with a different modTyp gets the same cached instance, not a fresh lookup for that type.
		if (modifier == null) {
			try {
				// Value 2 asks for the 'A' type. Every other value asks for '*'.
				switch (modTyp) {
				case 2:
					modifier = Modifier.getModifier(Option.getOption(document.getPricingCodeNo()), getDocument().getTranDate(), 
							getCode(), getDocument().getProcList(), 'A');
					break;
				default:
					modifier = Modifier.getModifier(Option.getOption(document.getPricingCodeNo()), getDocument().getTranDate(), 
							getCode(), getDocument().getProcList(), '*');
					break;
				}
				// If the typed lookup finds nothing, the 'P' type is tried next with the same
				// option, date, code and procedure list.
				if (modifier == null) {
					modifier = Modifier.getModifier(Option.getOption(document.getPricingCodeNo()), getDocument().getTranDate(), 
							getCode(), getDocument().getProcList(), 'P');
				}
			} catch (CacheException e) {
				// On a cache failure the error is shown and whatever was found so far is returned,
				// which may be null.
				Application.showException(e);
			}
		}
		return modifier;
	}
	
	/**
	 * Orders the items by item number. 
	 * @return an integer indicating the order.
	 */
	@Override
	public int compareTo(DocumentItem o) {
		// Integer.compare is used instead of subtraction so that extreme item numbers cannot
		// overflow and reverse the order. Items with equal item numbers compare as 0.
		return Integer.compare(getItemNo(), o.getItemNo());
	}

    /**
     * Appends with no check for duplicates or nulls. The order of addition is kept.
     */
    public void addSubItems(DocumentItem item) {
    	this.subItems.add(item);
    }

    /**
     * This returns the live list itself, not a copy, so changes a caller makes to it change this
     * item's sub-items.
     */
    public List<DocumentItem> getSubitems() {
        return subItems;
    }

}
