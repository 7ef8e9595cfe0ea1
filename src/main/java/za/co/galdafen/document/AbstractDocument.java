/*
 * Holds a billing document's header fields, its line items and a status state machine, and moves
 * them between database rows and objects. loadFromArray fills the fields from a query row in a
 * fixed column order, and can also fetch related records and items. refreshItems then nests
 * sub-items under their parents and totals the amounts. getParms emits the same fields in the same
 * order for the insert and update statements that write uses. Status changes go through
 * DocumentState objects, which decide which transitions are allowed and replace the document's
 * shared state field.
 */
package za.co.galdafen.document;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.Venue;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.ReferringDoctor;
import za.co.galdafen.utils.SQLUtils;

/**
 * Base for concrete document kinds, which supply loadItemsFromArray to turn item rows into
 * DocumentItem objects; ordering is by docId through compareTo.
 */
public abstract class AbstractDocument implements Document, Comparable<Document> {

	private long docId;
	private long extRefId;
	private short type;
	private short subtype;
	private long batchId;
	private String refNo;
	private long practiceId;
	private long patientId;
	private long acctId;
	private String description;
	private long doctorId;
	private long refDoctorId;
	private long locId;
	private String posCode;
	private String authNum;
	private java.util.Date tranDate;
	private String diagCode1;
	private String diagCode2;
	private String diagCode3;
	private String diagCode4;
	private String pricingCodeNo;
	private String claimingCodeNo;
	private int itemCount;
	private String procList;
	private String priceList;
	private String chargeRate;
	private double amount;
	private double vat;
	private double levy;
	private double medAidAmount;
	private double medAidVat;
	private double patientAmount;
	private double patientVat;
	private boolean claimable;
	private boolean chargeable;
	private int status;
	private long userId;
	private boolean thirdPartyClaim;
	private java.util.Date createDate;
	private java.lang.String comments;
	private long examId;
	private long shiftCode;
	private String datasourceId;
	private long linkId;
	private long venueId;
	private java.util.Date expiryDate;
	/**
	 * Derived totals, rebuilt from the items on every refreshItems call rather than read from the
	 * row.
	 */
	private double totalMedAidContribution = 0.0d;
	private double totalPatientDue = 0.0d;
	
	/**
	 * Current status object; getStatus, getParms and addItem read it directly, so it must first be
	 * set through setStatus or getState.
	 */
	protected DocumentState state;
	
	private Account account;
	private Patient patient;
	private Doctor doctor;
	private ReferringDoctor referringDoctor;
	private Diagnosis primaryDiagnosis;
	/**
	 * Lazily loaded lookups for diagCode2, diagCode3 and diagCode4, at indexes 0, 1 and 2.
	 */
	private Diagnosis secondaryDiagnosis[] = new Diagnosis[3];
	private PlaceOfService placeOfService;
	private Venue venue;
	
