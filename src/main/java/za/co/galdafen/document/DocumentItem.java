/*
 * Defines the contract for one line of a billing document, typed by the item constants declared
 * here. Each item carries its own codes, amounts split between medical aid and patient, script and
 * repeat details, and clinical readings. Items link to their document by docId and to other items
 * by parentId and siblingId, and sub-items are added and listed through addSubItems and
 * getSubitems. Typed lookups return the procedure, material, medicine, diagnosis or price modifier
 * behind the item. An item is saved with write on a JDBC connection, and a dirty flag records
 * whether it has unsaved changes.
 */
package za.co.galdafen.document;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.Modifier;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Material;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.Procedure;

public interface DocumentItem extends Comparable<DocumentItem> {

	/**
	 * Values for setDocItemType; the setter takes an int, so values outside 0 to 7 are not
	 * rejected by the type.
	 */
	public static final int	CONSULTATION				= 0;
	public static final int	PROCEDURE					= 1;
	public static final int	ANAESTHETIC_PROCEDURE		= 2;
	public static final int	MATERIAL					= 3;
	public static final int	SCRIPT						= 4;
	public static final int	MEDICINE					= 5;
	public static final int	MODIFIER					= 6;
	public static final int	FEE							= 7;

	public abstract void setDocItemId(long docItemId);

	public abstract long getDocItemId();

	public abstract void setExtRefId(long extRefId);

	public abstract long getExtRefId();

	public abstract void setDocId(long docId);

	public abstract long getDocId();

	public abstract void setItemNo(int itemNo);

	public abstract int getItemNo();

	/**
	 * Links the item to another item, such as a modifier under a procedure; the parent's side is
	 * read through getSubitems.
	 */
	public abstract void setParentId(long parentId);

	public abstract long getParentId();

	/**
	 * Held as an int here, while Document.getType returns a short.
	 */
	public abstract void setDocType(int docType);

	public abstract int getDocType();

	public abstract void setDocItemType(int docItemType);

	public abstract int getDocItemType();

	public abstract void setDocItemSubtype(int docItemSubtype);

	public abstract int getDocItemSubtype();

	public abstract void setCode(String code);

	public abstract String getCode();

	public abstract void setDescription(String description);

	public abstract String getDescription();

	public abstract void setAuthNum(String authNum);

	public abstract String getAuthNum();

	/**
	 * Units and quantity are kept apart; quantityUom gives the unit of measure for quantity only.
	 */
	public abstract void setUnits(double units);

	public abstract double getUnits();

	public abstract void setQuantity(double quantity);

	public abstract double getQuantity();

	public abstract void setQuantityUom(short quantityUom);

	public abstract short getQuantityUom();

	public abstract void setAmount(double amount);

	public abstract double getAmount();

	public abstract void setVat(double vat);

	public abstract double getVat();

	public abstract void setLevy(double levy);

	public abstract double getLevy();

	public abstract void setMedAidAmount(double medAidAmount);

	public abstract double getMedAidAmount();

	public abstract void setMedAidVat(double medAidVat);

	public abstract double getMedAidVat();

	/**
	 * A reduction kept beside the medical aid amount and VAT rather than folded into them.
	 */
	public abstract void setFeeReduction(double feeReduction);

	public abstract double getFeeReduction();

	public abstract void setPatientAmount(double patientAmount);

	public abstract double getPatientAmount();

	public abstract void setPatientVat(double patientVat);

	public abstract double getPatientVat();

	public abstract void setStdPrice(double stdPrice);

	public abstract double getStdPrice();

	// Write-off amount for tracking write-offs
	public abstract void setWriteOffAmount(double writeOffAmount);

	public abstract double getWriteOffAmount();

	public abstract void setCancelled(boolean cancelled);

	public abstract boolean isCancelled();

	public abstract void setDiagCode1(String diagCode1);

	public abstract String getDiagCode1();

	public abstract void setDiagCode2(String diagCode2);

	public abstract String getDiagCode2();

