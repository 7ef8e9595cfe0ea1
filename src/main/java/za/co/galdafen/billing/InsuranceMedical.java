package za.co.galdafen.billing;

import java.io.IOException;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Date;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Stores medical information for insured bills, such as name of insured, ID and date of birth.
 */
public class InsuranceMedical implements AdditionalBillDetails {

  /**
   * A new record takes the bill number as its id, so the row is keyed to the bill it belongs to.
   */
  public InsuranceMedical(Bill bill) {
    this.bill = bill;
    this.medicalId = bill.getBillNumber();
  }

  /**
   * Used only by the loaders and copyTo. Those callers must set the bill themselves.
   */
  private InsuranceMedical() {
  }

  /**
   * Gets insurance medical information for the bill if it exists
   * 
   * @param bill The bill to get insurance medical information
   * @return Insurance medical information for the bill - return NULL if the insurance medical information is not defined
   *         for the bill
   * @throws java.io.IOException Database interaction error
   */
  public static InsuranceMedical getInsuranceMedical(Bill bill) throws IOException {
    // The private loader cannot set the bill, so it is attached here. That lets equals, hashCode
    // and revert work on the bill.
    InsuranceMedical res = getInsuranceMedical(Strings.formatString(
        "InsuranceMedical.InsuranceMedical", SQLUtils.valueToParam(bill.getBillNumber())));
 
    if(res != null) {
        res.bill = bill;
    }
    return res;
  }

  /**
   * Get the insurance medical information returned by the sql query
   * @param sql String with the insuranceMedical sql query
   * 
   * @return Retrieves requested Insurance Medical 
   * @throws IOException
   */
  private static InsuranceMedical getInsuranceMedical(String sql) throws IOException {
    InsuranceMedical insuranceMedical = null;

    Object[][] res = CacheManager.executeQuery(sql);

    // Only the first row is used. Returns null when no row exists.
    if(res.length > 0) {
      insuranceMedical = new InsuranceMedical();

      insuranceMedical.readFromFieldArray(res[0]);
    }
    return insuranceMedical;
  }

  /**
   * Read full details from field array
   *
   * @param row Row to read from
   */
  private void readFromFieldArray(Object[] row) {
    // Column order is id, patient id, insured name, date of birth, identification number, policy
    // id, broker. It must match the InsuranceMedical.InsuranceMedical query.
    this.medicalId = SQLUtils.fieldToLong(row[0]);
    this.patientId = SQLUtils.fieldToLong(row[1]);

    this.insuredName = SQLUtils.fieldToString(row[2]);
    // A null column clears the date. If the value cannot be parsed, the error is logged and the
    // earlier date is kept.
    if(row[3] == null) {
      this.dateOfBirth = null;
    }
    else {
      try {
        this.dateOfBirth = SQLUtils.dbStringToDate(row[3].toString());
      } catch (ParseException ex) {
        LogUtils.logException(ex);
      }
    }
    this.identificationNo = SQLUtils.fieldToString(row[4]);
    this.policyId = SQLUtils.fieldToString(row[5]);
    this.broker = SQLUtils.fieldToString(row[6]);

    // Marked as loaded even if the date could not be parsed.
    this.loaded = true;
  }

  /**
   * Retrieves Policy ID
   *
   * @return Policy ID
   */
  public String getPolicyId() {
    return policyId;
  }

  /**
   * Returns Insured name
   *
   * @return Insured name
   */
  public String getInsuredName() {
    return insuredName;
  }

  /**
   * Returns Insured Identification Number
   *
   * @return Identification Number
   */
  public String getIdentifictionNo() {
    return identificationNo;
  }

  /**
   * Returns Broker string
   *
   * @return Broker
   */
  public String getBroker() {
    return broker;
  }

  /**
   * Returns Date of Birth
   *
   * @return Date of Birth
   */
  public Date getDateOfBirth() {
    // Returned through Utils.cloneDate instead of handing out the field itself.
    return Utils.cloneDate(dateOfBirth);
  }

  /**
   * Set Policy ID for Medical Insurance
   *
   * @param policyId Policy ID for Medical Insurance
   */
  public void setPolicyId(String policyId) {
    if(!this.policyId.equals(policyId)) {
      this.policyId = policyId;
    }
  }

  /**
   * Set Insured name for Medical Insurance
   *
   * @param insuredName Insured name for Medical Insurance
   */
  public void setInsuredName(String insuredName) {
    if(!this.insuredName.equals(insuredName)) {
      this.insuredName = insuredName;
    }
  }

  /**
   * Set Broker string for Medical Insurance
   *
   * @param broker Broker for Medical Insurance
   */
  public void setBroker(String broker) {
    if(!this.broker.equals(broker)) {
      this.broker = broker;
    }
  }

  /**
   * Set Date of Birth for Medical Insurance
   *
   * @param dateOfBirth Date of Birth for Medical Insurance
   */
  public void setDateOfBirth(Date dateOfBirth) {
    // The stored date is a clone, so later changes to the caller's Date do not reach this record.
    if(this.dateOfBirth == null || !this.dateOfBirth.equals(dateOfBirth)) {
      this.dateOfBirth = dateOfBirth == null ? null : (Date)dateOfBirth.clone();
    }
  }

