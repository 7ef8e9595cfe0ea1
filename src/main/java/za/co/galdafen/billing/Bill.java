/*
 * Models one bill of debits on an account. It loads a stored header row and its items from the
 * database, keeps totals, and writes everything back. Behaviour that depends on status is handed
 * to an inner state object held in `state`. The new state accepts items, sums totals from them and
 * rewrites every item row on write. The unclaimed and claimed states only reset cached totals,
 * read sums back through queries, and on write update the header and item authorisation numbers; a
 * reversed bill reports zero. Loaded bills are kept in a static map of soft references keyed by
 * bill number. Items are loaded lazily, so item accessors call loadBillItems first.
 */
package za.co.galdafen.billing;

import static za.co.galdafen.cache.CacheManager.byteArrayToParam;
import static za.co.galdafen.core.old.SQLUtils.fieldToDate;
import static za.co.galdafen.core.old.SQLUtils.fieldToDecimal;
import static za.co.galdafen.core.old.SQLUtils.fieldToDouble;
import static za.co.galdafen.core.old.SQLUtils.fieldToInt;
import static za.co.galdafen.core.old.SQLUtils.fieldToLong;
import static za.co.galdafen.core.old.SQLUtils.fieldToString;
import static za.co.galdafen.core.old.SQLUtils.valueToParam;
import static za.co.galdafen.data.Strings.formatString;
import static za.co.galdafen.data.Strings.getString;
import static za.co.galdafen.utils.Utils.roundDecimalValue;
import static za.co.galdafen.utils.Utils.toNonNullValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.account.Account;
import za.co.galdafen.anaesthetic.AnaestheticBillItem;
import za.co.galdafen.anaesthetic.AnaestheticModifierFactory;
import za.co.galdafen.billing.Modifier.ParameterMap;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.dispensing.AcuteScriptBillItem;
import za.co.galdafen.dispensing.ChronicScriptBillItem;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.journals.BillReversal;
import za.co.galdafen.journals.ui.PrintJournalSlip;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.ReferringDoctor;
import za.co.galdafen.practice.User;
import za.co.galdafen.stock.StockTransaction;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * The actual Bill producing the Debits on an Account.
 * 
 */
public final class Bill implements Debit {

  /**
   * Status of a reversed bill; createState maps it to a state that refuses every status change and
   * reports zero patient due and zero on claim.
   */
  public static final int STATUS_REVERSED = -1;

  /**
   * Status whose state accepts new items, sums totals from its items, and allows a change to any
   * other status.
   */
  public static final int STATUS_NEW = 0;

  /**
   * Should correspond to DB_BILL from MDD transactions table that records debits on the account for
   * each item in the bill
   */
  public static final int STATUS_UNCLAIMED = 1;

  /**
   * Should correspond to a Medical Aid Claim on an Account
   */
  public static final int STATUS_CLAIMED = 2;

  /**
   * Bills already loaded, keyed by bill number. Soft references let the garbage collector drop
   * entries under memory pressure, and getBillFromCache removes an entry once its referent is
   * gone. getBill, getBillFromCache, updateStatus and BillState.write synchronize on the map while
   * using it.
   */
  private static final HashMap<Long, SoftReference<Bill>> cache = new HashMap<Long, SoftReference<Bill>>(
          1000);

  /**
   * A negative number means the bill has not been inserted yet. ChangeableBillState.write inserts
   * instead of updating while it is negative and then adopts the id the command returns. Item,
   * payment, bill info and detail lookups skip the database while it is negative.
   */
  private long billNumber = Long.MIN_VALUE;

  /**
   * Ids read from the stored row. The getters load the patient, doctor and referring doctor from
   * them on first use when the id is zero or more; Long.MIN_VALUE stands for no id.
   */
  private long patientID = Long.MIN_VALUE;

  private long doctorID = Long.MIN_VALUE;

  private long refDoctorID = Long.MIN_VALUE;

  /**
   * getAccount treats any value above Long.MIN_VALUE as a stored account id, and otherwise falls
   * back to the patient's account.
   */
  private long accountId = Long.MIN_VALUE;

  /**
   * Option code from the stored row. getMedicalAidOption resolves it on first use and, when it is
   * null or empty, falls back to the patient's membership option or to the private option.
   */
  private String optionCode = null;

  private Patient patient;

  private Account account;

  private Doctor doctor;

  private ReferringDoctor referringDoctor;

  private Option medicalAidOption;

  /**
   * Charge rate code. While it is null, getChargeRate picks one from the account, the option and
   * the defaults, and keeps the result here.
   */
  private String chargeRate;

  /**
   * Read by loadBillInfo. getPlaceOfService returns the venue's place instead whenever a venue is
   * set.
   */
  private PlaceOfService placeOfService = null;

  private Date billingDate;

  {
    // A bill is dated at the moment of construction until readFromArray or setDateOfService
    // replaces the date.
    billingDate = new Date();
  }

  private Diagnosis primaryDiagnosis;

  /**
   * Three slots, created together by setSecondaryDiagnosis; unused slots stay null.
   */
  private Diagnosis[] secondaryDiagnoses;

  /**
   * Suffix marker for each diagnosis: slot 0 belongs to the primary diagnosis and slots 1 to 3 to
   * secondary slots 0 to 2. It is stored as the last character of the code, so a stored value
   * ending in "*" is split into the bare code and "*".
   */
  private String[] daggerAsterisk;

  /**
   * Single items of each kind are null until loadBillItems finds a row for them or a setter
   * provides one.
   */
  protected ConsultationBillItem consultationItem;

  protected FeeBillItem feeItem;

  protected DebitNoteBillItem debitItem;

  protected InterestBillItem interestItem;

  /**
   * A null value here also means loadBillItems has not run; that method creates this list and
   * materialItems together and then returns at once on every later call.
   */
  protected Vector<ProcedureBillItem> procedureItems;

  protected Vector<MaterialBillItem> materialItems;

  protected AcuteScriptBillItem acuteScriptItem;

  protected ChronicScriptBillItem chronicScriptItem;

  protected AnaestheticBillItem anaestheticItem;

  /**
   * Running totals. The changeable state zeroes them and re-sums them from the items; for a stored
   * bill readFromArray fills them from the header row.
   */
  private double totalPrice = 0;

  private double totalMedAidDiscount = 0;

  private double totalMedAidContribution = 0;

  private double totalLevies = 0;

  /**
   * For the changeable state this is the items' patient due less the patient's payments and the
   * write-off total. Once totalPatDueCalc is reset, getTotalPatDue may replace it with a queried
   * value.
   */
  private double totalPatientDue = 0;

  private double totalWriteOff = 0;

  /**
   * NaN marks a total not yet fetched. getTotalPaid and getTotalDiscount query and keep the value
   * on first use, and the state's recalculate sets them back to NaN.
   */
  private double totalPaid = Double.NaN;

  private double totalDiscount = Double.NaN;

  /**
   * One cached value shared by getTotalOutstanding and getTotalOutstandingAsAt, each of which
   * tracks its validity with its own flag below.
   */
  private double totalOutstanding;

  private boolean outstandingCalc = false;

  private boolean totalPatDueCalc = false;

  private boolean outstandingAtCalc = false;

  /**
   * Current status behaviour. It is created by createState and replaced by BillState.changeState.
   */
  private BillState state;

  /**
   * Set to true by ChangeableBillState.write once the header and all item rows have been written.
   */
  protected boolean loaded = false;

  protected boolean dirty = false;

  private String authorisationNumber;

  private String comments;

  private AdditionalBillDetails additionalDetails;

  /**
   * Set once loadAdditionalDetails has run, so a stored bill with no details is not looked up
   * again.
   */
  private boolean additionalDetailsLoaded;

  /**
   * Read from the stored row, or worked out on first use by getProcedureSourceList when null or
   * empty.
   */
  private String procedureSourceList;

  private String procedureUnitList;

  /**
   * Guards loadBillInfo. The operator, venue and place getters and setters load first, so a value
   * set by a caller is not later overwritten by the stored one.
   */
  private boolean billInfoLoaded;

  private Operator operator;

  private Venue venue;

  /**
   * Counter handed out as the sibling id each time a modifier is applied. Modifier items that
   * share an id came from one application and are regrouped by it in recalculation.
   * copyPreviousBill raises it past the highest id it copies.
   */
  public int nextSiblingId = 0;

  /**
   * Gathers one application of a modifier: the modifier, its parameters, and, in matching list
   * positions, each procedure item with the price (NaN when none was set) and description its
   * modifier item had. Sorting by sibling id lets reApplyModifiers apply the groups in ascending
   * id order.
   */
  public static final class ModifierGroup implements Comparable<ModifierGroup> {
    public int siblingId = Integer.MIN_VALUE;

    public Modifier modifier = null;

    public Modifier.ParameterMap parameterMap = null;

    public List<ProcedureBillItem> procedureItems = new ArrayList<ProcedureBillItem>(3);

    public List<Double> prices = new ArrayList<Double>(3);

    public List<String> descriptions = new ArrayList<String>(3);

    @Override
    public int compareTo(ModifierGroup group) {
      return Integer.valueOf(siblingId).compareTo(Integer.valueOf(group.siblingId));
    }
  }

  /**
   * Bills are built only through the factory methods and loaders here, each of which sets a state
   * before the bill is returned.
   */
  private Bill() {
  }

  /**
   * Creates a new Bill typically for a Patient. The patient should normally not be null.
   * 
   * @param patient
   * @return a new Bill for this Patient
   */
  public final static Bill createBill(Patient patient) {
    Bill b = new Bill();
    // A new bill takes over the patient's referring doctor when a patient is given.
    b.setPatient(patient);
    if (patient != null) b.referringDoctor = patient.getReferringDoctor();
    // With no state yet, setStatus only creates the new state and does not recalculate.
    b.setStatus(STATUS_NEW);
    return b;
  }

  /**
   * Creates a new bill on an Account
   * 
   * @param account
   * @return A non-null Bill
   */
  public static Bill createBill(Account account) {
    Bill b = new Bill();
    // No patient is set here; getAccount returns this account directly because the field is
    // already filled.
    b.account = account;
    b.setStatus(STATUS_NEW);
    return b;
  }

  /**
   * Get a Bill using it's ID
   * 
   * @param billNumber
   * @return a fully loaded Bill from the database.
   * @throws CacheException
   */
  public final static Bill getBill(long billNumber) throws CacheException {
    // A cache hit returns the shared instance. On a miss the bill is read through the default
    // connection and cached, even when no row exists; the empty reference is then removed by the
    // next getBillFromCache, which returns null so the next call queries again.
    Bill b = getBillFromCache(billNumber);
    if (b == null) {
      b = getBill(CacheManager.getConnection(), billNumber);
      synchronized (cache) {
        cache.put(billNumber, new SoftReference<Bill>(b));
      }
    }
    return b;
  }

  /**
   * Used to retrieve a Bill given a specific connection
   * 
   * @param con
   * @param billNumber
   * @return
   */
  public static Bill getBill(Connection con, long billNumber) {
    // Reads directly through the given connection without consulting or filling the cache, and
    // returns null when no row matches.
    Bill b = null;
    Object[][] data = CacheManager.executeQuery(con,
            formatString("Bill.GetBill", valueToParam(new Long(billNumber))));
    if (data.length > 0) {
      b = new Bill();
      b.readFromArray(data[0]);
    }
    return b;
  }

  /**
   * Same query as getBill(Connection, long). checkIfStateChanged uses it to read the stored status
   * without touching the cache.
   */
  private static Bill _getBill(Connection con, long billNumber) {
    Bill b = null;
    Object[][] data = CacheManager.executeQuery(con,
            formatString("Bill.GetBill", valueToParam(new Long(billNumber))));
    if (data.length > 0) {
      b = new Bill();
      b.readFromArray(data[0]);
    }
    return b;
  }

  /**
   * Load Bills for a Patient
   * 
   * @param patient
   * @return the Bills of the Patient
   * @throws CacheException
   */
  public static Bill[] getBillsForPatient(Patient patient) throws CacheException {
    Object[][] data = CacheManager.executeQuery(formatString("Bill.GetBillsForPatient",
            valueToParam(new Long(patient.getNumber())), valueToParam(new Long(Practice
                    .getInstance().getId()))));

    // createFromArray returns the cached instance when one exists for a row's bill number, so
    // results can share objects with earlier lookups.
    Bill[] b = new Bill[data.length];
    for (int i = 0; i < data.length; i++)
      b[i] = createFromArray(data[i]);
    return b;
  }

  /**
   * Load a number of recent Bills for a patient.
   * 
   * @param patient
   * @param number
   * @param nonReversed
   *          true to excluded reversed (STATUS_REVERSED) Bills, or false to include all.
   * @return an array of recent Bills for the patient
   * @throws CacheException
   */
  public static Bill[] getBillsForPatient(Patient patient, int number, boolean nonReversed)
          throws CacheException {
    // The same arguments go to both query keys; the patient number, practice id and row limit are
    // bound in that order.
    Object[] args = new Object[] { valueToParam(new Long(patient.getNumber())),
        valueToParam(Long.valueOf(Practice.getInstance().getId())), valueToParam(number) };
    Object[][] data = null;

    if (nonReversed) {
      data = CacheManager.executeQuery(formatString("Bill.GetLimitedBillsForPatient", args));
    } else {
      data = CacheManager.executeQuery(formatString("Bill.GetAllLimitedBillsForPatient", args));
    }
    Bill[] b = new Bill[data.length];
    for (int i = 0; i < data.length; i++)
      b[i] = createFromArray(data[i]);
    return b;
  }