	/**
	 * After refreshItems this holds only top-level items, and each sub-item lives inside its
	 * parent's sub-item list.
	 */
	protected List<DocumentItem> documentItems = new ArrayList<DocumentItem>();
	
	
	/**
	 * Reads columns strictly by position, so the query behind the row must return them in exactly
	 * this order, which is also the order getParms writes them.
	 */
	protected void loadFromArray(Object array[], boolean loadRelated) throws java.io.IOException {
		int index = 0;
		setDocId(SQLUtils.fieldToLong(array[index++]));
		setExtRefId(SQLUtils.fieldToLong(array[index++]));
		setType(SQLUtils.fieldToShort(array[index++]));
		setSubtype(SQLUtils.fieldToShort(array[index++]));
		setBatchId(SQLUtils.fieldToLong(array[index++]));
		setRefNo(SQLUtils.fieldToString(array[index++]));
		setPracticeId(SQLUtils.fieldToLong(array[index++]));
		setPatientId(SQLUtils.fieldToLong(array[index++]));
		setAcctId(SQLUtils.fieldToLong(array[index++]));
		setDescription(SQLUtils.fieldToString(array[index++]));
		setDoctorId(SQLUtils.fieldToLong(array[index++]));
		setRefDoctorId(SQLUtils.fieldToLong(array[index++]));
		setLocId(SQLUtils.fieldToLong(array[index++]));
		setPosCode(SQLUtils.fieldToString(array[index++]));
		setAuthNum(SQLUtils.fieldToString(array[index++]));
		setTranDate(SQLUtils.fieldToDate(array[index++]));
		setDiagCode1(SQLUtils.fieldToString(array[index++]));
		setDiagCode2(SQLUtils.fieldToString(array[index++]));
		setDiagCode3(SQLUtils.fieldToString(array[index++]));
		setDiagCode4(SQLUtils.fieldToString(array[index++]));
		setPricingCodeNo(SQLUtils.fieldToString(array[index++]));
		setClaimingCodeNo(SQLUtils.fieldToString(array[index++]));
		// The item count is read as a short and widened to int, so the column must fit in a short.
		setItemCount(SQLUtils.fieldToShort(array[index++]));
		setProcList(SQLUtils.fieldToString(array[index++]));
		setPriceList(SQLUtils.fieldToString(array[index++]));
		setChargeRate(SQLUtils.fieldToString(array[index++]));
		setAmount(SQLUtils.fieldToDouble(array[index++]));
		setVat(SQLUtils.fieldToDouble(array[index++]));
		setLevy(SQLUtils.fieldToDouble(array[index++]));
		setMedAidAmount(SQLUtils.fieldToDouble(array[index++]));
		setMedAidVat(SQLUtils.fieldToDouble(array[index++]));
		setPatientAmount(SQLUtils.fieldToDouble(array[index++]));
		setPatientVat(SQLUtils.fieldToDouble(array[index++]));
		setClaimable(SQLUtils.fieldToBoolean(array[index++]));
		setChargeable(SQLUtils.fieldToBoolean(array[index++]));
		// Goes through setStatus, which creates the state object on first load.
		setStatus(SQLUtils.fieldToInt(array[index++]));
		setUserId(SQLUtils.fieldToLong(array[index++]));
		setThirdPartyClaim(SQLUtils.fieldToBoolean(array[index++]));
		setCreateDate(SQLUtils.fieldToDate(array[index++]));
		setComments(SQLUtils.fieldToString(array[index++]));
		setExamId(SQLUtils.fieldToLong(array[index++]));
		setShiftCode(SQLUtils.fieldToLong(array[index++]));
		setDatasourceId(SQLUtils.fieldToString(array[index++]));
		setLinkId(SQLUtils.fieldToLong(array[index++]));
		setExpiryDate(SQLUtils.fieldToDate(array[index++]));
		setVenueId(SQLUtils.fieldToLong(array[index++]));
		// Related records are fetched one by one here, so passing false keeps the load to the
		// single row, and the getters then fetch on demand.
		if (loadRelated) {
			setPatient(Patient.getPatient(patientId));
			setDoctor(Doctor.getDoctor(doctorId));
			setReferringDoctor(ReferringDoctor.getReferringDoctor(refDoctorId));
			setAccount(Account.getAccount(acctId));
			setVenue(Venue.getUsingId(venueId));
			// Items are queried by the docId just set above; the subclass turns the rows into
			// DocumentItem objects.
			loadItemsFromArray(CacheManager.executeQuery(Strings.formatString("Document.GetDocumentItems", String.valueOf(getDocId()))));
			refreshItems();
			// Sorting after refreshItems orders only the top-level items, since sub-items have
			// already been moved under their parents.
			Collections.sort(documentItems);
		}
	}
	
	private void setType(short type) {
		this.type = type;
	}