	public abstract void setStartTime(Date startTime);

	public abstract Date getStartTime();

	public abstract void setEndTime(Date endTime);

	public abstract Date getEndTime();

	public abstract void setDuration(int duration);

	public abstract int getDuration();

	/**
	 * Modifier totals are stored on the item; single modifiers are fetched by id through
	 * getPriceModifier.
	 */
	public abstract void setModTotal(double modTotal);

	public abstract double getModTotal();

	public abstract void setModCont(double modCont);

	public abstract double getModCont();

	/**
	 * An int, whereas the parent link uses a long id.
	 */
	public abstract void setSiblingId(int siblingId);

	public abstract int getSiblingId();

	public abstract void setTeamMemberId(long teamMemberId);

	public abstract long getTeamMemberId();

	public abstract void setChronic(boolean chronic);

	public abstract boolean isChronic();

	public abstract void setDispensed(boolean dispensed);

	public abstract boolean isDispensed();

	/**
	 * Repeat fields describe a script: total allowed repeats, the current repeat number and the
	 * repeat interval.
	 */
	public abstract void setTotalRepeats(int totalRepeats);

	public abstract int getTotalRepeats();

	public abstract void setRepeatNo(int repeatNo);

	public abstract int getRepeatNo();

	public abstract void setRepeatDuration(int repeatDuration);

	public abstract int getRepeatDuration();

	public abstract void setScriptNumber(String scriptNumber);

	public abstract String getScriptNumber();

	public abstract void setMedicineCode(String medicineCode);

	public abstract String getMedicineCode();

	public abstract void setInstructions(String instructions);

	public abstract String getInstructions();

	public abstract void setBillable(boolean billable);

	public abstract boolean isBillable();

	public abstract void setClaimable(boolean claimable);

	public abstract boolean isClaimable();

	public abstract void setChargeable(boolean chargeable);

	public abstract boolean isChargeable();

	public abstract void setStatus(int status);

	public abstract int getStatus();

	public abstract void setCapitation(boolean capitation);

	public abstract boolean isCapitation();

	/**
	 * Height, weight and BMI are stored independently; nothing in this interface derives BMI from
	 * the other two.
	 */
	public abstract void setHeight(double height);

	public abstract double getHeight();

	public abstract void setWeight(double weight);

	public abstract double getWeight();

	public abstract void setBmi(double bmi);

	public abstract double getBmi();

	public abstract void setCodeSo(String codeSo);

	public abstract String getCodeSo();

	public abstract void setUserId(long userId);

	public abstract long getUserId();

	public abstract void setCreateDate(final Date createDate);

	public abstract Date getCreateDate();

	/**
	 * A short flag setting the debit or credit direction of the amounts.
	 */
	public abstract void setDrCr(short drCr);

	public abstract short getDrCr();

	public abstract void setDatasourceId(String datasourceId);

	public abstract String getDatasourceId();
	
	/**
	 * Persistence failures surface as CacheException, as in Document.write.
	 */
	public void write(Connection connection) throws CacheException;
	
	// Global dirty state of the item
	public void setDirty(boolean dirty);

	/**
	 * Reports the flag set through setDirty.
	 */
	public boolean isDirty();
	
	public Object[] getParms();
	
	public Diagnosis getDiagnosis();

	/**
	 * Adds one sub-item per call despite the plural name; getSubitems returns what has been added.
	 */
	public void addSubItems(final DocumentItem subitem);

	public List<DocumentItem> getSubitems();

	/**
	 * Only the lookup that matches the item's docItemType is meaningful for a given item.
	 */
	public Procedure getProcedure();

	public Material getMaterial();

	public Medicine getMedicine();

	/**
	 * The modifier is chosen by its id among those applied to this item.
	 */
	public Modifier getPriceModifier(final int modifierId);
	
	/**
	 * Redeclared from Comparable<DocumentItem> so items can be sorted within their document.
	 */
	public int compareTo(DocumentItem documentItem);
}