  /**
   * Maps a header row by position. The positions match getWriteParms: 0 number, 2 account, 3
   * patient, 5 date, 6 and 7 doctors, 8 option, 9 source list, 10 charge rate, 11 to 14 totals, 15
   * to 18 diagnoses, 19 authorisation, 20 contribution, 21 status, 22 unit list, and optionally 23
   * outstanding.
   */
  private void readFromArray(Object[] data) {
    int counter = 0;
    billNumber = fieldToLong(data[counter++]);
    // Column 1 is skipped; getWriteParms fills that position with the practice id.
    counter++;
    accountId = fieldToLong(data[counter++]);
    patientID = fieldToLong(data[counter++]);
    // Column 4 is skipped; getWriteParms writes the current time there.
    counter++;
    billingDate = fieldToDate(data[counter++]);
    doctorID = fieldToLong(data[counter++]);
    refDoctorID = fieldToLong(data[counter++]);
    optionCode = fieldToString(data[counter++]);
    procedureSourceList = fieldToString(data[counter++]);
    chargeRate = fieldToString(data[counter++]);
    totalPrice = fieldToDouble(data[counter++]);
    totalWriteOff = fieldToDouble(data[counter++]);
    totalMedAidDiscount = fieldToDouble(data[counter++]);
    totalLevies = fieldToDouble(data[counter++]);

    String sDiagnosis = fieldToString(data[counter++]);
    // Four marker slots are needed before readDiagnosis writes slots 1 to 3.
    if (daggerAsterisk == null) {
      daggerAsterisk = new String[4];
    }
    // A trailing "+" or "*" is moved into marker slot 0 and cut from the code before the lookup.
    if (sDiagnosis.endsWith("+")) {
      daggerAsterisk[0] = "+";
      sDiagnosis = sDiagnosis.substring(0, sDiagnosis.length() - 1);
    } else if (sDiagnosis.endsWith("*")) {
      daggerAsterisk[0] = "*";
      sDiagnosis = sDiagnosis.substring(0, sDiagnosis.length() - 1);
    }

    // An empty code leaves the primary diagnosis unset. A failed lookup is only logged, and an
    // unknown code sets it to null.
    if (sDiagnosis.length() > 0) {
      try {
        Diagnosis d = Diagnosis.getDiagnosis(sDiagnosis);
        if (d != null) {
          d.setPostFix(daggerAsterisk[0]);
        }
        setPrimaryDiagnosis(d);
      } catch (CacheException e) {
        LogUtils.logException(e);
      }
    }
    // Columns 16 to 18 go to secondary slots 0 to 2. The loop header advances the counter, so it
    // stands at 19 when the loop ends.
    for (int i = 0; i < 3; i++, counter++) {
      readDiagnosis(data, i, counter);
    }

    authorisationNumber = fieldToString(data[counter++]);
    totalMedAidContribution = fieldToDouble(data[counter++]);
    // The status as loaded is kept so checkIfStateChanged can detect a change stored by someone
    // else before this bill is written.
    originalStatus = fieldToInt(data[counter++]);
    state = createState(originalStatus);
    procedureUnitList = fieldToString(data[counter++]);
    // Only some queries return an outstanding column. When present, it primes the cache that
    // getTotalOutstanding uses.
    if (counter < data.length) {
      totalOutstanding = fieldToDecimal(data[counter++]);
      outstandingCalc = true;
    }
    // The state is asked for a recalculated patient due once it exists; a reversed bill gets 0.
    totalPatientDue = state.getTotalPatientDue(true);
    totalPatDueCalc = true;
  }

  /**
   * Reads one secondary diagnosis. It expects daggerAsterisk to exist already, which readFromArray
   * ensures. The marker goes to slot index + 1 because slot 0 belongs to the primary diagnosis.
   */
  private void readDiagnosis(Object[] row, int index, int column) {
    String s = fieldToString(row[column]);

    if (s.endsWith("+")) {
      daggerAsterisk[index + 1] = "+";
      s = s.substring(0, s.length() - 1);
    } else if (s.endsWith("*")) {
      daggerAsterisk[index + 1] = "*";
      s = s.substring(0, s.length() - 1);
    }

    if ((s != null) && (s.length() > 0))
      try {
        Diagnosis d = Diagnosis.getDiagnosis(s);
        if (d != null) {
          d.setPostFix(daggerAsterisk[index + 1]);
        }
        setSecondaryDiagnosis(d, index);
      } catch (CacheException e) {
        LogUtils.logException(e);
      }
  }

  /**
   * Write this bill using the default connection
   * 
   * @throws ValidationException
   * @throws IOException
   */
  @Deprecated
  public void write() throws ValidationException, IOException {
    write(CacheManager.getConnection());
  }

  /**
   * Writes out this Bill and any changes made to the DB
   * 
   * @param connection
   * @throws ValidationException
   * @throws IOException
   */
  public void write(Connection connection) throws ValidationException, IOException {

    // Order matters. The status check throws ValidationException before anything is written. The
    // state's write must come next because for a new bill it assigns the bill number that
    // comments, details and bill info are keyed on.
    checkIfStateChanged(connection);
    state.write(connection);
    storeComments(connection);
    storeAdditionalDetails(connection);
    storeInfo(connection);
  }

  private void storeAdditionalDetails(Connection connection) throws ValidationException,
          IOException {
    if (additionalDetails != null) {
      additionalDetails.write(connection);
    }
  }

  private void storeInfo(Connection connection) throws ValidationException, IOException {
    String cmd = null;
    // The bill info row is inserted on the first write and updated afterwards.
    if (!CacheManager.exists(connection, "BILL_INFO", "BILLNO", valueToParam(billNumber))) {
      cmd = "BillInfo.Insert";
    } else {
      cmd = "BillInfo.Update";
    }

    // The place is stored as an enum ordinal, and ROOMS is used when none is known. loadBillInfo
    // turns it back through PlaceOfService.values(), so the enum order must stay stable. Operator
    // and venue ids are null when unset.
    CacheManager.executeCommand(connection,
            formatString(cmd, new Object[] { valueToParam(billNumber),
                valueToParam(getPlaceOfService() == null ? PlaceOfService.ROOMS.ordinal()
                        : getPlaceOfService().ordinal()),
                valueToParam(getOperator() == null ? null : Long.valueOf(operator.getId())),
                valueToParam(getVenue() == null ? null : Long.valueOf(venue.getId())) }));
  }

  /**
   * Loads bill info on first use, which also fills venue and place of service.
   */
  public Operator getOperator() {
    if (!billInfoLoaded) {
      loadBillInfo();
    }
    return operator;
  }

  public void setOperator(Operator operator) {
    if (!billInfoLoaded) {
      loadBillInfo();
    }
    this.operator = operator;
  }

  /**
   * Builds header parameters in the order readFromArray expects. Positions 16 to 18 start as
   * "null" and are replaced below by secondary codes. An absent account, patient, doctor or
   * referring doctor is written as Long.MIN_VALUE, and a NaN contribution as 0.
   */
  private Object[] getWriteParms() {

    Object[] data = { valueToParam(new Long(billNumber)),
        valueToParam(new Long(Practice.getInstance().getId())),
        valueToParam(new Long(getAccount() == null ? Long.MIN_VALUE : getAccount().getNumber())),
        valueToParam(new Long(patient == null ? Long.MIN_VALUE : patient.getNumber())),
        valueToParam(new Date()), valueToParam(billingDate),
        valueToParam(getDoctor() == null ? Long.MIN_VALUE : getDoctor().getId()),
        valueToParam(referringDoctor == null ? Long.MIN_VALUE : referringDoctor.getId()),
        valueToParam(getMedicalAidOption() == null ? null : getMedicalAidOption().getCode()),
        valueToParam(getProcedureSourceList() == null ? null : getProcedureSourceList()),
        valueToParam(chargeRate), valueToParam(new Double(totalPrice)),
        valueToParam(new Double(getTotalWriteOff())), valueToParam(new Double(totalMedAidDiscount)),
        valueToParam(new Double(totalLevies)),
        valueToParam((primaryDiagnosis == null ? null : primaryDiagnosis.getCode())
                + (daggerAsterisk != null && daggerAsterisk[0] != null ? daggerAsterisk[0] : "")),
        "null", "null", "null",
        valueToParam(SQLUtils.escapeString(authorisationNumber)),
        valueToParam(Double.isNaN(totalMedAidContribution) ? 0D : totalMedAidContribution),
        valueToParam(state.getStatus()),
        valueToParam(getProcedureUnitList()) };

    // Each secondary slot writes its code plus its marker, or an empty string when the slot is
    // null. For example, slot 1 with marker "*" in daggerAsterisk[2] writes its code followed by
    // "*" at position 17.
    if (secondaryDiagnoses != null) {
      for (int i = 0; i < secondaryDiagnoses.length; i++) {
        String code = "";
        if (secondaryDiagnoses[i] != null) {
          code = secondaryDiagnoses[i].getCode();
          if (daggerAsterisk != null && daggerAsterisk[i + 1] != null) {
            code += daggerAsterisk[i + 1];
          }
        }
        data[16 + i] = valueToParam(code);
      }
    }
    return data;

  }

  /**
   * Writes the items at consecutive indexes from offset and returns the next free index. For
   * example, offset 4 with three items writes 4, 5 and 6 and returns 7.
   */
  private int writeBillItemList(Connection con, int offset, List<? extends BillItem> items)
          throws ValidationException, IOException {

    Iterator<? extends BillItem> iterator = items.iterator();
    while (iterator.hasNext())
      writeBillItem(con, offset++, (BillItem) iterator.next());
    return offset;
  }

  /**
   * Writes one item row at the given position. The contribution column holds the medical aid
   * contribution plus the discount, and the discount is also written on its own. The item's own
   * write follows for data kept elsewhere.
   */
  private void writeBillItem(Connection connection, int index, BillItem billItem)
          throws ValidationException, IOException {

    String sql = formatString(
            "BillItem.Insert",
            new Object[] {
                valueToParam(new Long(billNumber)),
                valueToParam(new Integer(index)),
                valueToParam(new Integer(billItem.getType())),
                valueToParam(billItem.getDescription()),
                valueToParam(billItem.getCode()),
                valueToParam(toNonNullValue(new Double(billItem.getDefaultPrice()))),
                valueToParam(toNonNullValue(new Double(billItem.getPrice()))),
                valueToParam(new Double(billItem.getQuantity())),
                valueToParam(toNonNullValue(new Double(billItem.getWriteOff()))),
                valueToParam(toNonNullValue(new Double(billItem.getMedicalAidContribution()
                        + billItem.getDiscount()))),
                valueToParam(toNonNullValue(new Double(billItem.getDiscount()))),
                valueToParam(billItem.getAuthorisationNumber()),
                valueToParam(new Integer(billItem.getSiblingId())), });
    // Clears any diagnosis row for this index before inserting, so a rewritten position does not
    // keep the diagnosis of whatever item held it before.
    CacheManager.executeCommand(connection, formatString("BillItem.ClearDiagnoses",
            valueToParam(new Long(this.billNumber)), valueToParam(new Integer(index))));

    CacheManager.executeCommand(connection, sql);

    if (billItem.getDiagnosis() != null) {
      sql = formatString("BillItem.InsertDiagnosis",
              valueToParam(new Long(this.billNumber)), valueToParam(new Integer(index)),
              valueToParam(billItem.getDiagnosis().getCode()));
      CacheManager.executeCommand(connection, sql);
    }
    billItem.write(connection, index);
  }

  /**
   * Loads the Patient of this Bill if it is not yet known.
   * 
   * @return a Patient
   */
  public Patient getPatient() {
    // Loads the patient on first use when a stored id exists. IO failures are logged and leave the
    // result null.
    if ((patient == null) && (patientID >= 0)) try {
      patient = Patient.getPatient(patientID);
    } catch (IOException e) {
      LogUtils.logException(e);
    }
    return patient;
  }

  /**
   * Typically set automatically but can be set to another value.
   * 
   * @param patient
   *          Patient for the Bill.
   */
  public void setPatient(Patient patient) {
    this.patient = patient;
  }

  @Deprecated
  public Date getBillingDate() {
    return getDateOfService();
  }

  public Doctor getDoctor() {
    // Loads the doctor on first use when a stored id exists; a doctor set directly takes
    // precedence.
    if ((doctor == null) && (doctorID >= 0L)) doctor = Doctor.getDoctor(doctorID);
    return doctor;
  }

  @Deprecated
  public Doctor getTreatingDoctor() {
    return getDoctor();
  }

  public Diagnosis getPrimaryDiagnosis() {
    return primaryDiagnosis;
  }

  @Deprecated
  public void setBillingDate(Date date) {
    setDateOfService(date);
  }

  public void setDateOfService(Date date) {
    // Keeps its own clone, so later changes to the caller's Date do not move the date of service.
    this.billingDate = date == null ? null : (Date) date.clone();
  }

  public void setDoctor(Doctor doctor) {
    this.doctor = doctor;
  }

  public void setPrimaryDiagnosis(Diagnosis diagnosis) {
    this.primaryDiagnosis = diagnosis;
  }

  /**
   * Returns an array snapshot. Changing the array does not change the bill, but the items in it
   * are the bill's own objects.
   */
  public ProcedureBillItem[] getProcedureBillItems() {
    loadBillItems();
    ProcedureBillItem[] billItems = new ProcedureBillItem[procedureItems.size()];
    procedureItems.copyInto(billItems);
    return billItems;
  }

  public MaterialBillItem[] getMaterialBillItems() {
    loadBillItems();
    MaterialBillItem[] billItems = new MaterialBillItem[materialItems.size()];
    materialItems.copyInto(billItems);
    return billItems;
  }

  /**
   * Changeable states re-sum totals from the items; the stored states only drop their cached
   * database totals.
   */
  public void recalculate() {
    state.recalculate();
  }

  /**
   * Adds one item's amounts to the running totals. Callers zero the totals before the first call.
   */
  private void addTotals(BillItem item) {
    totalMedAidDiscount += item.getDiscount();
    totalLevies += item.getLevy();
    totalPrice += item.getPrice();
    totalWriteOff += item.getWriteOff();
    totalMedAidContribution += item.getMedicalAidContribution();
    totalPatientDue += item.getPatientDue();
  }