  /**
   * Set Identification Number for Medical Insurance
   *
   * @param identificationNo Identification Number for Medical Insurance
   */
  public void setIdentificationNo(String identificationNo) {
    if(!this.identificationNo.equals(identificationNo)){
      this.identificationNo = identificationNo;
    }
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object o) {
    // Two records on bills are equal when their bills are equal. If either has no bill, only the
    // same instance is equal.
    if(o != null && o instanceof InsuranceMedical) {
      InsuranceMedical that = (InsuranceMedical)o;

      if(this.bill == null || that.bill == null) {
        return super.equals(o);
      }
      else {
        return this.bill.equals(that.bill);
      }
    }
    return false;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    // Uses the same rule as equals: the bill's hash when a bill is set, otherwise the identity
    // hash.
    return this.bill == null ? super.hashCode() : this.bill.hashCode() + 4;
  }

  /**
   * 
   * @throws za.co.galdafen.utils.validation.ValidationException
   * @throws IOException
   * @deprecated
   */
  @Deprecated
  public void write() throws ValidationException, IOException {
    this.write(CacheManager.getConnection());
  }

  /* (non-Javadoc)
   * @see za.co.galdafen.billing.AdditionalBillDetails#write(java.sql.Connection)
   */
  public void write(Connection conn) throws ValidationException, IOException {
    // A negative id means no id has been assigned, so the bill number is used. The bill must be
    // set before writing.
    if(this.medicalId < 0) {
      this.medicalId = this.bill.getBillNumber();
    }
    // Decides between the update and insert statements by checking for an existing
    // INSURANCE_MEDICAL row with this id.
    boolean exists = this.medicalId < 0 ? false : CacheManager.exists(conn, "INSURANCE_MEDICAL", "MEDICALID",
            SQLUtils.valueToParam(this.medicalId));

    // The check runs before any statement is executed, so a blank name writes nothing.
    if(this.insuredName == null || this.insuredName.length() == 0) {
      throw new ValidationException("Employer Name cannot be blank");
    }

    // The parameter order must match both the Update and Insert statements.
    Object res = CacheManager.executeCommand(conn, Strings.formatString(
        exists ? "InsuranceMedical.Update" : "InsuranceMedical.Insert",
        SQLUtils.valueToParam(this.medicalId),
        SQLUtils.valueToParam(this.bill.getPatient().getNumber()),
        SQLUtils.valueToParam(this.insuredName),
        SQLUtils.valueToParam(this.dateOfBirth),
        SQLUtils.valueToParam(this.identificationNo),
        SQLUtils.valueToParam(this.policyId),
        SQLUtils.valueToParam(this.broker)));

    // After an insert, the returned key, if any, replaces the id.
    if(!exists && res != null) {
      this.medicalId = SQLUtils.fieldToLong(res);
    }
  }
  
    /* (non-Javadoc)
   * @see za.co.galdafen.billing.AdditionalBillDetails#getBillDetailType()
   */
  public int getBillDetailType() {
    // Detail type code 1 identifies this kind of additional bill detail.
    return DETAIL_TYPE_INSURANCE;
  }
  
    /* (non-Javadoc)
   * @see za.co.galdafen.billing.AdditionalBillDetails#getPatientName()
   */
  public String getPatientName() {
    return this.insuredName;
  }

  /* (non-Javadoc)
   * @see za.co.galdafen.billing.AdditionalBillDetails#getPatientDOB()
   */
  public Date getPatientDOB() {
    return this.getDateOfBirth();
  }


  /**
   * Revert back to the saved values
   *
   * @throws CacheException Database interaction error
   */
  public void revert() throws CacheException {
    // Without a bill there is nothing to reload from, so this does nothing. If no saved row
    // exists, the unsaved values stay as they are.
    if(this.bill != null) {
      Object[][] res = CacheManager.executeQuery(Strings.formatString(
          "InsuranceMedical.InsuranceMedical", SQLUtils.valueToParam(this.bill.getBillNumber())));

      if(res.length > 0) {
          this.readFromFieldArray(res[0]);
      }
    }
  }
  
  /**
   * Returns the bill, loading it by the medical id if it is not set
   *
   * @throws CacheException Database interaction error
   */
  public Bill getBill() throws CacheException {
    // The id equals the bill number, so a missing bill is loaded by it. If the id was never set,
    // the result stays null.
    if(bill == null) {
      if(this.medicalId >= 0) {
        bill = Bill.getBill(medicalId);
      }
    }
    return bill;
  }

  /* (non-Javadoc)
   * @see za.co.galdafen.billing.AdditionalBillDetails#copyTo(za.co.galdafen.billing.Bill)
   */
  public AdditionalBillDetails copyTo(Bill bill) {
    // The copy belongs to the target bill and takes that bill's number as its id. The date goes
    // through the copying getter, so the two records never share a Date.
    InsuranceMedical temp = new InsuranceMedical();
    temp.bill = bill;
    temp.medicalId = bill.getBillNumber();
    temp.insuredName = this.insuredName;
    temp.identificationNo = this.identificationNo;
    temp.dateOfBirth = this.getDateOfBirth();
    temp.policyId = this.policyId;
    temp.broker = this.broker;
    temp.patientId = this.patientId;

    return temp;
  }

  private Bill bill;

  /// True if insurance medical information has been loaded
  protected boolean loaded = false;

  /// <summary>
  /// Internal database identity
  /// </summary>
  protected long medicalId = Long.MIN_VALUE;
  
  /// <summary>
  /// Internal database identity of the associated patient
  /// </summary>
  protected long patientId = Long.MIN_VALUE;

  /// Gets/Sets the insured name
  protected String insuredName = "";

  /// Gets/Sets the identification number
  protected String identificationNo = "";

  /// Gets/Sets date of birth
  protected Date dateOfBirth;

  /// Gets/Sets the policy ID for the patient
  protected String policyId = "";

  /// Gets/Sets the broker
  protected String broker = "";
  
}