	/**
	 * Rebuilds the totals from scratch, with amount overwritten rather than added to. For example,
	 * a parent with amount 100, medical aid 80 and patient 20, plus a modifier with 10, 8 and 2,
	 * gives amount 110, medical aid total 88 and patient total 22.
	 */
	public void refreshItems() {
		totalMedAidContribution = 0.00;
		totalPatientDue = 0.00;
		amount = 0.0;
		// items of type 5 and 6 are sub-items and get attached to their parent item
		Vector<DocumentItem> subItems = new Vector<DocumentItem>();
		for (DocumentItem documentItem: documentItems) {
			if (documentItem.getDocItemType() == DocumentItem.MODIFIER || documentItem.getDocItemType() == DocumentItem.MEDICINE) {
				subItems.add(documentItem);
			}
		}
		for (DocumentItem subItem: subItems) {
			// A sub-item whose parentId matches no remaining item is dropped from the list and
			// left out of every total.
			documentItems.remove(subItem);
			for (DocumentItem parentItem: documentItems) {
				// A sub-item is attached to every top-level item with a matching id, so duplicate
				// ids would attach it more than once.
				if (parentItem.getDocItemId() == subItem.getParentId()) {
					parentItem.addSubItems(subItem);
				}
			}
		}
		// A second call finds no sub-items left at the top level, so it only re-sums the nested
		// structure built by the first call.
		for (DocumentItem documentItem: documentItems) {
			totalMedAidContribution = totalMedAidContribution + documentItem.getMedAidAmount();
			totalPatientDue = totalPatientDue + documentItem.getPatientAmount();
			amount = amount + documentItem.getAmount();
			for (DocumentItem subItem: documentItem.getSubitems()) {
				totalMedAidContribution = totalMedAidContribution + subItem.getMedAidAmount();
				totalPatientDue = totalPatientDue + subItem.getPatientAmount();
				amount = amount + subItem.getAmount();
			}
		}
	}
	
	/**
	 * The order must match the positional placeholders in the Document.Insert and Document.Update
	 * statements and the column order read by loadFromArray.
	 */
	protected Object[] getParms() {
		return new Object[] {
			SQLUtils.valueToParam(docId),
			SQLUtils.valueToParam(extRefId),
			SQLUtils.valueToParam(type),
			SQLUtils.valueToParam(subtype),
			SQLUtils.valueToParam(batchId),
			SQLUtils.valueToParam(refNo),
			SQLUtils.valueToParam(practiceId),
			SQLUtils.valueToParam(patientId),
			SQLUtils.valueToParam(acctId),
			SQLUtils.valueToParam(description),
			SQLUtils.valueToParam(doctorId),
			SQLUtils.valueToParam(refDoctorId),
			SQLUtils.valueToParam(locId),
			SQLUtils.valueToParam(posCode),
			SQLUtils.valueToParam(authNum),
			SQLUtils.valueToParam(tranDate),
			SQLUtils.valueToParam(diagCode1),
			SQLUtils.valueToParam(diagCode2),
			SQLUtils.valueToParam(diagCode3),
			SQLUtils.valueToParam(diagCode4),
			SQLUtils.valueToParam(pricingCodeNo),
			SQLUtils.valueToParam(claimingCodeNo),
			SQLUtils.valueToParam(itemCount),
			SQLUtils.valueToParam(procList),
			SQLUtils.valueToParam(priceList),
			SQLUtils.valueToParam(chargeRate),
			SQLUtils.valueToParam(amount),
			SQLUtils.valueToParam(vat),
			SQLUtils.valueToParam(levy),
			SQLUtils.valueToParam(medAidAmount),
			SQLUtils.valueToParam(medAidVat),
			SQLUtils.valueToParam(patientAmount),
			SQLUtils.valueToParam(patientVat),
			SQLUtils.valueToParam(claimable ? "true" : "false"),
			SQLUtils.valueToParam(chargeable ? "true" : "false"),
			SQLUtils.valueToParam(state.getStatus()),
			SQLUtils.valueToParam(userId),
			SQLUtils.valueToParam(thirdPartyClaim ? "true" : "false"),
			SQLUtils.valueToParam(createDate),
			SQLUtils.valueToParam(comments),
			SQLUtils.valueToParam(examId),
			SQLUtils.valueToParam(shiftCode),
			SQLUtils.valueToParam(datasourceId),
			SQLUtils.valueToParam(linkId),
			SQLUtils.valueToParam(expiryDate),
			SQLUtils.valueToParam(venueId)
		};	
	}
	