  /**
   * Runs once per bill, since a non-null procedureItems marks it done. An unsaved bill just gets
   * empty lists. Single-item kinds take the first row of their query. Procedure and anaesthetic
   * items also load their billable modifiers. A CacheException is logged and leaves whatever was
   * read so far.
   */
  private void loadBillItems() {
    if (procedureItems != null) return;
    procedureItems = new Vector<ProcedureBillItem>();
    materialItems = new Vector<MaterialBillItem>();

    if (billNumber < 0) return;

    String billNumberParam = valueToParam(new Long(billNumber));

    try {
      Object[][] data = CacheManager.executeQuery(formatString("Bill.GetConsultationItems",
              billNumberParam));
      if (data.length > 0) {
        consultationItem = new ConsultationBillItem(this);
        consultationItem.readFromArray(data[0]);
      }
      data = CacheManager.executeQuery(formatString("Bill.GetFeeItems", billNumberParam));
      if (data.length > 0) {
        feeItem = new FeeBillItem(this);
        feeItem.readFromArray(data[0]);
      }
      data = CacheManager.executeQuery(formatString("Bill.GetDebitNoteItems", billNumberParam));
      if (data.length > 0) {
        debitItem = new DebitNoteBillItem(this);
        debitItem.readFromArray(data[0]);
      }
      data = CacheManager.executeQuery(formatString("Bill.GetInterestItems", billNumberParam));
      if (data.length > 0) {
        interestItem = new InterestBillItem(this);
        interestItem.readFromArray(data[0]);
      }

      data = CacheManager.executeQuery(formatString("Bill.GetProcedureItems", billNumberParam));

      for (int i = 0; i < data.length; i++) {
        ProcedureBillItem billItem = new ProcedureBillItem(this);
        billItem.readFromArray(data[i]);
        billItem.loadBillableModifiers();
        procedureItems.add(billItem);
      }
      data = CacheManager.executeQuery(formatString("Bill.GetMaterialItems", billNumberParam));

      for (int i = 0; i < data.length; i++) {
        MaterialBillItem billItem = new MaterialBillItem(this);
        billItem.readFromArray(data[i]);
        materialItems.add(billItem);
      }
      data = CacheManager.executeQuery(formatString("Bill.GetAcuteScriptItems", billNumberParam));
      if (data.length > 0) {
        acuteScriptItem = new AcuteScriptBillItem(this);
        acuteScriptItem.readFromArray(data[0]);
      }
      data = CacheManager.executeQuery(formatString("Bill.GetChronicScriptItems", billNumberParam));
      if (data.length > 0) {
        chronicScriptItem = new ChronicScriptBillItem(this);
        chronicScriptItem.readFromArray(data[0]);
      }
      data = CacheManager.executeQuery(formatString("Bill.GetAnaestheticItem", billNumberParam));
      if (data.length > 0) {
        anaestheticItem = new AnaestheticBillItem(this);
        anaestheticItem.readFromArray(data[0]);
        anaestheticItem.loadBillableModifiers();
      }
    } catch (CacheException e) {
      LogUtils.logException(e);
    }
  }

  public double getTotalPrice() {
    return getTotalPrice(false);
  }

  /**
   * Passing true runs the state's recalculate before the stored total is returned; the other total
   * getters below follow the same pattern.
   */
  public double getTotalPrice(boolean calculate) {
    if (calculate) recalculate();
    return totalPrice;
  }

  public double getTotalMedAidDiscount(boolean calculate) {
    if (calculate) recalculate();
    return totalMedAidDiscount;
  }

  public double getTotalMedAidContribution(boolean calculate) {
    if (calculate) recalculate();
    return totalMedAidContribution;
  }

  public double getTotalLevies(boolean calculate) {
    if (calculate) recalculate();
    return totalLevies;
  }

  public double getTotalMedAidDiscount() {
    return getTotalMedAidDiscount(false);
  }

  public double getTotalMedAidContribution() {
    return getTotalMedAidContribution(false);
  }

  /**
   * Returns the stored write-off total; there is no recalculating variant.
   */
  public double getTotalWriteOff() {
    return totalWriteOff;
  }

  public double getTotalPatientDue() {
    return getTotalPatientDue(false);
  }

  public double getTotalPatientDue(boolean recalculate) {
    return state.getTotalPatientDue(recalculate);
  }

  /**
   * Same value as getTotalPatientDue(false).
   */
  public double getAdjustedPatientDue() {
    return state.getTotalPatientDue(false);
  }

  public double getTotalPatientDueAsAt(Date date) {
    return state.getTotalPatientDueAsAt(date);
  }

  public ConsultationBillItem getConsultationItem() {
    loadBillItems();
    return consultationItem;
  }

  /**
   * Only the new state accepts the item; every other state throws IllegalStateException.
   */
  public void setConsultationItem(ConsultationBillItem item) {
    state.setConsultationItem(item);
  }

  public FeeBillItem getAdminFeeBillItem() {
    loadBillItems();
    return feeItem;
  }

  public void setAdminFeeBillItem(FeeBillItem item) {
    // The fee, debit note and interest setters store the item directly, whatever the bill's
    // status.
    feeItem = item;
  }

  public DebitNoteBillItem getDebitNoteItem() {
    loadBillItems();
    return debitItem;
  }

  public InterestBillItem getInterestItem() {
    loadBillItems();
    return interestItem;
  }

  public void setDebitNoteItem(DebitNoteBillItem item) {
    debitItem = item;
  }

  public void setInterestItem(InterestBillItem item) {
    interestItem = item;
  }

  public void addProcedureItem(ProcedureBillItem item) {
    // Loading first creates the lists the state appends to and brings in stored items. Adding to
    // the lists before loading would make loadBillItems skip the stored items.
    loadBillItems();
    state.addProcedureItem(item);
  }

  /**
   * Returns the live list; changes made through it take effect without a recalculation.
   */
  public List<ProcedureBillItem> getProcedureItemList() {
    loadBillItems();
    return procedureItems;
  }

  public List<MaterialBillItem> getMaterialItemList() {
    loadBillItems();
    return materialItems;
  }

  /**
   * Resolution order: stored option code, then the patient's membership option, then the private
   * option when the patient has no membership. With no code and no patient the result is null and
   * nothing is cached.
   */
  public Option getMedicalAidOption() {
    if (medicalAidOption == null) {
      if (optionCode != null && optionCode.length() > 0) {
        try {
          medicalAidOption = Option.getOption(optionCode);
        } catch (CacheException e) {
          LogUtils.logException(e);
        }
      } else {
        if (patient != null) {
          MedicalAidMembership m = patient.getMedicalAidMembership();
          medicalAidOption = (m == null) ? Option.getPrivateOption() : m.getOption();
        }
      }
    }
    return medicalAidOption;
  }

  public void setMedicalAidOption(Option option) {
    medicalAidOption = option;
  }

  /**
   * Resolved once and kept. The account's default rate is used only if it names a known rate whose
   * procedure list equals this bill's source list. Otherwise the option's rate is used if known,
   * else getDefaultChargeRate. The option field is read directly, so an option not yet resolved is
   * skipped.
   */
  public String getChargeRate() {
    if (chargeRate == null) {

      // the account's charge rate takes precedence
      if (account == null) getAccount();

      chargeRate = account.getDefaultChargeRate();
      ChargeRate cr = ChargeRate.getRate(chargeRate);
      if (cr == null) {
        chargeRate = null;
      } else if (!cr.getProcList().equals(getProcedureSourceList())) {
        chargeRate = null;
      }

      if (chargeRate == null) {
        if (medicalAidOption != null) {
          chargeRate = medicalAidOption.getChargeRate();
          if (ChargeRate.getRate(chargeRate) == null) {
            chargeRate = null;
          }
        }

        if (chargeRate == null) {
          chargeRate = getDefaultChargeRate();
        }
      }
    }
    return chargeRate;
  }

  public void setChargeRate(String rate) {
    chargeRate = rate;
  }

  /**
   * Index 0 is the primary diagnosis marker and 1 to 3 the secondary ones.
   */
  public void setDaggerAsterisk(String daggerAsterisk, int index) {
    if (this.daggerAsterisk == null) this.daggerAsterisk = new String[4];
    this.daggerAsterisk[index] = daggerAsterisk;
  }

  /**
   * Index 0 to 2; the three-slot array is created on first use.
   */
  public void setSecondaryDiagnosis(Diagnosis secondaryDiagnosis, int index) {
    if (secondaryDiagnoses == null) secondaryDiagnoses = new Diagnosis[3];
    secondaryDiagnoses[index] = secondaryDiagnosis;
  }

  /**
   * Returns a copy: an empty array when none were set, otherwise three slots, some possibly null.
   */
  public Diagnosis[] getSecondaryDiagnoses() {
    Diagnosis[] d = null;
    if (secondaryDiagnoses == null)
      d = new Diagnosis[0];
    else {
      d = new Diagnosis[secondaryDiagnoses.length];
      System.arraycopy(secondaryDiagnoses, 0, d, 0, d.length);
    }
    return d;
  }

  /**
   * Passes each item's current price back to its setPrice. Absent single items are skipped. The
   * lists are iterated directly, so loadBillItems must already have run.
   */
  public void setPrices() {
    setItemPrice(consultationItem);
    setItemPrice(feeItem);
    setItemPrice(debitItem);
    setItemPrice(interestItem);
    setItemPrices(procedureItems.iterator());
    setItemPrices(materialItems.iterator());
  }

  private void setItemPrice(BillItem item) {
    if (item == null) return;
    item.setPrice(item.getPrice());
  }

  /**
   * An item whose setPrice throws is passed over and the rest are still priced.
   */
  private void setItemPrices(Iterator<? extends BillItem> iterator) {
    while (iterator.hasNext()) {
      BillItem billItem = iterator.next();
      try {
        billItem.setPrice(billItem.getPrice());
      } catch (Exception e) {
        // items whose price cannot be set are skipped
      }
    }
  }

  /**
   * The memento holds copies of the procedure, material, script and anaesthetic items;
   * consultation, fee, debit note and interest items are not captured.
   */
  public Memento getMemento() {
    return new Memento(this);
  }

  public void restoreFromMemento(Memento memento) {
    memento.restore(this);
  }

  public AnaestheticBillItem getAnaestheticItem() {
    loadBillItems();
    return anaestheticItem;
  }

  public void setAnaestheticItem(AnaestheticBillItem item) {
    state.setAnaestheticItem(item);
  }

  public long getBillNumber() {
    return billNumber;
  }

  public ReferringDoctor getReferringDoctor() {
    // Loads the referring doctor on first use when a stored id exists; lookup failures are logged.
    if (referringDoctor == null && refDoctorID >= 0) try {
      referringDoctor = ReferringDoctor.getReferringDoctor(refDoctorID);
    } catch (CacheException e) {
      LogUtils.logException(e);
    }
    return referringDoctor;
  }

  public void setReferringDoctor(ReferringDoctor referringDoctor) {
    // Clearing sets the id to Long.MIN_VALUE, so getReferringDoctor will not reload the stored
    // doctor afterwards.
    refDoctorID = referringDoctor == null ? Long.MIN_VALUE : referringDoctor.getId();
    this.referringDoctor = referringDoctor;
  }

  public String getAcuteScriptNo() {
    if (acuteScriptItem == null) return null;
    return acuteScriptItem.getScript().getNumber();
  }

  public String getChronicScriptNo() {
    if (chronicScriptItem == null) return null;
    return chronicScriptItem.getScript().getNumber();
  }

  public void updateStatus() throws CacheException {
    updateStatus(CacheManager.getConnection());
  }

  /**
   * Writes only the status column and evicts the cached copy so the next getBill reloads. It then
   * records the written status as the original, so a following write passes checkIfStateChanged.
   */
  public void updateStatus(Connection connection) throws CacheException {
    CacheManager.executeCommand(
            connection,
            formatString("Bill.UpdateStatus", valueToParam(new Long(billNumber)),
                    valueToParam(new Integer(getStatus()))));
    synchronized (cache) {
      cache.remove(this.billNumber);
    }
    originalStatus = getStatus();
  }

  /**
   * getClaimableItems builds a fresh list on each call, so adding the fee, debit note and interest
   * items here does not change the bill.
   */
  public List<BillItem> getAllBillItems() {
    List<BillItem> items = getClaimableItems();

    if (items != null && feeItem != null) items.add(feeItem);
    if (items != null && debitItem != null) items.add(debitItem);
    if (items != null && interestItem != null) items.add(interestItem);

    return items;
  }

  public AcuteScriptBillItem getAcuteScriptItem() {
    loadBillItems();
    return acuteScriptItem;
  }

  public ChronicScriptBillItem getChronicScriptItem() {
    loadBillItems();
    return chronicScriptItem;
  }

  public void setAcuteScriptItem(AcuteScriptBillItem item) {
    acuteScriptItem = item;
  }

  public void setChronicScriptItem(ChronicScriptBillItem item) {
    chronicScriptItem = item;
  }

  /**
   * Column 0 must hold the bill number as a Long. A cached instance is returned as it is, without
   * refreshing it from the row, and a newly built bill is not added to the cache.
   */
  public final static Bill createFromArray(Object[] arr) {
    Bill b = getBillFromCache((Long) arr[0]);
    if (b == null) {
      b = new Bill();
      b.readFromArray(arr);
    }
    return b;
  }

  /**
   * Reads and removes in separate synchronized blocks. A reference whose bill was collected is
   * dropped, and null is returned.
   */
  private static Bill getBillFromCache(Long billNumber) {
    SoftReference<Bill> ref = null;
    synchronized (cache) {
      ref = cache.get(billNumber);
    }
    Bill b = ref == null ? null : ref.get();
    if (b == null && ref != null) {
      synchronized (cache) {
        cache.remove(billNumber);
      }
    }
    return b;
  }

