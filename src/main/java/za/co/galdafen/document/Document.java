/*
 * Defines the contract for a billing document such as a bill, debit note or quotation, classified
 * by the type, subtype and status constants declared here. It holds header fields (ids, reference,
 * dates, diagnosis and pricing codes) and money totals split into medical aid and patient shares.
 * Getters for linked objects such as the patient, doctor, account and venue declare IOException,
 * so callers must handle failure when these are fetched. Line items come from getDocumentItems,
 * the document is saved with write on a JDBC connection, and documents can be sorted through
 * compareTo.
 */
package za.co.galdafen.document;

import java.io.IOException;
import java.sql.Connection;
import java.util.Date;
import java.util.List;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.Venue;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.ReferringDoctor;

public interface Document extends Comparable<Document> {

	/**
	 * Type and subtype codes are separate ranges, so the value 0 here and in DOCUMENT_SUBTYPE_BILL
	 * mean different things.
	 */
	public static final short DOCUMENT_TYPE_TRANS = 0;
	
	/**
	 * Subtype values as returned by getSubtype; the interface has no setter for type or subtype,
	 * so an implementation fixes both.
	 */
	public static final short DOCUMENT_SUBTYPE_BILL = 0;
	public static final short DOCUMENT_SUBTYPE_DEBIT_NOTE = 1;
	public static final short DOCUMENT_SUBTYPE_QUOTATION = 2;

	/**
	 * Status values are not contiguous (3, 4, 5, then 20), so a range test on status would also
	 * take in 6 to 19, which have no constant here.
	 */
	public static final int DOCUMENT_STATUS_REMOVED = 3;
	public static final int DOCUMENT_STATUS_OPEN = 4;
	public static final int DOCUMENT_STATUS_FINALIZED = 5;
	public static final int DOCUMENT_STATUS_CLOSED = 20;
	
	/**
	 * Object setters sit alongside id setters such as setPatientId; the interface does not say
	 * whether setting one updates the other.
	 */
	public abstract void setPatient(Patient patient);

	public abstract Patient getPatient() throws IOException;

	public abstract void setDoctor(Doctor doctor);

	public abstract Doctor getDoctor() throws IOException;

	public void setReferringDoctor(ReferringDoctor referringDoctor);

	public ReferringDoctor getReferringDoctor() throws IOException;

	public abstract void setAccount(Account account);

	public abstract Account getAccount() throws IOException;

	public abstract void setDocId(long docId);

	public abstract long getDocId();

	public abstract void setExtRefId(long extRefId);

	public abstract long getExtRefId();

	/**
	 * Read-only here; compare the result with the DOCUMENT_TYPE_ constants.
	 */
	public abstract short getType();

	public abstract short getSubtype();

	public abstract void setBatchId(long batchId);

	public abstract long getBatchId();

	public abstract void setRefNo(String refNo);

	public abstract String getRefNo();

	public abstract void setPracticeId(long practicId);

	public abstract long getPracticeId();

	public abstract void setPatientId(long patientId);

	public abstract long getPatientId();

	public abstract void setAcctId(long acctId);

	public abstract long getAcctId();

	public abstract void setDescription(String description);

	public abstract String getDescription();

	public abstract void setDoctorId(long doctorId);

	public abstract long getDoctorId();

	public abstract void setRefDoctorId(long refDoctorId);

	public abstract long getRefDoctorId();

	public abstract void setLocId(long locId);

	public abstract long getLocId();

	public abstract void setPosCode(String posCode);

	public abstract String getPosCode();

	public abstract void setAuthNum(String authNum);

	public abstract String getAuthNum();

	public abstract void setTranDate(Date tranDate);

	public abstract Date getTranDate();

	/**
	 * Four diagnosis codes are stored as plain strings; getPrimaryDiagnosis and
	 * getSecondaryDiagnosis return them as Diagnosis objects.
	 */
	public abstract void setDiagCode1(String diagCode1);

	public abstract String getDiagCode1();

	public abstract void setDiagCode2(String diagCode2);

	public abstract String getDiagCode2();

	public abstract void setDiagCode3(String diagCode3);

	public abstract String getDiagCode3();

	public abstract void setDiagCode4(String diagCode4);

	public abstract String getDiagCode4();

	public abstract void setPricingCodeNo(String pricingCodeNo);

	public abstract String getPricingCodeNo();

	public abstract void setClaimingCodeNo(String claimingCodeNo);

	public abstract String getClaimingCodeNo();

	public abstract void setItemCount(int itemCount);

	public abstract int getItemCount();

	public abstract void setProcList(String procList);

	public abstract String getProcList();

	public abstract void setPriceList(String priceList);

	public abstract String getPriceList();

	public abstract void setChargeRate(String chargeRate);

	public abstract String getChargeRate();

	/**
	 * Amount, VAT and levy hold the document totals; the medAid and patient pairs below hold how
	 * those totals are split between payers.
	 */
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

	public abstract void setPatientAmount(double patientAmount);

	public abstract double getPatientAmount();

	public abstract void setPatientVat(double patientVat);

	public abstract double getPatientVat();

	public abstract void setClaimable(boolean claimable);

	public abstract boolean isClaimable();

	public abstract void setChargeable(boolean chargeable);

	public abstract boolean isChargeable();

	/**
	 * Takes an int, so nothing in the type limits it to the DOCUMENT_STATUS_ constants.
	 */
	public abstract void setStatus(int status);

	public abstract int getStatus();

	public abstract void setUserId(long userId);

	public abstract long getUserId();

	public abstract void setThirdPartyClaim(boolean thirdPartyClaim);

	public abstract boolean isThirdPartyClaim();

	public abstract void setCreateDate(Date createDate);

	public abstract Date getCreateDate();

	public abstract void setComments(String comments);

	public abstract String getComments();

	public abstract void setExamId(long examId);

	public abstract long getExamId();

	public abstract void setShiftCode(long shiftCode);

	public abstract long getShiftCode();

	public abstract void setLinkId(long linkId);

	public abstract long getLinkId();

	/**
	 * The venue id can be set here, but the interface reads the venue back only as an object
	 * through getVenue.
	 */
	void setVenueId(long venueId);

	public abstract void setExpiryDate(Date expiryDate);

	public abstract Date getExpiryDate();

	public abstract void setTotalMedAidContribution(double totalMedAidContribution);

	public abstract double getTotalMedAidContribution();

	public abstract void setTotalPatientDue(double totalPatientDue);

	public abstract double getTotalPatientDue();

	/**
	 * Unlike the other object getters, this one declares no IOException and has no setter; the
	 * posCode string is kept as a separate field.
	 */
	PlaceOfService getPlaceOfService();

	void setVenue(Venue venue);

	Venue getVenue() throws IOException;
	
	/**
	 * Failures while persisting through the given connection are reported as CacheException rather
	 * than SQLException.
	 */
	public void write(Connection connection) throws CacheException;
	
	/**
	 * The index picks one of the secondary diagnoses; this interface does not fix which index maps
	 * to which diagCode field.
	 */
	public Diagnosis getSecondaryDiagnosis(final int index) throws IOException;

	public Diagnosis getPrimaryDiagnosis() throws IOException;

	public List<DocumentItem> getDocumentItems(); 
	
	/**
	 * The state type is nested in AbstractDocument, so callers depend on that class as well as
	 * this interface.
	 */
	public AbstractDocument.DocumentState getState();
	
	/**
	 * Redeclared from Comparable<Document>, so lists of documents can be sorted with
	 * Collections.sort.
	 */
	public int compareTo(Document document);
}