	@Override
	public void write(Connection connection) throws CacheException {
		// Update when a row with this docId exists, and insert otherwise; either way every item is
		// written again afterwards.
		if (CacheManager.exists(connection, Strings.formatString("Document.Exists", SQLUtils.valueToParam(getDocId())))) {
			//delete the items first
			CacheManager.executeCommand(connection, "delete from document_item where doc_id = " + SQLUtils.valueToParam(getDocId()));
			CacheManager.executeCommand(connection, Strings.formatString("Document.Update", getParms()));		
			// Each parent is written before its sub-items, so the sub-items follow their parent
			// row in the same connection.
			for (int i = 0; i < documentItems.size(); i++) {
				documentItems.get(i).write(connection);
				if (documentItems.get(i).getSubitems().size() > 0) {
					for (DocumentItem subItem: documentItems.get(i).getSubitems()) {
						subItem.write(connection);
					}
				}
			}
		}
		else {
			// A new document has no stored items, so no delete is needed before the items are
			// written.
			CacheManager.executeCommand(connection, Strings.formatString("Document.Insert", getParms()));		
			for (int i = 0; i < documentItems.size(); i++) {
				documentItems.get(i).write(connection);
				if (documentItems.get(i).getSubitems().size() > 0) {
					for (DocumentItem subItem: documentItems.get(i).getSubitems()) {
						subItem.write(connection);
					}
				}
			}
		}	
	}
		
	/**
	 * Takes the next value of the document id sequence and uses it for both docId and extRefId. It
	 * assigns the field directly, so unlike setDocId it does not update items already in
	 * documentItems; calling it before addItem lets each item pick up the new id.
	 */
	public void loadSequences() throws NumberFormatException, CacheException  {		
		docId = Long.parseLong(CacheManager.executeScalar("select nextval('next_doc_id_seq')").toString());
		extRefId = docId;
	}
	

	protected abstract void loadItemsFromArray(Object array[][]) throws CacheException;

	public long getDocId() {
		return docId;
	}


	/**
	 * Also pushes the new id to every item already held, keeping each item's docId equal to the
	 * document's.
	 */
	public void setDocId(long docId) {
		this.docId = docId;
		if (documentItems.size() > 0) {
			for (DocumentItem item: documentItems) {
				item.setDocId(docId);
			}
		}
	}

	public long getExtRefId() {
		return extRefId;
	}


	public void setExtRefId(long extRefId) {
		this.extRefId = extRefId;
	}


	public short getType() {
		return type;
	}


	public short getSubtype() {
		return subtype;
	}


	public long getBatchId() {
		return batchId;
	}


	public void setBatchId(long batchId) {
		this.batchId = batchId;
	}


	public String getRefNo() {
		return refNo;
	}


	public void setRefNo(String refNo) {
		this.refNo = refNo;
	}


	public long getPracticeId() {
		return practiceId;
	}


	public void setPracticeId(long practiceId) {
		this.practiceId = practiceId;
	}


	public long getPatientId() {
		return patientId;
	}


	public void setPatientId(long patientId) {
		this.patientId = patientId;
	}


	public long getAcctId() {
		return acctId;
	}


	public void setAcctId(long acctId) {
		this.acctId = acctId;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public long getDoctorId() {
		return doctorId;
	}


	public void setDoctorId(long doctorId) {
		this.doctorId = doctorId;
	}


	public long getRefDoctorId() {
		return refDoctorId;
	}


	public void setRefDoctorId(long refDoctorId) {
		this.refDoctorId = refDoctorId;
	}


	public long getLocId() {
		return locId;
	}


	public void setLocId(long locId) {
		this.locId = locId;
	}


	public String getPosCode() {
		return posCode;
	}


	public void setPosCode(String posCode) {
		this.posCode = posCode;
	}


	public String getAuthNum() {
		return authNum;
	}


	public void setAuthNum(String authNum) {
		this.authNum = authNum;
	}


	public java.util.Date getTranDate() {
		return tranDate;
	}


	public void setTranDate(java.util.Date tranDate) {
		this.tranDate = tranDate;
	}


	public String getDiagCode1() {
		return diagCode1;
	}


	public void setDiagCode1(String diagCode1) {
		this.diagCode1 = diagCode1;
	}


	public String getDiagCode2() {
		return diagCode2;
	}


	public void setDiagCode2(String diagCode2) {
		this.diagCode2 = diagCode2;
	}


	public String getDiagCode3() {
		return diagCode3;
	}


	public void setDiagCode3(String diagCode3) {
		this.diagCode3 = diagCode3;
	}


	public String getDiagCode4() {
		return diagCode4;
	}


	public void setDiagCode4(String diagCode4) {
		this.diagCode4 = diagCode4;
	}


	public String getPricingCodeNo() {
		return pricingCodeNo;
	}


	public void setPricingCodeNo(String pricingCodeNo) {
		this.pricingCodeNo = pricingCodeNo;
	}


	public String getClaimingCodeNo() {
		return claimingCodeNo;
	}


	public void setClaimingCodeNo(String claimingCodeNo) {
		this.claimingCodeNo = claimingCodeNo;
	}


	public int getItemCount() {
		return itemCount;
	}


	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}