  /**
   * An unsaved bill has paid nothing. The queried total is kept until recalculate resets it to
   * NaN, and a failure returns 0 without caching, so the next call queries again.
   */
  public double getTotalPaid() {
    if (Double.isNaN(totalPaid)) {
      if (billNumber < 0)
        totalPaid = 0;
      else try {
        PreparedStatement ps = CacheManager.getPreparedStatement("Bill.GetPaymentTotal",
                getString("Bill.GetPaymentTotal"));
        ps.setLong(1, this.billNumber);
        Object val = CacheManager.executePreparedScalar(ps);
        if (val != null)
          totalPaid = fieldToDouble(val);
        else
          totalPaid = 0D;
      } catch (Exception e) {
        LogUtils.logThrowable(Level.WARNING, e);
        return 0D;
      }
    }
    return totalPaid;
  }

  /**
   * Payments by the patient alone, queried on every call. The changeable state subtracts them from
   * the summed patient due.
   */
  private double getTotalPatientPaid() {
    if (this.billNumber < 0) return 0;

    try {
      PreparedStatement ps = CacheManager.getPreparedStatement("Bill.GetPatientPaymentTotal",
              getString("Bill.GetPatientPaymentTotal"));
      ps.setLong(1, this.billNumber);
      Object val = CacheManager.executePreparedScalar(ps);
      if (val == null)
        return 0D;
      else
        return fieldToDouble(val);
    } catch (Exception e) {
      LogUtils.logThrowable(Level.WARNING, e);
      return 0D;
    }
  }

  public double getTotalOnClaim() {
    return state.getTotalOnClaim();
  }

  public double getTotalOnClaimAsAt(Date date) {
    return state.getTotalOnClaimAsAt(date);
  }

  /**
   * Cached write-off total from the query, read again after recalculate resets it to NaN. A
   * failure returns 0 and leaves the field NaN.
   */
  public double getTotalDiscount() {
    if (Double.isNaN(totalDiscount)) {

      try {
        PreparedStatement ps = CacheManager.getPreparedStatement("Bill.GetWriteOffTotal",
                getString("Bill.GetWriteOffTotal"));
        ps.setLong(1, this.billNumber);
        Object val = CacheManager.executePreparedScalar(ps);
        if (val != null)
          totalDiscount = fieldToDouble(val);
        else
          totalDiscount = 0D;
        return totalDiscount;
      } catch (Exception e) {
        LogUtils.logThrowable(Level.WARNING, e);
        return 0D;
      }
    } else
      return totalDiscount;
  }

  /**
   * Queries the patient due only while totalPatDueCalc is false. A null result keeps the value
   * already held, such as one summed by recalculate. A failure returns 0 without setting the flag.
   */
  private double getTotalPatDue() {
    if (!totalPatDueCalc) {
      try {
        PreparedStatement ps = CacheManager.getPreparedStatement("Bill.GetTotalPatientDue",
                getString("Bill.GetTotalPatientDue"));
        ps.setLong(1, this.billNumber);
        Object val = CacheManager.executePreparedScalar(ps);
        if (val != null) totalPatientDue = fieldToDouble(val);
        totalPatDueCalc = true;
      } catch (Exception e) {
        LogUtils.logThrowable(Level.WARNING, e);
        return 0D;
      }
    }
    return totalPatientDue;
  }

  /**
   * Queried once and then cached until recalculate clears outstandingCalc. readFromArray can prime
   * it from an extra column.
   */
  public double getTotalOutstanding() {

    if (!outstandingCalc) {
      try {
        PreparedStatement ps = CacheManager.getPreparedStatement("Bill.GetOutstandingTotal",
                getString("Bill.GetOutstandingTotal"));
        ps.setLong(1, this.billNumber);
        Object val = CacheManager.executePreparedScalar(ps);
        if (val != null)
          totalOutstanding = fieldToDouble(val);
        else
          totalOutstanding = 0D;
        outstandingCalc = true;
      } catch (Exception e) {
        LogUtils.logThrowable(Level.WARNING, e);
        return 0D;
      }

    }
    return totalOutstanding;
  }

  /**
   * The date is bound to both parameters 2 and 3 and must not be null. The result is kept in the
   * same field as getTotalOutstanding, under its own validity flag.
   */
  public double getTotalOutstandingAsAt(Date date) {

    if (!outstandingAtCalc) {
      try {
        PreparedStatement ps = CacheManager.getPreparedStatement("Bill.GetOutstandingTotalAsAt",
                getString("Bill.GetOutstandingTotalAsAt"));
        ps.setLong(1, this.billNumber);
        ps.setDate(2, new java.sql.Date(date.getTime()));
        ps.setDate(3, new java.sql.Date(date.getTime()));
        totalOutstanding = fieldToDecimal(CacheManager.executePreparedScalar(ps));
        outstandingAtCalc = true;
      } catch (Exception e) {
        Logger.getLogger(this.getClass().getName()).severe(e.getLocalizedMessage());
        return 0.0D;
      }
    }
    return totalOutstanding;
  }

  public Transaction[] getTransactions() throws CacheException {
    return Transaction.getTransactionsForBill(this);
  }

  public int getStatus() {
    return state.getStatus();
  }

  /**
   * The first call creates the state. Later calls ask the current state to change; when it
   * refuses, the return value is ignored and the bill keeps its state. For example, an unclaimed
   * bill given STATUS_NEW stays unclaimed, but totals are still recalculated.
   */
  public void setStatus(int status) {
    if (state == null)
      state = createState(status);
    else {
      state.changeState(status);
      recalculate();
    }
  }

  /**
   * Snapshot of the list and script items, used to roll back item edits.
   */
  public static class Memento {

    private AnaestheticBillItem anaestheticItem;

    private Vector<ProcedureBillItem> procedureItems = new Vector<ProcedureBillItem>();

    private Vector<MaterialBillItem> materialItems;

    private AcuteScriptBillItem acuteScriptItem;

    private ChronicScriptBillItem chronicScriptItem;

    protected Memento(Bill bill) {
      // Items must be loaded first because the lists are read directly through the fields.
      bill.loadBillItems();
      for (ProcedureBillItem item : bill.procedureItems)
        procedureItems.add((ProcedureBillItem) item.copy());
      materialItems = new Vector<MaterialBillItem>();
      for (MaterialBillItem item : bill.materialItems)
        materialItems.add((MaterialBillItem) item.copy());

      acuteScriptItem = bill.getAcuteScriptItem() == null ? null
              : (AcuteScriptBillItem) bill.getAcuteScriptItem().copy();
      chronicScriptItem = bill.getChronicScriptItem() == null ? null
              : (ChronicScriptBillItem) bill.getChronicScriptItem().copy();
      anaestheticItem = bill.getAnaestheticItem() == null ? null : (AnaestheticBillItem) bill
              .getAnaestheticItem().copy();
    }

    /**
     * The memento's own lists and items become the bill's, and totals are re-summed from them.
     */
    protected void restore(Bill bill) {
      bill.procedureItems = procedureItems;
      bill.materialItems = materialItems;
      bill.acuteScriptItem = acuteScriptItem;
      bill.chronicScriptItem = chronicScriptItem;
      bill.anaestheticItem = anaestheticItem;
      bill.recalculate();
    }
  }

  /**
   * Any status other than 1, 0 or -1 gets the claimed state; for example 2, and also any unknown
   * value such as 5.
   */
  private BillState createState(int status) {
    switch (status) {
    case STATUS_UNCLAIMED:
      return new UnclaimedBillState();
    case STATUS_NEW:
      return new NewBillState();
    case STATUS_REVERSED:
      return new ReversedBillState();
    default:
      return new ClaimedBillState();
    }
  }

  /**
   * Base behaviour shared by all states. Adding items is refused here, and claim totals are
   * queried once and cached per state object.
   */
  private abstract class BillState {

    /**
     * NaN until queried. A new state object from changeState starts again with NaN.
     */
    protected double totalClaim = Double.NaN;

    protected double totalClaimAt = Double.NaN;

    protected abstract int getStatus();

    public void setConsultationItem(ConsultationBillItem item) {
      throw new IllegalStateException("Cannot add items to this Bill");
    }

    public void addMaterialItem(MaterialBillItem item) {
      throw new IllegalStateException("Cannot add items to this Bill");
    }

    public void addProcedureItem(ProcedureBillItem item) {
      throw new IllegalStateException("Cannot add items to this Bill");
    }

    public void setAnaestheticItem(AnaestheticBillItem item) {
      throw new IllegalStateException("Cannot add items to this Bill");
    }

    /**
     * The queried claim total is clamped at zero and rounded; a stored -12.5, for example, is
     * reported as 0. A failure returns 0 and leaves the cache NaN.
     */
    public double getTotalOnClaim() {
      if (Double.isNaN(this.totalClaim)) {
        try {
          PreparedStatement ps = CacheManager.getPreparedStatement("Bill.GetClaimTotal",
                  getString("Bill.GetClaimTotal"));
          ps.setLong(1, billNumber);
          Object val = CacheManager.executePreparedScalar(ps);
          if (val != null)
            this.totalClaim = fieldToDecimal(val);
          else
            this.totalClaim = 0D;
          totalClaim = Math.max(0D, totalClaim);
        } catch (CacheException e) {
          Logger.getLogger(this.getClass().getName()).severe(e.getLocalizedMessage());
          return 0D;
        } catch (SQLException e) {
          Logger.getLogger(this.getClass().getName()).severe(e.getLocalizedMessage());
          return 0D;
        }
      }
      return roundDecimalValue(totalClaim);
    }

    /**
     * Reads the second column of the first row as of the given date, clamps it at zero, and caches
     * it without regard to which date was asked for.
     */
    public double getTotalOnClaimAsAt(Date date) {
      if (Double.isNaN(this.totalClaimAt)) {
        try {
          PreparedStatement ps = CacheManager.getPreparedStatement("Bill.GetClaimTotalAsAt",
                  getString("Bill.GetClaimTotalAsAt"));
          ps.setLong(1, billNumber);
          ps.setDate(2, new java.sql.Date(date.getTime()));
          Object[][] tot = CacheManager.executePreparedQuery(ps);
          if (tot != null && tot.length > 0)
            this.totalClaimAt = roundDecimalValue(fieldToDecimal(tot[0][1]));
          else
            this.totalClaimAt = 0D;
          totalClaimAt = Math.max(0D, totalClaimAt);
        } catch (Exception e) {
          LogUtils.logException(e);
          return 0D;
        }
      }
      return roundDecimalValue(this.totalClaimAt);
    }

    public abstract void recalculate();

    protected abstract boolean canChangeStatus(int status);

    /**
     * Replaces the outer bill's state; returns false and leaves it untouched when the target
     * status is not allowed.
     */
    public boolean changeState(int status) {
      if (!canChangeStatus(status)) return false;

      state = createState(status);
      return true;
    }

    /**
     * Stored-state write: updates the header, evicts the cached copy, then saves only the
     * authorisation numbers of dirty items. Item rows are not rewritten.
     */
    public void write(Connection con) throws ValidationException, IOException {

      List<BillItem> allItems = getAllBillItems();

      String sql = formatString("Bill.Update", getWriteParms());
      CacheManager.executeCommand(con, sql);

      synchronized (cache) {
        cache.remove(billNumber);
      }

      for (BillItem item : allItems) {
        if (item.isDirty()) {
          sql = formatString("Bill.UpdateItem", valueToParam(new Long(billNumber)),
                  valueToParam(new Integer(item.getItemNo())),
                  valueToParam(item.getAuthorisationNumber()));
          CacheManager.executeCommand(con, sql);
        }
      }
    }

    public abstract double getTotalPatientDue(boolean recalculate);

    public abstract double getTotalPatientDueAsAt(Date date);

    /**
     * The changeable state overrides this to sum totals without reapplying modifiers.
     */
    public void calculateTotals() {
      recalculate();
    }

  }

  /**
   * States of a stored bill: totals come from database queries, and the bill cannot return to the
   * new status.
   */
  private abstract class PersistedBillState extends BillState {

    @Override
    protected boolean canChangeStatus(int status) {
      return status != STATUS_NEW;
    }

    @Override
    public double getTotalPatientDue(boolean recalculate) {
      if (recalculate) {
        recalculate();
      }
      return roundDecimalValue(getTotalPatDue());
    }

    @Override
    public double getTotalPatientDueAsAt(Date date) {
      // Outstanding as of the date less the amount on claim as of the date; for example 300
      // outstanding with 200 on claim gives 100.
      return roundDecimalValue(getTotalOutstandingAsAt(date) - super.getTotalOnClaimAsAt(date));
    }

    @Override
    public void recalculate() {
      // Only clears the caches, so the next getters query the database again.
      totalPaid = totalClaim = totalDiscount = totalOutstanding = Double.NaN;
      outstandingCalc = outstandingAtCalc = totalPatDueCalc = false;
    }
  }

  private class UnclaimedBillState extends PersistedBillState {

    @Override
    protected int getStatus() {
      return STATUS_UNCLAIMED;
    }

    @Override
    protected boolean canChangeStatus(int status) {
      // Allows moving to claimed or to any negative status, which includes reversed.
      return status == STATUS_CLAIMED || status < STATUS_NEW;
    }

  }

  /**
   * Inherits the rule that allows any status except new.
   */
  private final class ClaimedBillState extends PersistedBillState {

    @Override
    protected int getStatus() {
      return STATUS_CLAIMED;
    }

  }

  /**
   * A reversed bill has nothing due and nothing on claim, and its status can no longer change.
   */
  private final class ReversedBillState extends BillState {

    @Override
    protected int getStatus() {
      return STATUS_REVERSED;
    }

    @Override
    protected boolean canChangeStatus(int status) {
      return false;
    }

    @Override
    public double getTotalPatientDue(boolean recalculate) {
      return 0D;
    }

    @Override
    public double getTotalPatientDueAsAt(Date date) {
      return 0D;
    }

    @Override
    public final double getTotalOnClaim() {
      // No query is run; the claim total is taken as zero.
      if (Double.isNaN(totalClaim)) totalClaim = 0D;
      return totalClaim;
    }

    /**
     * Clears payment, discount and outstanding caches. Patient due and claim need no reset because
     * they are fixed at zero here.
     */
    @Override
    public void recalculate() {
      totalPaid = totalDiscount = totalOutstanding = Double.NaN;
      outstandingCalc = outstandingAtCalc = false;
    }

  }

  /**
   * State whose totals are summed from the items and whose write rewrites every item row.
   */
  private abstract class ChangeableBillState extends BillState {

    @Override
    public void write(Connection con) throws ValidationException, IOException {
      // Recalculating first makes the written header totals match the items.
      recalculate();

      Object[] data = getWriteParms();

      String sql;

      if (billNumber < 0)
        sql = formatString("Bill.Insert", data);
      else
        sql = formatString("Bill.Update", data);

      Object id = CacheManager.executeCommand(con, sql);
      // Only an insert adopts the returned id; later writes keep the existing number.
      if (id != null && billNumber < 0) billNumber = fieldToLong(id);

      // All item rows are cleared and rewritten by position: consultation, fee, debit note,
      // interest, each procedure followed by its billable modifiers, materials, scripts, then
      // anaesthetic and its modifiers. For example, a consultation and two procedures with one
      // modifier each get indexes 0 to 4.
      CacheManager.executeCommand(con,
              formatString("Bill.ClearBillItems", valueToParam(new Long(billNumber))));

      int index = 0;
      if (consultationItem != null) writeBillItem(con, index++, consultationItem);
      if (feeItem != null) writeBillItem(con, index++, feeItem);
      if (debitItem != null) writeBillItem(con, index++, debitItem);
      if (interestItem != null) writeBillItem(con, index++, interestItem);
      Iterator<ProcedureBillItem> iterator;
      if (procedureItems != null) {
        iterator = procedureItems.iterator();
        while (iterator.hasNext()) {
          ProcedureBillItem proc = iterator.next();
          writeBillItem(con, index++, proc);
          ModifierBillItem[] bm = proc.getBillableModifiers();
          for (int i = 0; i < bm.length; i++)
            writeBillItem(con, index++, bm[i]);
        }
      }

      if (materialItems != null) index = writeBillItemList(con, index, materialItems);

      // Script rows are cleared before the scripts below write themselves again.
      CacheManager.executeCommand(con,
              formatString("ScriptBillItem.Clear", valueToParam(new Long(billNumber))));

      if (acuteScriptItem != null) {
        // The script is written before its bill item row.
        acuteScriptItem.getScript().write(con);
        writeBillItem(con, index++, acuteScriptItem);
      }
      if (chronicScriptItem != null) {
        chronicScriptItem.getScript().write(con);
        writeBillItem(con, index++, chronicScriptItem);
      }
      if (anaestheticItem != null) {
        writeBillItem(con, index++, anaestheticItem);
        ModifierBillItem[] bm = anaestheticItem.getBillableModifiers();
        for (int i = 0; i < bm.length; i++)
          writeBillItem(con, index++, bm[i]);
      }
      loaded = true;
    }

    @Override
    public double getTotalPatientDue(boolean recalculate) {
      // Recalculates when the total was never computed, or when a recalculation is asked for on an
      // unsaved bill. The argument is !recalculate, so a first computation only sums totals, while
      // an explicit recalculation may also reapply modifiers.
      if (!totalPatDueCalc || (recalculate && billNumber < 0)) {
        recalculate(!recalculate);
      }
      return roundDecimalValue(getTotalPatDue());

    }

    @Override
    public double getTotalPatientDueAsAt(Date date) {
      return roundDecimalValue(getTotalOutstandingAsAt(date) - super.getTotalOnClaimAsAt(date));
    }

    public ModifierBillItem[] applyModifier(Modifier m, ProcedureBillItem[] pbi,
            ParameterMap parameterMap) throws SQLException {
      // The sibling id comes from the bill's shared counter, which is then advanced.
      return m.apply(nextSiblingId++, pbi, parameterMap);
    }

    @Override
    public void calculateTotals() {
      // Sums totals without regrouping or reapplying modifiers.
      recalculate(true);
    }

    @Override
    public void recalculate() {
      recalculate(false);
    }

    /**
     * Re-sums every total from the items after dropping cached database totals. Unless
     * calculateTotalsOnly is set and the state allows it, procedure modifiers are first stripped
     * and applied again.
     */
    private void recalculate(boolean calculateTotalsOnly) {
      loadBillItems();
      totalPaid = totalClaim = totalDiscount = totalOutstanding = Double.NaN;
      outstandingCalc = outstandingAtCalc = totalPatDueCalc = false;

      // Totals are zeroed so addTotals can accumulate from nothing.
      totalMedAidDiscount = totalLevies = totalMedAidContribution = totalPatientDue = totalPrice = totalWriteOff = 0;
      if (consultationItem != null) {
        consultationItem.recalculate();
        addTotals(consultationItem);
      }

      if (feeItem != null) {
        feeItem.recalculate();
        addTotals(feeItem);
      }

      if (debitItem != null) {
        debitItem.recalculate();
        addTotals(debitItem);
      }

      if (interestItem != null) {
        interestItem.recalculate();
        addTotals(interestItem);
      }

      // The iterator is used only when modifiers are regrouped; the summing loop below iterates
      // the list again.
      Iterator<ProcedureBillItem> iterator = procedureItems.iterator();

      // Groups are rebuilt from scratch: each modifier item is taken off its procedure and grouped
      // by sibling id, then reApplyModifiers applies every group's modifier again.
      if (!calculateTotalsOnly && reapplyModifiersOnRecalc()) {
        //
        // regroup all modifiers by sibling id and apply them again
        //
        modifierGroups.clear();
        while (iterator.hasNext()) {
          ProcedureBillItem item = iterator.next();
          addModifierGroups(item, item.getBillableModifiers());
          addModifierGroups(item, item.getPriceModifiers());
        }
        reApplyModifiers(modifierGroups);
      }

      // Billable modifiers are separate items, so each one is recalculated and added after its
      // procedure.
      for (ProcedureBillItem item : procedureItems) {
        item.recalculate();
        addTotals(item);
        ModifierBillItem[] mods = item.getBillableModifiers();
        for (int i = 0; i < mods.length; i++) {
          mods[i].recalculate();
          addTotals(mods[i]);
        }
      }
      for (BillItem item : materialItems) {
        item.recalculate();
        addTotals(item);
      }
      if (acuteScriptItem != null) {
        acuteScriptItem.recalculate();
        addTotals(acuteScriptItem);
      }
      if (chronicScriptItem != null) {
        chronicScriptItem.recalculate();
        addTotals(chronicScriptItem);
      }
      if (anaestheticItem != null) {
        anaestheticItem.recalculate();
        addTotals(anaestheticItem);
        ModifierBillItem[] mods = anaestheticItem.getBillableModifiers();
        for (int i = 0; i < mods.length; i++) {
          mods[i].recalculate();
          addTotals(mods[i]);
        }
      }

      totalMedAidDiscount = roundDecimalValue(totalMedAidDiscount);
      totalLevies = roundDecimalValue(totalLevies);
      totalMedAidContribution = roundDecimalValue(totalMedAidContribution);
      // Patient due is reduced by the patient's payments and the write-off total. For example, 500
      // due from items, 100 paid by the patient and 50 written off give 350. getTotalDiscount
      // queries again because its cache was reset above.
      totalPatientDue = roundDecimalValue(totalPatientDue - getTotalPatientPaid()
              - getTotalDiscount());
      totalPrice = roundDecimalValue(totalPrice);
      totalWriteOff = roundDecimalValue(totalWriteOff);
    }

    /**
     * Default: keep modifiers as they are during recalculation.
     */
    protected boolean reapplyModifiersOnRecalc() {
      return false;
    }
  }

  /**
   * Moves each modifier item of a procedure into the group for its sibling id, creating the group
   * with the modifier and a ParameterMap built from its map on first sight. It records the
   * procedure, price and description at matching positions, takes the modifier off the procedure,
   * and recalculates the procedure without it.
   */
  private void addModifierGroups(ProcedureBillItem item, ModifierBillItem[] mods) {

    ModifierGroup group;

    int siblingId;
    for (ModifierBillItem mod : mods) {
      siblingId = mod.getSiblingId();

      group = modifierGroups.get(siblingId);

      if (group == null) {
        group = new ModifierGroup();
        group.siblingId = siblingId;
        group.modifier = mod.getModifier();
        if (mod.getModifier().getMap() != null) {
          group.parameterMap = new ParameterMap(mod.getModifier().getMap());
        }
        modifierGroups.put(siblingId, group);
      }

      group.procedureItems.add(item);
      // NaN records that no price was set, so reApplyModifiers keeps the newly computed price for
      // that item.
      group.prices.add(mod.isPriceSet() ? mod.getPrice() : Double.NaN);
      group.descriptions.add(mod.getDescription());
      if (mod.getModifier().isBillable()) {
        item.removeBillableModifier(mod);
      } else {
        item.removePriceModifier(mod);
      }
      item.recalculate();
    }
  }

  /**
   * State of a bill being built: items can be added, any status change is allowed, and modifiers
   * are reapplied on recalculation only while the bill is unsaved.
   */
  private final class NewBillState extends ChangeableBillState {

    @Override
    protected boolean reapplyModifiersOnRecalc() {
      return billNumber < 0;
    }

    @Override
    public void setConsultationItem(ConsultationBillItem item) {
      consultationItem = item;
    }

    @Override
    public void addMaterialItem(MaterialBillItem item) {
      // Bill.addMaterialItem loads items before calling this, so the list exists.
      materialItems.add(item);
    }

    @Override
    public void addProcedureItem(ProcedureBillItem item) {
      procedureItems.addElement(item);
    }

    @Override
    public void setAnaestheticItem(AnaestheticBillItem item) {
      anaestheticItem = item;
    }

    @Override
    protected int getStatus() {
      return STATUS_NEW;
    }

    @Override
    protected boolean canChangeStatus(int status) {
      return true;
    }
  }

  /**
   * An unsaved bill equals only itself; stored bills are equal when their numbers match.
   */
  public boolean equals(Object obj) {
    if (this == obj) return true;

    return (obj != null) && (obj instanceof Bill) && (this.billNumber >= 0)
            && ((Bill) obj).billNumber == this.billNumber;
  }

  /**
   * Stored bills hash by adding the high and low 32-bit halves of the number, so bill 5 hashes to
   * 0 + 5 = 5. Unsaved bills use identity, in line with equals.
   */
  public int hashCode() {
    return billNumber < 0 ? super.hashCode()
            : (int) (this.billNumber >>> 32 & 0xFFFFFFFF) + (int) (this.billNumber & 0xFFFFFFFF);
  }

  /**
   * Returns the first row of the query as a claim, or null when there is none. A failure while
   * binding is rethrown as CacheException.
   */
  public MedicalAidClaim getCurrentMedicalAidClaim() throws CacheException {
    PreparedStatement ps = CacheManager.getPreparedStatement("Bill.GetCurrentClaim",
            getString("Bill.GetCurrentClaim"));
    try {
      ps.setLong(1, this.billNumber);
      ps.setLong(2, getPractice().getId());
    } catch (SQLException e) {
      throw new CacheException(e);
    }
    Object[][] data = CacheManager.executePreparedQuery(ps);
    MedicalAidClaim mc = null;
    if (data.length > 0) {
      mc = new MedicalAidClaim(this);
      mc.readFromArray(data[0]);
    }
    return mc;
  }

  /**
   * One claim per returned row, bound to this bill; an empty array when there are none.
   */
  public MedicalAidClaim[] getMedicalAidClaims() throws CacheException {
    PreparedStatement ps = CacheManager.getPreparedStatement("Bill.GetAllClaims",
            getString("Bill.GetAllClaims"));
    try {
      ps.setLong(1, this.billNumber);
      ps.setLong(2, getPractice().getId());
    } catch (SQLException e) {
      throw new CacheException(e);
    }
    Object[][] data = CacheManager.executePreparedQuery(ps);
    MedicalAidClaim[] mc = new MedicalAidClaim[data.length];
    for (int i = 0; i < data.length; i++) {
      mc[i] = new MedicalAidClaim(this);
      mc[i].readFromArray(data[i]);
    }
    return mc;
  }

  /**
   * Matches by identity rather than equals, then re-sums totals.
   */
  public void removeProcedureItem(ProcedureBillItem procedureBillItem) {
    loadBillItems();
    for (int i = 0; i < procedureItems.size(); i++) {
      if (procedureItems.get(i) == procedureBillItem) {
        procedureItems.remove(i);
      }
    }
    recalculate();
  }

  public String getAuthorisationNumber() {
    return authorisationNumber;
  }

  public void setAuthorisationNumber(String authorisationNumber) {
    this.authorisationNumber = authorisationNumber;
  }

  /**
   * Resolved once: a stored account id first, otherwise the patient's account.
   */
  public Account getAccount() {
    if (account == null) {
      if (accountId > Long.MIN_VALUE)
        account = Account.getAccount(accountId);
      else if (getPatient() != null) account = patient.getAccount();
    }
    return account;
  }

  public boolean hasAllocations() throws CacheException {
    return CacheManager.exists(formatString("Bill.HasAllocations", valueToParam(getId())));
  }

  /**
   * Skips the bill's own TYPE_BILL transaction. For every other transaction it de-allocates only
   * allocations whose bill number is this bill, and records the current user.
   */
  private void removeAllocations(Connection connection) {
    Transaction[] ta = Transaction.getTransactionsForBill(connection, this);
    for (Transaction t : ta) {
      Allocation[] aa;
      if (t.getType() == Transaction.TYPE_BILL) continue;

      aa = t.getAllocations(connection);
      for (Allocation a : aa) {
        // Only this bill's part is taken off: the transaction stays allocated to its other bills.
        if (a.getBillItem() == null || a.getBill() == null || a.getBillNo() != getId()) continue;

        a.deAllocate(connection, User.getCurrentUser().getId());
      }
    }
  }

  public void reverse(Connection connection, String reason, long number) throws ValidationException,
          IOException {
    // Delegates with deAllocate false, so it throws ValidationException when transactions are
    // allocated.
    reverse(connection, reason, false);
  }