	public String getProcList() {
		return procList;
	}


	public void setProcList(String procList) {
		this.procList = procList;
	}


	public String getPriceList() {
		return priceList;
	}


	public void setPriceList(String priceList) {
		this.priceList = priceList;
	}


	public String getChargeRate() {
		return chargeRate;
	}


	public void setChargeRate(String chargeRate) {
		this.chargeRate = chargeRate;
	}


	public double getAmount() {
		return amount;
	}


	public void setAmount(double amount) {
		this.amount = amount;
	}


	public double getVat() {
		return vat;
	}


	public void setVat(double vat) {
		this.vat = vat;
	}


	public double getLevy() {
		return levy;
	}


	public void setLevy(double levy) {
		this.levy = levy;
	}


	public double getMedAidAmount() {
		return medAidAmount;
	}


	public void setMedAidAmount(double medAidAmount) {
		this.medAidAmount = medAidAmount;
	}


	public double getMedAidVat() {
		return medAidVat;
	}


	public void setMedAidVat(double medAidVat) {
		this.medAidVat = medAidVat;
	}


	public double getPatientAmount() {
		return patientAmount;
	}


	public void setPatientAmount(double patientAmount) {
		this.patientAmount = patientAmount;
	}


	public double getPatientVat() {
		return patientVat;
	}


	public void setPatientVat(double patientVat) {
		this.patientVat = patientVat;
	}


	public boolean isClaimable() {
		return claimable;
	}


	public void setClaimable(boolean claimable) {
		this.claimable = claimable;
	}


	public boolean isChargeable() {
		return chargeable;
	}


	public void setChargeable(boolean chargeable) {
		this.chargeable = chargeable;
	}


	public int getStatus() {
		return state.getStatus();
	}


	/**
	 * A new state is first built for the requested status and then asked to change to it. Starting
	 * from null with status 2 gives a closed state, which refuses the change and stays closed;
	 * later calls obey the transition rules, and a refused change leaves the status as it was.
	 */
	public void setStatus(int newStatus) {
		if (state == null) {
			state = createState(newStatus);
		}
		state.changeState(newStatus);
		// Mirrors the status the state actually holds, which may differ from newStatus when the
		// change was refused.
		this.status = state.getStatus();
	}


	public long getUserId() {
		return userId;
	}


	public void setUserId(long userId) {
		this.userId = userId;
	}


	public boolean isThirdPartyClaim() {
		return thirdPartyClaim;
	}


	public void setThirdPartyClaim(boolean thirdPartyClaim) {
		this.thirdPartyClaim = thirdPartyClaim;
	}


	public java.util.Date getCreateDate() {
		return createDate;
	}


	public void setCreateDate(java.util.Date createDate) {
		this.createDate = createDate;
	}


	public java.lang.String getComments() {
		return comments;
	}


	public void setComments(java.lang.String comments) {
		this.comments = comments;
	}


	public long getExamId() {
		return examId;
	}


	public void setExamId(long examId) {
		this.examId = examId;
	}


	public long getShiftCode() {
		return shiftCode;
	}


	public void setShiftCode(long shiftCode) {
		this.shiftCode = shiftCode;
	}


	public String getDatasourceId() {
		return datasourceId;
	}


	public void setDatasourceId(String datasourceId) {
		this.datasourceId = datasourceId;
	}


	public long getLinkId() {
		return linkId;
	}


	public void setLinkId(long linkId) {
		this.linkId = linkId;
	}


	@Override
	public void setVenueId(long venueId) {
		this.venueId = venueId;
	}


	public java.util.Date getExpiryDate() {
		return expiryDate;
	}


	public void setExpiryDate(java.util.Date expiryDate) {
		this.expiryDate = expiryDate;
	}


	public double getTotalMedAidContribution() {
		return totalMedAidContribution;
	}


	public void setTotalMedAidContribution(double totalMedAidContribution) {
		this.totalMedAidContribution = totalMedAidContribution;
	}


	public double getTotalPatientDue() {
		return totalPatientDue;
	}