  /**
   * @param connection
   * @param reason
   * @param deAllocate
   * @throws ValidationException
   *           thrown if there are allocations and deAllocate is set to false
   * @throws IOException
   */
  public void reverse(Connection connection, String reason, boolean deAllocate)
          throws ValidationException, IOException {
    BillReversal reversal;
    // Fails if the stored status changed since loading, and does nothing for an already reversed
    // bill.
    checkIfStateChanged(connection);
    if (getStatus() == STATUS_REVERSED) return;

    if (!deAllocate && hasAllocations()) throw new ValidationException(
            "This Bill has one or more Transactions allocated.\n"
                    + "Please de-allocate these Transactions before reversing the Bill.");

    // Reverses the on-claim-changed adjustment transactions first.
    Transaction[] ta = Transaction.getTransactionsForBill(connection, this);
    for (Transaction t : ta) {
      if (t.getType() == Transaction.TYPE_ADJUSTMENT && t.getSubType() == Transaction.ADJUSTMENT_ON_CLAIM_CHANGED) {
        t.reverse(connection, reason, User.getCurrentUser().getId());
      }
    }

    removeAllocations(connection);
    reversal = new BillReversal(this);
    reversal.setNotes(reason);
    reversal.write(connection);
    // The status is set before updateStatus so the reversed status is the one written, evicted
    // from cache and recorded as original.
    setStatus(STATUS_REVERSED);
    updateStatus(connection);
    if (getPractice().isPrintJournalSlips()) {
      PrintJournalSlip.printLabels(account, reversal, this);
    }
    // Stock transactions are reversed only when the current user has stock control.
    if (User.getCurrentUser().isStockControl()) {
      StockTransaction.reverseTransactionsForBill(connection, this);

    }
  }

  /**
   * Applies only to stored bills. It rereads the row outside the cache and throws
   * ValidationException when the stored status differs from the status loaded, with a separate
   * message for a bill reversed meanwhile.
   */
  private void checkIfStateChanged(Connection connection) throws ValidationException {
    Bill b;

    if (billNumber >= 0) {
      b = _getBill(connection, getBillNumber());
      if (originalStatus != b.getStatus()) {
        if (b.getStatus() == STATUS_REVERSED)
          throw new ValidationException("This Bill has already been reversed since it was loaded");
        else
          throw new ValidationException("This Bill has changed since it was loaded");
      }
    }
  }

  /**
   * A bill can be resent only if submission is enabled and it has no interest or debit note item.
   * It must not be reversed, must have a patient and doctor, and the patient's non-private
   * membership option must match the bill's. It then qualifies if it has no current claim or its
   * current claim has been sent.
   */
  public boolean canResend() {
    if (getPractice().isClaimSubmissionDisabled()) return false;

    if (getInterestItem() != null || getDebitNoteItem() != null) return false;

    if (getStatus() == STATUS_REVERSED) return false;
    if (getPatient() == null) return false;
    if (doctorID < 0) return false;
    MedicalAidMembership membership = patient.getMedicalAidMembership();
    if (membership == null || membership.getOption().isPrivate()) return false;
    if (!membership.getOption().getCode().equals(getMedicalAidOption().getCode())) return false;

    try {
      MedicalAidClaim claim = getCurrentMedicalAidClaim();
      if (claim == null) return true;
      return claim.getStatus() != MedicalAidClaim.STATUS_UNSENT;
    } catch (CacheException e) {
      LogUtils.logException(e);
      return false;
    }

  }

  /**
   * Drops every cached bill, so later lookups read from the database.
   */
  public static final void clearCache() {
    cache.clear();
  }

  public Transaction getReversalTransaction() throws CacheException {
    return Transaction.getBillReversalTransaction(this);
  }

  public Transaction getBillTransaction() throws CacheException {
    return Transaction.getBillTransaction(this);
  }

  /**
   * Builds a new list each call in claim order: consultation, each procedure followed by its
   * billable modifiers, materials, scripts, then anaesthetic and its modifiers. Fee, debit note
   * and interest items are left out.
   */
  public List<BillItem> getClaimableItems() {
    loadBillItems();
    Vector<BillItem> claims = new Vector<BillItem>();

    if (consultationItem != null) claims.add(consultationItem);

    for (ProcedureBillItem pbi : procedureItems) {
      claims.add(pbi);
      claims.addAll(Arrays.<BillItem> asList(pbi.getBillableModifiers()));
    }

    claims.addAll(materialItems);

    if (acuteScriptItem != null) claims.add(acuteScriptItem);
    if (chronicScriptItem != null) claims.add(chronicScriptItem);

    if (anaestheticItem != null) {
      claims.add(anaestheticItem);
      claims.addAll(Arrays.<BillItem> asList(anaestheticItem.getBillableModifiers()));
    }

    return claims;
  }

  /**
   * Requires a resolved option, since its plan's scheme decides whether submission is allowed.
   */
  public boolean canSubmit() {
    return getInterestItem() == null && getDebitNoteItem() == null
            && getMedicalAidOption().getPlan().getScheme().canSubmit();
  }

  public String getComments() {
    if (comments == null) {
      loadComments();
    }
    return comments;
  }

  /**
   * Comments are stored as the bytes DataOutputStream.writeUTF produces, a two-byte length
   * followed by modified UTF-8, and are read back with readUTF. A null value gives an empty
   * string. A failure is logged and leaves comments null, so getComments tries again.
   */
  private void loadComments() {
    ByteArrayInputStream in;
    DataInputStream din;

    if (billNumber < 0) {
      comments = "";
    }

    String query = formatString("Bill.GetComments", valueToParam(new Long(getBillNumber())));
    try {
      Object comm = CacheManager.executeScalar(query);
      if (comm != null) {
        in = new ByteArrayInputStream((byte[]) comm);
        din = new DataInputStream(in);
        comments = din.readUTF();
        din.close();
      } else
        comments = "";
    } catch (Exception e) {
      LogUtils.logException(e);
    }
  }

  /**
   * Null means comments were never loaded or set, so nothing is written. An empty string deletes
   * the stored row. Otherwise the row is inserted or updated. writeUTF throws an IOException for
   * text longer than 65535 encoded bytes.
   */
  private void storeComments(Connection connection) throws IOException {
    String query;
    if (comments == null) return;
    ByteArrayOutputStream bout = new ByteArrayOutputStream(comments.length() + 4);
    DataOutputStream dout = new DataOutputStream(bout);
    dout.writeUTF(comments);
    byte[] stuff = bout.toByteArray();
    dout.close();
    Object[] params = new Object[] { valueToParam(new Long(getBillNumber())),
        byteArrayToParam(stuff) };
    if (comments.length() == 0) {
      query = formatString("Bill.DeleteComments", params);
      CacheManager.executeCommand(connection, query);
      return;
    } else {
      if (!CacheManager.exists(connection, "BILLCOMMENTS", "BILLNO",
              valueToParam(new Long(getBillNumber()))))
        query = formatString("Bill.InsertComments", params);
      else
        query = formatString("Bill.UpdateComments", params);
    }
    CacheManager.executeCommand(connection, query);
  }

  public void setComments(String text) {
    // Null is stored as empty text, so the next write deletes the stored comments.
    this.comments = text == null ? "" : text;
  }

  /**
   * Balance as of the date from a single scalar query, using the practice id, bill number and
   * date.
   */
  public double getBalanceAt(Date date) throws CacheException {
    String cmd = formatString("Bill.GetBalanceAt", valueToParam(getPractice().getId()),
            valueToParam(billNumber), valueToParam(date));
    return fieldToDouble(CacheManager.executeScalar(cmd));
  }

  @Deprecated
  public Practice getPractice() {
    return Practice.getInstance();
  }

  public double getMedicalAidPaymentTotal() throws CacheException {
    return fieldToDecimal(CacheManager.executeScalar(formatString("Bill.GetMAPaymentTotal",
            valueToParam(getBillNumber()))));
  }

  public double getPatientPaymentTotal() throws CacheException {
    return fieldToDecimal(CacheManager.executeScalar(formatString("Bill.GetPAPaymentTotal",
            valueToParam(getBillNumber()))));
  }

  /**
   * For stored bills the details are looked up at most once, even when none exist; an unsaved bill
   * returns only what was set.
   */
  public AdditionalBillDetails getAdditionalDetails() throws IOException {
    if (additionalDetails == null && billNumber >= 0 && !additionalDetailsLoaded) {
      loadAdditionalDetails();
    }
    return additionalDetails;
  }

  /**
   * Picks the details type from the option in this order: workmans compensation, insurance
   * medical, company, road accident fund. With no match the details stay null.
   */
  private void loadAdditionalDetails() throws IOException {
    if (getMedicalAidOption() != null) {
      if (getMedicalAidOption().isWorkmansComp()) additionalDetails = WCABillDetails
              .getWCABillDetails(this);
      else if (medicalAidOption.isInsuranceMedical()) additionalDetails = InsuranceMedical
              .getInsuranceMedical(this);
      else if (medicalAidOption.isCompany()) additionalDetails = CompanyBillDetails
              .getCompanyBillDetails(this);
      else if (medicalAidOption.isRoadAccidentFund()) additionalDetails = RoadAccidentFundBillDetails
              .getRoadAccidentFundBillDetails(this);
    }
    additionalDetailsLoaded = true;
  }

  public void setAdditionalDetails(AdditionalBillDetails additionalDetails) {
    this.additionalDetails = additionalDetails;
  }

  public void addMaterialItem(MaterialBillItem materialItem) {
    loadBillItems();
    // Only the new state accepts the item; the others throw IllegalStateException.
    state.addMaterialItem(materialItem);
  }

  public void removeMaterialItem(MaterialBillItem materialItem) {
    loadBillItems();
    // Removes by equals directly from the list without consulting the state; totals change only at
    // the next recalculation.
    materialItems.remove(materialItem);
  }

  /**
   * Worked out while null or empty and an option resolves. The option's list for the practice
   * discipline is used, except that "CPT4*" is dropped unless the practice uses CPT4. The practice
   * type's list is the fallback.
   */
  public String getProcedureSourceList() {

    if (procedureSourceList == null || procedureSourceList.length() == 0) {
      if (getMedicalAidOption() != null) {
        procedureSourceList = getMedicalAidOption().getProcedureSourceList(
                getPractice().getType().getDiscipline());
        if (procedureSourceList != null && procedureSourceList.equals("CPT4*")
                && !getPractice().isCPT4()) {
          procedureSourceList = null;
        }
        if (procedureSourceList == null) {
          procedureSourceList = getPractice().getType().getProcedureList();
        }
      }
    }
    return procedureSourceList;
  }

  /**
   * Worked out while null or empty and an option resolves: the option's unit list for the
   * discipline, or "STANDARD".
   */
  public String getProcedureUnitList() {

    if (procedureUnitList == null || procedureUnitList.length() == 0) {
      if (getMedicalAidOption() != null) {
        procedureUnitList = getMedicalAidOption().getProcedureUnitList(
                getPractice().getType().getDiscipline());
        if (procedureUnitList == null) {
          procedureUnitList = "STANDARD";
        }
      }
    }
    return procedureUnitList;
  }

  public Diagnosis getSecondaryDiagnosis(int i) {
    // Index 0 to 2; null when no secondary diagnoses were ever set.
    return secondaryDiagnoses == null ? null : secondaryDiagnoses[i];
  }

  public String getDaggerAsterisk(int i) {
    // Index 0 to 3, where 0 is the primary diagnosis marker.
    return daggerAsterisk == null ? null : daggerAsterisk[i];
  }

  private Double getOnClaimAdjustments() {
    String cmd = formatString("Bill.GetOnClaimAdjustments",
            valueToParam(Long.valueOf(getPractice().getId())), valueToParam(Long.valueOf(billNumber)));
    return fieldToDouble(CacheManager.executeScalar(cmd));
  }

  /**
   * Each row goes through createFromArray, so cached bills are reused.
   */
  public static Bill[] getOutstandingBillsForPeriod(Date date, double val) throws CacheException {
    Object[][] data = CacheManager.executeQuery(formatString("Bill.GetOutstandingBillsForPeriod",
            valueToParam(date), valueToParam(Double.valueOf(val)), valueToParam(Long.valueOf(Practice
                    .getInstance().getId()))));
    Bill[] b = new Bill[data.length];
    for (int i = 0; i < b.length; i++) {
      b[i] = createFromArray(data[i]);
    }
    return b;
  }

  public static Bill[] getOutstandingBillsForPeriod(Date date, double val, long accountNumber)
          throws CacheException {
    Object[][] data = CacheManager.executeQuery(formatString(
            "Bill.GetOutstandingBillsForPeriodForAccount", valueToParam(date),
            valueToParam(Double.valueOf(val)), valueToParam(Long.valueOf(Practice.getInstance().getId())),
            valueToParam(Long.valueOf(accountNumber))));
    Bill[] b = new Bill[data.length];
    for (int i = 0; i < b.length; i++) {
      b[i] = createFromArray(data[i]);
    }
    return b;
  }

  public static Bill[] getOutstandingBillsForInterest(Date date, double val) throws CacheException {
    Object[][] data = CacheManager.executeQuery(formatString("Bill.GetOutstandingBillsForInterest",
            valueToParam(date), valueToParam(Double.valueOf(val)), valueToParam(Long.valueOf(Practice
                    .getInstance().getId()))));
    Bill[] b = new Bill[data.length];
    for (int i = 0; i < b.length; i++) {
      b[i] = createFromArray(data[i]);
    }
    return b;
  }

  /**
   * Each bill is recalculated so cached totals reflect the current database.
   */
  public static Bill[] getOverPaidBills() throws CacheException {
    Object[][] data = CacheManager.executeQuery(formatString("Bill.GetOverPaidBills",
            valueToParam(Long.valueOf(Practice.getInstance().getId()))));
    Bill[] b = new Bill[data.length];
    for (int i = 0; i < b.length; i++) {
      b[i] = createFromArray(data[i]);
      b[i].recalculate();
    }
    return b;
  }

  /**
   * Loads items and comments first so they are copied. The result is a new, unsaved bill with the
   * header fields, fresh item copies bound to it, and totals and cache flags copied as they are.
   * Because the bill number is not copied, writing the copy inserts a new bill.
   */
  public Bill copy() {
    loadBillItems();
    getComments();
    Bill b = Bill.createBill(this.getPatient());
    b.doctorID = this.doctorID;
    b.refDoctorID = this.refDoctorID;
    b.accountId = this.accountId;
    b.optionCode = this.optionCode;
    b.medicalAidOption = this.medicalAidOption;
    b.patient = this.patient;
    b.account = this.account;
    b.doctor = this.doctor;
    b.referringDoctor = this.referringDoctor;
    // The getter resolves the rate so the copy keeps the same one.
    b.chargeRate = this.getChargeRate();
    b.billingDate = this.getDateOfService();
    b.primaryDiagnosis = this.primaryDiagnosis;
    if (this.secondaryDiagnoses != null) {
      b.secondaryDiagnoses = new Diagnosis[this.secondaryDiagnoses.length];
      System.arraycopy(this.secondaryDiagnoses, 0, b.secondaryDiagnoses, 0,
              this.secondaryDiagnoses.length);
    }
    if (this.daggerAsterisk != null) {
      b.daggerAsterisk = new String[this.daggerAsterisk.length];
      System.arraycopy(this.daggerAsterisk, 0, b.daggerAsterisk, 0, this.daggerAsterisk.length);
    }
    if (this.consultationItem != null) {
      ConsultationBillItem item = new ConsultationBillItem(b);
      this.consultationItem.copyInto(item, false);
      b.consultationItem = item;
    }
    if (this.feeItem != null) {
      FeeBillItem item = new FeeBillItem(b);
      this.feeItem.copyInto(item, false);
      b.feeItem = item;
    }
    if (this.debitItem != null) {
      DebitNoteBillItem item = new DebitNoteBillItem(b);
      this.debitItem.copyInto(item, false);
      b.debitItem = item;
    }
    if (this.interestItem != null) {
      InterestBillItem item = new InterestBillItem(b);
      this.interestItem.copyInto(item, false);
      b.interestItem = item;
    }
    if (this.procedureItems != null) {
      b.procedureItems = new Vector<ProcedureBillItem>();
      for (ProcedureBillItem item : this.procedureItems) {
        ProcedureBillItem i = new ProcedureBillItem(b);
        item.copyInto(i, false);
        b.procedureItems.add(i);
      }
    }
    if (this.materialItems != null) {
      b.materialItems = new Vector<MaterialBillItem>();
      for (MaterialBillItem item : this.materialItems) {
        MaterialBillItem i = new MaterialBillItem(b);
        item.copyInto(i, false);
        b.materialItems.add(i);
      }
    }

    if (this.acuteScriptItem != null) {
      AcuteScriptBillItem item = new AcuteScriptBillItem(b);
      this.acuteScriptItem.copyInto(item, false);
      b.acuteScriptItem = item;
    }
    if (this.chronicScriptItem != null) {
      ChronicScriptBillItem item = new ChronicScriptBillItem(b);
      this.chronicScriptItem.copyInto(item, false);
      b.chronicScriptItem = item;
    }

    if (this.anaestheticItem != null) {
      AnaestheticBillItem item = new AnaestheticBillItem(b);
      this.anaestheticItem.copyInto(item, false);
      b.anaestheticItem = item;
    }
    b.totalPrice = this.totalPrice;
    b.totalMedAidDiscount = this.totalMedAidDiscount;
    b.totalMedAidContribution = this.totalMedAidContribution;
    b.totalLevies = this.totalLevies;
    b.totalPatientDue = this.totalPatientDue;
    b.totalWriteOff = this.totalWriteOff;
    b.totalPaid = this.totalPaid;
    b.totalDiscount = this.totalDiscount;
    b.totalOutstanding = this.totalOutstanding;
    b.outstandingCalc = this.outstandingCalc;
    b.totalPatDueCalc = this.totalPatDueCalc;
    b.outstandingAtCalc = this.outstandingAtCalc;
    b.authorisationNumber = this.authorisationNumber;
    b.comments = this.comments;
    b.venue = this.venue;
    // Details are copied only if they were loaded on this bill.
    if (this.additionalDetails != null) {
      AdditionalBillDetails details = null;
      try {
        details = getAdditionalDetails();
      } catch (IOException e) {
        LogUtils.logException(e);
      }
      if (details != null) b.additionalDetails = this.additionalDetails.copyTo(b);
    }
    b.procedureSourceList = this.procedureSourceList;

    return b;
  }

  /**
   * With no option, the practice's private rate is used. Otherwise the option's default is used,
   * falling back to the private rate, "COID*" for workmans compensation schemes, or the practice's
   * medical aid rate. An option default of "CPT4*" is replaced by the medical aid rate when the
   * bill already holds a different rate.
   */
  public String getDefaultChargeRate() {
    String rate = null;
    if (getMedicalAidOption() == null) {
      rate = getPractice().getDefaultPrivateChargeRate();
    } else {
      rate = medicalAidOption.getDefaultChargeRate();
      if (rate == null) {
        if (medicalAidOption.isPrivate()) {
          rate = getPractice().getDefaultPrivateChargeRate();
        } else if (medicalAidOption.getPlan().getScheme().isWorkmansComp()) {
          rate = "COID*";
        } else {
          rate = getPractice().getDefaultMedAidChargeRate();
        }
      }
      if (chargeRate != null && rate.equals("CPT4*") && !chargeRate.equals("CPT4*")) {
        rate = getPractice().getDefaultMedAidChargeRate();
      }
    }
    return rate;
  }

  /**
   * A venue's place of service wins over the stored one.
   */
  public PlaceOfService getPlaceOfService() {

    if (!billInfoLoaded) {
      loadBillInfo();
    }

    if (venue != null) {
      return venue.getPlaceOfService();
    }
    return placeOfService;
  }

  /**
   * For a stored bill, reads the place ordinal, operator id and venue id from the first row. An
   * unsaved bill defaults to ROOMS unless a place is set. The loaded flag is set even after a
   * failure, so the load is not retried.
   */
  private void loadBillInfo() {
    if (billNumber >= 0) {
      String cmd = formatString("BillInfo.Get", valueToParam(Long.valueOf(billNumber)));
      Object[][] data = null;
      try {
        data = CacheManager.executeQuery(cmd);
        if (data.length > 0) {
          // The stored ordinal indexes PlaceOfService.values(), matching the ordinal storeInfo
          // writes.
          placeOfService = PlaceOfService.values()[fieldToInt(data[0][0])];
          long operatorId = fieldToLong(data[0][1]);
          long venueId = fieldToLong(data[0][2]);
          operator = Operator.getUsingId(operatorId);
          venue = Venue.getUsingId(venueId);
        }
      } catch (CacheException e) {
        Logger.getLogger(this.getClass().getName()).severe(e.getLocalizedMessage());
        LogUtils.logException(e);
      }
    } else if (placeOfService == null) {
      placeOfService = PlaceOfService.ROOMS;
    }
    billInfoLoaded = true;
  }

  public boolean isAuthorised() {
    return authorisationNumber != null && authorisationNumber.length() > 0;
  }