	public void setTotalPatientDue(double totalPatientDue) {
		this.totalPatientDue = totalPatientDue;
	}

	/**
	 * @return the account
	 * @throws IOException 
	 */
	public Account getAccount() throws IOException {
		// Lazy load by acctId; the result is kept even when getPatient later replaces it.
		if (account == null) {
			account = Account.getAccount(acctId);
		}
		return account;
	}

	/**
	 * @param account the account to set
	 */
	public void setAccount(Account account) {
		this.account = account;
	}

	/**
	 * @return the patient
	 * @throws IOException 
	 */
	public Patient getPatient() throws IOException {
		// Loading the patient also replaces the cached account with the patient's own account, or
		// with null if no patient was found.
		if (patient == null) {
			patient = Patient.getPatient(patientId);
			account = patient == null ? null : patient.getAccount();
		}
		return patient;
	}

	/**
	 * @param patient the patient to set
	 */
	public void setPatient(Patient patient) {
		this.patient = patient;
	}

	/**
	 * @return the doctor
	 */
	public Doctor getDoctor() {
		if (doctor == null) {
			doctor = Doctor.getDoctor(doctorId);
		}
		return doctor;
	}

	/**
	 * @param doctor the doctor to set
	 */
	public void setDoctor(Doctor doctor) {
		this.doctor = doctor;
	}

	/**
	 * @return the referringDoctor
	 * @throws IOException 
	 */
	public ReferringDoctor getReferringDoctor() throws IOException {
		if (referringDoctor == null) {
			referringDoctor = ReferringDoctor.getReferringDoctor(refDoctorId);
		}
		return referringDoctor;
	}

	/**
	 * @param referringDoctor the referringDoctor to set
	 */
	public void setReferringDoctor(ReferringDoctor referringDoctor) {
		this.referringDoctor = referringDoctor;
	}

	public Diagnosis getPrimaryDiagnosis() throws CacheException {
		// With no primary code the cached value is returned as it stands, which is null unless
		// setPrimaryDiagnosis set it.
		if (diagCode1 != null) {
			if (primaryDiagnosis == null) {
				primaryDiagnosis = Diagnosis.getDiagnosis(diagCode1);
			}
		}
		return primaryDiagnosis;
	}

	/**
	 * Only the cached lookup changes; diagCode1, which getParms writes, keeps its old value.
	 */
	public void setPrimaryDiagnosis(String diagnosisCode) throws CacheException {
		primaryDiagnosis = Diagnosis.getDiagnosis(diagnosisCode);
	}
		
	public Diagnosis getSecondaryDiagnosis(int index) throws CacheException {
		// An index outside 0 to 2 throws ArrayIndexOutOfBoundsException here, before the switch. A
		// lookup that yields null is not cached, so it is repeated on each call.
		if (secondaryDiagnosis[index] == null) {
			switch (index) {
			case 0:
				secondaryDiagnosis[index] = (diagCode2 == null) ? null : Diagnosis.getDiagnosis(diagCode2);
				break;
			case 1:
				secondaryDiagnosis[index] = (diagCode3 == null) ? null : Diagnosis.getDiagnosis(diagCode3);
				break;
			case 2:
				secondaryDiagnosis[index] = (diagCode4 == null) ? null : Diagnosis.getDiagnosis(diagCode4);
				break;
			}
		}
		return secondaryDiagnosis[index];
	}
	
	public void setSecondaryDiagnosis(Diagnosis diagnosis, int index) {
		// Changes only the cached lookup, not the diagnosis code field stored by getParms.
		secondaryDiagnosis[index] = diagnosis;
	}

	/**
	 * @param venue the venue to set
	 */
	public void setVenue(Venue venue) {
		this.venue = venue;
	}

	/**
	 * @return the venue
	 */
	public Venue getVenue() {
		if (venue == null) {
			venue = Venue.getUsingId(venueId);
		}
		return venue;
	}

	@Override
	public List<DocumentItem> getDocumentItems() {
		return documentItems;
	}
	
	
	/**
	 * @param documentItems the documentItems to set
	 */
	public void setDocumentItems(List<DocumentItem> documentItems) {
		// Replaces the list as a whole; the new items are not stamped with this document's id,
		// type or status as addItem does.
		this.documentItems = documentItems;
	}
	