  /**
   * Fills this bill from another. It copies the header fields and diagnoses, copies the
   * consultation with its modifiers, and re-prices procedures against this bill's rate, date and
   * place. The anaesthetic gets a fresh time modifier, scripts are rebuilt as new scripts, and
   * materials and fee items are recreated. Consultation, anaesthetic and material items go through
   * the state, so this bill must be new.
   */
  public void copyPreviousBill(Bill previousBill) {

    setDoctor(previousBill.getDoctor());
    setPrimaryDiagnosis(previousBill.getPrimaryDiagnosis());
    setSecondaryDiagnosis(previousBill.getSecondaryDiagnosis(0), 0);
    setSecondaryDiagnosis(previousBill.getSecondaryDiagnosis(1), 1);
    setSecondaryDiagnosis(previousBill.getSecondaryDiagnosis(2), 2);
    setReferringDoctor(previousBill.getReferringDoctor());
    setChargeRate(previousBill.getChargeRate());
    setAuthorisationNumber(previousBill.getAuthorisationNumber());
    setComments(previousBill.getComments());

    // set dagger/asterisk
    setDaggerAsterisk(previousBill.getDaggerAsterisk(0), 0);
    setDaggerAsterisk(previousBill.getDaggerAsterisk(1), 1);
    setDaggerAsterisk(previousBill.getDaggerAsterisk(2), 2);
    setDaggerAsterisk(previousBill.getDaggerAsterisk(3), 3);

    // sort out consultation item
    if (previousBill.getConsultationItem() != null) {
      ConsultationBillItem consultationBillItem = new ConsultationBillItem(this);
      consultationBillItem.setConsultation(previousBill.getConsultationItem().getConsultation());
      consultationBillItem.setDescription(previousBill.getConsultationItem().getDescription());
      consultationBillItem.setDiagnosis(previousBill.getConsultationItem().getDiagnosis());
      consultationBillItem.setDuration(previousBill.getConsultationItem().getStartTime(),
              previousBill.getConsultationItem().getEndTime());
      consultationBillItem.setProcedure(previousBill.getConsultationItem().getProcedure());
      consultationBillItem.setAuthorisationNumber(previousBill.getConsultationItem()
              .getAuthorisationNumber());
      consultationBillItem.setQuantity(previousBill.getConsultationItem().getQuantity());

      // transfer any modifiers
      ModifierBillItem[] mofs = previousBill.getConsultationItem().getPriceModifiers();
      for (int i = 0; i < mofs.length; i++) {
        ModifierBillItem modifierBillItem = new ModifierBillItem(this);
        consultationBillItem.addPriceModifier(copyModifierBillItem(mofs[i], modifierBillItem));
      }
      ModifierBillItem[] bmofs = previousBill.getConsultationItem().getBillableModifiers();
      for (int i = 0; i < bmofs.length; i++) {
        ModifierBillItem modifierBillItem = new ModifierBillItem(this);
        consultationBillItem.addBillableModifier(copyModifierBillItem(bmofs[i], modifierBillItem));
      }
      // The venue is taken over only when the previous bill has a consultation item.
      if (previousBill.getVenue() != null) {
        setVenue(previousBill.getVenue());
      }
      setConsultationItem(consultationBillItem);
    }
    // The counter is raised to the highest sibling id among the copied modifiers and then advanced
    // once, so new modifiers get ids above the copies. For example, a highest id of 4 leaves
    // nextSiblingId at 5.
    if (previousBill.procedureItems != null) {
      procedureItems = new Vector<ProcedureBillItem>();
      for (ProcedureBillItem item : previousBill.procedureItems) {
        ProcedureBillItem i = new ProcedureBillItem(this);
        for (ModifierBillItem m : item.getBillableModifiers()) {
          if (m.getSiblingId() > nextSiblingId) {
            nextSiblingId = m.getSiblingId();
          }
        }
        for (ModifierBillItem m : item.getPriceModifiers()) {
          if (m.getSiblingId() > nextSiblingId) {
            nextSiblingId = m.getSiblingId();
          }
        }
        item.copyInto(i, false);
        ModifierBillItem[] bmofs = i.getBillableModifiers();
        for (ModifierBillItem m : bmofs) {
          // Copied modifier prices are set to NaN, dropping the previous bill's amounts.
          m.setPrice(Double.NaN);
        }
        ModifierBillItem[] mofs = i.getPriceModifiers();
        for (ModifierBillItem m : mofs) {
          m.setPrice(Double.NaN);
        }
        // The procedure is looked up again for this bill's charge rate, date, place and unit list;
        // the copied procedure stays when no match is found.
        Procedure p = i.getProcedure();
        if (p != null) {
          p = Procedure.getProcedure(p.getCode(), p.getSourceList(), getChargeRate(),
                  getDateOfService(), getPlaceOfService(), getProcedureUnitList());
          if (p != null) {
            i.setProcedure(p);
          }
        }
        i.reset();
        procedureItems.add(i);
      }
      nextSiblingId++;
    }
    // check anaesthetic item
    if (previousBill.getAnaestheticItem() != null) {
      AnaestheticBillItem anaestheticBillItem = new AnaestheticBillItem(this);

      try {
        anaestheticBillItem.setProcedure(previousBill.getAnaestheticItem().getProcedure());
      } catch (Exception e) {
        LogUtils.logException(e);
      }
      anaestheticBillItem.setAuthorisationNumber(previousBill.getAnaestheticItem()
              .getAuthorisationNumber());
      anaestheticBillItem.setDescription(previousBill.getAnaestheticItem().getDescription());
      anaestheticBillItem.setDiagnosis(previousBill.getAnaestheticItem().getDiagnosis());
      anaestheticBillItem.setDuration(previousBill.getAnaestheticItem().getStartTime(),
              previousBill.getAnaestheticItem().getEndTime());
      // transfer any modifiers
      ModifierBillItem[] mofs = previousBill.getAnaestheticItem().getPriceModifiers();
      if (mofs != null) {
        for (int i = 0; i < mofs.length; i++) {
          ModifierBillItem modifierBillItem = new ModifierBillItem(this);
          anaestheticBillItem.addPriceModifier(copyModifierBillItem(mofs[i], modifierBillItem));
        }
      }
      ModifierBillItem[] bmofs = previousBill.getAnaestheticItem().getBillableModifiers();
      if (bmofs != null) {
        for (int i = 0; i < bmofs.length; i++) {
          // Billable modifiers without a modifier are not copied.
          if (bmofs[i].getModifier() == null) continue;
          ModifierBillItem modifierBillItem = new ModifierBillItem(this);
          anaestheticBillItem.addBillableModifier(copyModifierBillItem(bmofs[i], modifierBillItem));
        }
      }
      //
      // load the time modifier for the item
      //
      try {
        // The time modifier gets its own sibling id; a lookup failure is logged and the item is
        // kept without it.
        Modifier modifier = AnaestheticModifierFactory.getTimeModifier(getDateOfService(),
                previousBill.getProcedureSourceList());
        modifier.apply(nextSiblingId++, new ProcedureBillItem[] { anaestheticBillItem },
                new ParameterMap());
      } catch (CacheException e) {
        LogUtils.logException(e);
      }
      anaestheticBillItem.setQuantity(previousBill.getAnaestheticItem().getQuantity());
      setAnaestheticItem(anaestheticBillItem);
    }
    // check scripts
    if (previousBill.getAcuteScriptItem() != null) {
      AcuteScriptBillItem scriptBillItem = new AcuteScriptBillItem(this);
      scriptBillItem.setAllowChanges(previousBill.getAcuteScriptItem().allowChanges());
      scriptBillItem.setAuthorisationNumber(previousBill.getAcuteScriptItem()
              .getAuthorisationNumber());
      scriptBillItem.setDescription(previousBill.getAcuteScriptItem().getDescription());
      scriptBillItem.setDiagnosis(previousBill.getAcuteScriptItem().getDiagnosis());
      scriptBillItem.setQuantity(previousBill.getAcuteScriptItem().getQuantity());
      // A new script is created so writing this bill does not write into the previous bill's
      // script. Each item takes the previous bill's option acute dispensing rule.
      Script s = Script.createAcuteScript();
      scriptBillItem.setScript(s);

      for (int i = 0; i < previousBill.getAcuteScriptItem().getScript().getItemCount(); i++) {
        ScriptItem item = new ScriptItem(s, previousBill.getAcuteScriptItem().getScriptItem(i).getMedicine());
        item.setDispensingRule(previousBill.getMedicalAidOption().getAcuteDispensingRule());
        item.setDiagnosis(previousBill.getAcuteScriptItem().getScriptItem(i).getDiagnosis());
        item.setDosageDuration(previousBill.getAcuteScriptItem().getScriptItem(i).getDosageDuration());
        item.setDosageInstructions(previousBill.getAcuteScriptItem().getScriptItem(i)
                .getDosageInstructions());
        item.setMedicine(previousBill.getAcuteScriptItem().getScriptItem(i).getMedicine());
        item.setQuantity(previousBill.getAcuteScriptItem().getScriptItem(i).getQuantity());
        scriptBillItem.addScriptItem(item);
      }
      // Repeat details come from columns 0 to 2: repeat number, maximum repeats and frequency,
      // each 0 when null.
      scriptBillItem.setRepeatScriptNo(previousBill.getAcuteScriptItem().getScriptNO());
      try {
        Object[][] data = CacheManager.executeQuery(formatString("RepeatScriptItem.GetRepeatDetails",
                valueToParam(previousBill.getAcuteScriptItem().getScriptNO())));
        if (data != null && data.length > 0) {
          scriptBillItem.setRepeatNumber(fieldToInt(data[0][0] == null ? Integer.valueOf(0)
                  : data[0][0]));
          scriptBillItem.setMaxRepeats(fieldToInt(data[0][1] == null ? Integer.valueOf(0) : data[0][1]));
          scriptBillItem.setFrequency(fieldToInt(data[0][2] == null ? Integer.valueOf(0) : data[0][2]));
        }
      } catch (CacheException e) {
        LogUtils.logException(e);
      }
      setAcuteScriptItem(scriptBillItem);
    }
    if (previousBill.getChronicScriptItem() != null) {
      ChronicScriptBillItem scriptBillItem = new ChronicScriptBillItem(this);
      scriptBillItem.setAllowChanges(previousBill.getChronicScriptItem().allowChanges());
      scriptBillItem.setAuthorisationNumber(previousBill.getChronicScriptItem()
              .getAuthorisationNumber());
      scriptBillItem.setDescription(previousBill.getChronicScriptItem().getDescription());
      scriptBillItem.setDiagnosis(previousBill.getChronicScriptItem().getDiagnosis());
      scriptBillItem.setQuantity(previousBill.getChronicScriptItem().getQuantity());
      // Same rebuild as the acute script, using the option's chronic dispensing rule.
      Script s = Script.createChronicScript();
      scriptBillItem.setScript(s);

      for (int i = 0; i < previousBill.getChronicScriptItem().getScript().getItemCount(); i++) {
        ScriptItem item = new ScriptItem(s, previousBill.getChronicScriptItem().getScriptItem(i).getMedicine());
        item.setDispensingRule(previousBill.getMedicalAidOption().getChronicDispensingRule());
        item.setDiagnosis(previousBill.getChronicScriptItem().getScriptItem(i).getDiagnosis());
        item.setDosageDuration(previousBill.getChronicScriptItem().getScriptItem(i)
                .getDosageDuration());
        item.setDosageInstructions(previousBill.getChronicScriptItem().getScriptItem(i)
                .getDosageInstructions());
        item.setMedicine(previousBill.getChronicScriptItem().getScriptItem(i).getMedicine());
        item.setQuantity(previousBill.getChronicScriptItem().getScriptItem(i).getQuantity());
        scriptBillItem.addScriptItem(item);
      }
      scriptBillItem.setRepeatScriptNo(previousBill.getChronicScriptItem().getScriptNO());
      try {
        Object[][] data = CacheManager.executeQuery(formatString("RepeatScriptItem.GetRepeatDetails",
                valueToParam(previousBill.getChronicScriptItem().getScriptNO())));
        if (data != null && data.length > 0) {
          scriptBillItem.setRepeatNumber(fieldToInt(data[0][0] == null ? Integer.valueOf(0)
                  : data[0][0]));
          scriptBillItem.setMaxRepeats(fieldToInt(data[0][1] == null ? Integer.valueOf(0) : data[0][1]));
          scriptBillItem.setFrequency(fieldToInt(data[0][2] == null ? Integer.valueOf(0) : data[0][2]));
        }
      } catch (CacheException e) {
        LogUtils.logException(e);
      }
      setChronicScriptItem(scriptBillItem);
    }
    //
    // check materials for items and copy them over
    //
    if (previousBill.getMaterialBillItems() != null) {
      // Materials are added through addMaterialItem, so they follow the same state rule as other
      // added items.
      MaterialBillItem[] items = previousBill.getMaterialBillItems();
      for (int i = 0; i < items.length; i++) {
        MaterialBillItem materialItem = new MaterialBillItem(this);
        materialItem.setAuthorisationNumber(items[i].getAuthorisationNumber());
        materialItem.setCode(items[i].getCode());
        materialItem.setDescription(items[i].getDescription());
        materialItem.setDiagnosis(items[i].getDiagnosis());
        materialItem.setMaterial(items[i].getMaterial());
        materialItem.setMaterialName(items[i].getMaterial().getName());
        materialItem.setQuantity(items[i].getQuantity());
        addMaterialItem(materialItem);
      }
    }
    if (previousBill.getAdminFeeBillItem() != null) {
      FeeBillItem feeBillItem = new FeeBillItem(this);
      feeBillItem.setAuthorisationNumber(previousBill.getAdminFeeBillItem().getAuthorisationNumber());
      feeBillItem.setDescription(previousBill.getAdminFeeBillItem().getDescription());
      feeBillItem.setDiagnosis(previousBill.getAdminFeeBillItem().getDiagnosis());
      feeBillItem.setQuantity(previousBill.getAdminFeeBillItem().getQuantity());
      // Sub-items are recreated against the new fee item from each source fee.
      FeeSubItem[] subItems = previousBill.getAdminFeeBillItem().getSubItems();
      if (subItems != null) {
        for (int i = 0; i < subItems.length; i++) {
          feeBillItem.addSubItem(new FeeSubItem(feeBillItem, subItems[i].getFee()));
        }
      }
      setAdminFeeBillItem(feeBillItem);
    }
  }

  /**
   * Copies the listed fields into the given item and returns it. The parent is taken over from the
   * source as it stands.
   */
  private ModifierBillItem copyModifierBillItem(ModifierBillItem srcItem, ModifierBillItem item) {
    item.setAuthorisationNumber(srcItem.getAuthorisationNumber());
    item.setBMI(srcItem.getBMI());
    item.setDescription(srcItem.getDescription());
    item.setDiagnosis(srcItem.getDiagnosis());
    item.setEndTime(srcItem.getEndTime());
    item.setHeight(srcItem.getHeight());
    item.setModifier(srcItem.getModifier());
    item.setParent(srcItem.getParent());
    item.setQuantity(srcItem.getQuantity());
    item.setStartTime(srcItem.getStartTime());
    item.setThirdParty(srcItem.getThirdParty());
    item.setUnits(srcItem.getUnits());
    item.setWeight(srcItem.getWeight());
    return item;
  }

  public Venue getVenue() {
    if (!billInfoLoaded) {
      loadBillInfo();
    }
    return venue;
  }

  public void setVenue(Venue venue) {
    if (!billInfoLoaded) {
      loadBillInfo();
    }
    this.venue = venue;
  }

  public ModifierBillItem[] applyModifier(Modifier m, ProcedureBillItem[] pbi, ParameterMap parameterMap) {
    // Uses the bill's sibling counter and then advances it, like the state's applyModifier.
    return m.apply(nextSiblingId++, pbi, parameterMap);
  }

  /**
   * Reused by recalculation: it is cleared and refilled each time modifiers are regrouped.
   */
  private HashMap<Integer, ModifierGroup> modifierGroups = new HashMap<Integer, ModifierGroup>(3);

  /**
   * Status as loaded or last written by updateStatus; checkIfStateChanged compares the stored
   * status with it.
   */
  private int originalStatus;

  /**
   * Applies each group's modifier again under its original sibling id, in ascending id order. A
   * resulting modifier item whose parent had a recorded price gets that price and description
   * back. For example, prices [120, NaN] for procedures A and B restore 120 on A's item, while B
   * keeps its computed price.
   */
  private void reApplyModifiers(Map<Integer, ModifierGroup> modifierGroups) {
    ModifierGroup[] mg = new ModifierGroup[modifierGroups.size()];
    modifierGroups.values().toArray(mg);
    Arrays.sort(mg);

    for (ModifierGroup g : mg) {
      Modifier m = g.modifier;
      ProcedureBillItem[] pbi = new ProcedureBillItem[g.procedureItems.size()];
      ModifierBillItem[] result;
      int index;
      g.procedureItems.toArray(pbi);

      if (m != null) {
        result = m.apply(g.siblingId, pbi, g.parameterMap);
        for (int i = 0; i < result.length; i++) {
          index = g.procedureItems.indexOf(result[i].getParent());
          if (index >= 0 && !Double.isNaN(g.prices.get(index))) {
            result[i].setPrice(g.prices.get(index));
            result[i].setDescription(g.descriptions.get(index));
          }
          result[i].getParent().recalculate();
          result[i].recalculate();
        }
      }
    }
  }

  public void setProcedureItems(List<ProcedureBillItem> items) {
    // The given list is copied into a new Vector, so later changes to the caller's list do not
    // reach the bill.
    this.procedureItems = new Vector<ProcedureBillItem>(items);
    recalculate();
  }

  public void setMaterialItems(List<MaterialBillItem> items) {
    this.materialItems = new Vector<MaterialBillItem>(items);
    recalculate();
  }

  public void reload() throws IOException {
    // Re-reads only the header row; loaded items and the cache are left as they are.
    String sql = formatString("Bill.GetBill", new Object[] { valueToParam(new Long(billNumber)) });
    Object[][] data = CacheManager.executeQuery(sql);

    if (data.length > 0) readFromArray(data[0]);
  }

  /**
   * Prefer default implementations over this
   * 
   * @return
   */
  @Deprecated
  public Date getPatientDOB() {
    // Additional details take precedence over the patient's own date of birth.
    try {
      return getAdditionalDetails() == null ? getPatient().getDateOfBirth() : getAdditionalDetails()
              .getPatientDOB();
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Prefer default implementations over this
   * 
   * @return
   */
  @Deprecated
  public String getPatientName() {
    try {
      // Additional details take precedence over the patient's display name.
      return getAdditionalDetails() == null ? getPatient().getReversedDisplayName()
              : getAdditionalDetails().getPatientName();
    } catch (IOException e) {
      return null;
    }
  }

  public void calculateTotals() {
    // The changeable state sums totals without reapplying modifiers; the stored states only drop
    // cached totals.
    state.calculateTotals();
  }

  @Override
  public String getDescription() {
    return "Bill";
  }

  @Override
  public Date getDateOfService() {
    return Utils.cloneDate(billingDate);
  }

  @Override
  public long getId() {
    return getBillNumber();
  }

  @Deprecated
  public long getBillId() {
    return getId();
  }

  @Deprecated
  public double getOnClaim() {
    // The deprecated totals below report 0 instead of NaN.
    return Double.isNaN(getTotalOnClaim()) ? 0 : getTotalOnClaim();
  }

  @Deprecated
  public double getOutstanding() {
    return Double.isNaN(getTotalOutstanding()) ? 0 : getTotalOutstanding();
  }

  @Deprecated
  public double getPatientLiable() {
    return Double.isNaN(getTotalPatientDue()) ? 0 : getTotalPatientDue();
  }

  @Override
  public Date getCreateDate() {
    // The creation date is the date of the bill's own transaction.
    return getBillTransaction().getDate();
  }

  @Override
  public String getReferenceNumber() {
    return Long.toString(getId());
  }

  @Override
  public boolean isReversed() {
    return getStatus() == STATUS_REVERSED;
  }

  @Deprecated
  public String getDataSet() {
    return CacheManager.getServerNumber();
  }

  /**
   * Same contents as getAllBillItems, returned as an array.
   */
  public BillItem[] getItems() {

    List<BillItem> items = getClaimableItems();

    if (items != null && feeItem != null) items.add(feeItem);
    if (items != null && debitItem != null) items.add(debitItem);
    if (items != null && interestItem != null) items.add(interestItem);

    return items.toArray(new BillItem[items.size()]);
  }

}