	/**
	 * Copies the document's id, type, status and user onto the item and marks it not dirty. The
	 * item is not nested or totalled until refreshItems runs.
	 */
	public void addItem(DocumentItem item) {
		item.setDocId(this.getDocId());
		item.setDocType(this.getType());
		item.setStatus(this.getStatus());
		item.setUserId(this.getUserId());
		item.setDirty(false);		
		documentItems.add(item);
	}

	public DocumentItem getItem(int i) {
		return documentItems.get(i);
	}
	
	/**
	 * @return the placeOfService
	 */
	public PlaceOfService getPlaceOfService() {
		// A loaded venue's place of service takes precedence over posCode. The venue field is read
		// directly, so a venue not yet fetched is not loaded here.
		if (venue != null) {
			return venue.getPlaceOfService();
		}
		if (placeOfService == null) {
			// Parsed from posCode once and then cached, so later changes to posCode are not
			// reflected.
			placeOfService = PlaceOfService.valueOf(getPosCode());
		}
		return placeOfService;
	}

	@Override
	public int compareTo(Document doc) {
		// Ascending order by docId; for ids 5 and 9, 5 compares as -1 and 9 as 1.
		if (doc.getDocId() == this.getDocId()) {
			return 0;
		}
		if (doc.getDocId() > this.getDocId()) {
			return -1;
		}
		return 1;
	}
	
	
	/**
	 * Maps a status code to its state object; any code other than closed, finalized or removed
	 * gives an open state.
	 */
	private DocumentState createState(int newStatus) {
		switch (newStatus) {
		case DOCUMENT_STATUS_CLOSED:
			{
				return new DocumentClosedState();
			}
		case DOCUMENT_STATUS_FINALIZED:
			{
				return new DocumentFinalizedState();
			}
		case DOCUMENT_STATUS_REMOVED:
			{
				return new RemovedDocumentState();
			}
		default:
			{
				return new OpenDocumentState();
			}
		}
	}
	
	/**
	 * Non-static inner class, so changeState can replace the state field of the document that owns
	 * it.
	 */
	public abstract class DocumentState {
		
		public abstract int getStatus();
		
		public abstract boolean canChangeStatus(int newStatus);
		
		/**
		 * Returns false and keeps the current state when the transition is refused; on success a
		 * fresh state object replaces the owner's state.
		 */
		public boolean changeState(int newStatus) {
			if (!this.canChangeStatus(newStatus)) {
				return false;
			}
			state = createState(newStatus);
			return true;
		}
	}
	
	/**
	 * Closed is a final state: no transition out of it is allowed, not even to removed.
	 */
	private class DocumentClosedState extends DocumentState {
	
		@Override
		public boolean canChangeStatus(int newStatus) {
			return false;
		}

		@Override
		public int getStatus() {
			return DOCUMENT_STATUS_CLOSED;
		}
	}
	
	/**
	 * Removed is likewise final and accepts no further transitions.
	 */
	private class RemovedDocumentState extends DocumentState {
	
		@Override
		public boolean canChangeStatus(int newStatus) {
			return false;
		}

		@Override
		public int getStatus() {
			return DOCUMENT_STATUS_REMOVED;
		}
	}
	
	private class DocumentFinalizedState extends DocumentState {
	
		@Override
		public boolean canChangeStatus(int newStatus) {
			// A finalized document can only move to removed or closed; reopening it is refused.
			return (newStatus == DOCUMENT_STATUS_REMOVED || newStatus == DOCUMENT_STATUS_CLOSED);
		}

		@Override
		public int getStatus() {
			return DOCUMENT_STATUS_FINALIZED;
		}
	}
	
	private class OpenDocumentState extends DocumentState {
	
		@Override
		public boolean canChangeStatus(int newStatus) {
			// From open, any status is accepted, including open again.
			return true;
		}

		@Override
		public int getStatus() {
			return DOCUMENT_STATUS_OPEN;
		}
	}

	/**
	 * Builds the state from the raw status field with no transition check when none exists yet, so
	 * a caller can get a state before setStatus has run.
	 */
	public DocumentState getState() {
		if (state == null) {
			state = createState(status);
		}
		return state;
	}

	protected void setSubtype(short subtype) {
		this.subtype = subtype;
	}
	
}
