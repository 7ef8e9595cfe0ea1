/*
 * Holds one patient record that is read from and written to the database through CacheManager,
 * with SQL built by Strings.formatString from named statements and SQLUtils.valueToParam
 * parameters. Static finders run a query, turn rows into Patient objects via readFromFieldArray,
 * and put them in a shared map of weak references keyed by patient number, which getPatient and
 * createFromArray consult before creating new instances. The account, medical aid membership,
 * contact details and referring doctor are fetched lazily on the first getter call and then kept
 * in fields. Setters mark the object dirty, and write inserts or updates only when the row is
 * absent or dirty, then drops the number from the shared map. Mementos snapshot and restore groups
 * of fields chosen by bit flags.
 */
package za.co.galdafen.patient;

import com.jgoodies.validation.ValidationResult;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Logger;

import org.apache.commons.validator.EmailValidator;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.common.TelNumber;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.ReferringDoctor;
import za.co.galdafen.reactor.ui.IReactorSession;
import za.co.galdafen.reactor.ui.ReactorSession;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;
import za.co.pelvito.IKey;
import za.co.pelvito.INode;
import za.co.pelvito.ISession;
import za.co.pelvito.cache.CacheOutOfSync;

public final class Patient {

  /**
   * Key passed with the patient number to ReactorSession to find this patient's node in
   * getReactorReferrence.
   */
  public static final String META_PATIENT = "za.co.galdafen.Patient";

  /**
   * No gender recorded; readFromFieldArray stores it for a null or empty gender column and
   * validPersonalDetails rejects it.
   */
  public static final char GENDER_UNSPECIFIED = '\0';
  
  public static final char GENDER_MALE = 'M';

  public static final char GENDER_FEMALE = 'F';

  /**
   * Bit flags for getMemento and restoreFromMemento, combined with bitwise OR; for example 1|4 = 5
   * copies the personal fields and the medical aid membership only.
   */
  public static final int MEMENTO_FLAG_PERSONAL = 1;
  public static final int MEMENTO_FLAG_CONTACTDETAILS = 2;
  public static final int MEMENTO_FLAG_MEDAIDDETAILS = 4;
  public static final int MEMENTO_FLAG_ACCOUNT = 8;
  /**
   * 255 has all four flag bits set, so every group is copied.
   */
  public static final int MEMENTO_FLAG_ALL = 255;
  

  /**
   * Maps patient number to a weak reference, so a Patient held nowhere else can be garbage
   * collected, after which its entry yields null from get(). Every access in this class
   * synchronizes on the map itself.
   */
  private static HashMap<Long, WeakReference<Patient>> cache =
    new HashMap<Long, WeakReference<Patient>>();

  /**
   * Any negative number marks a patient not yet stored; isNew, equals, getAccount,
   * getContactDetails and write branch on the sign, and write replaces it with the generated key
   * after an insert.
   */
  protected long number = Long.MIN_VALUE;
  protected String surname = "";
  protected String fullNames = "";
  protected String initials = "";
  protected String title = "";
  protected char gender = GENDER_UNSPECIFIED;

  protected Date dateOfBirth;
  protected String idNumber = "";
  
  protected String language = "";

  private MedicalAidMembership medicalAidMembership;
  private ContactDetails contactDetails;
  private ExtendedContactDetails extendedContactDetails;
  private za.co.galdafen.account.Account account;

  /**
   * Set to true only by readFromFieldArray, once field values match a database row.
   */
  protected boolean loaded = false;

  /**
   * True for new instances and after any setter that changes a value; write skips the insert or
   * update when the row exists and this is false.
   */
  protected boolean dirty = false;

  /**
   * Separate loaded flags let a lookup that found nothing stay null without being queried again on
   * every call.
   */
  private boolean contactDetailsLoaded;
  private boolean extendedDetailsLoaded;
  
  private ReferringDoctor referringDoctor;
  private boolean referringDrLoaded;

  /**
   * Tries the shared map first and queries only when there is no entry or the referenced patient
   * has been collected.
   */
  public static Patient getPatient(long number) throws IOException {
    WeakReference<Patient> ref;
    synchronized (cache) {
      ref = cache.get(number);
    }
    // A cleared weak reference returns null here, which falls through to the database query.
    Patient p = ref == null ? null : ref.get();
    if (p == null) {
      p = getPatient(
        Strings.formatString("Patient.GetPatient",
                             SQLUtils.valueToParam(number))
      );
    }
    // Null when the query returned no row.
    return p;
  }

  public static Patient[] getPatientsByIdNumber(String idNumber)
    throws IOException {
    return getPatients(
      Strings.formatString("Patient.GetPatientFromID",
                           SQLUtils.valueToParam(idNumber))
    );
  }

  public static Patient[] getAll() throws IOException {
    return getPatients(Strings.getString("Patient.GetAll"));
  }

  public static Patient[] getPatientsWithSurname(String surname)
    throws IOException {
    return getPatients(
      Strings.formatString("Patient.GetWithSurname",
                           SQLUtils.valueToParam(surname))
    );
  }

  /**
   * Builds a patient from the first row only and ignores any further rows; an empty result gives
   * null.
   */
  private static Patient getPatient(String sql)
    throws IOException {

    Patient patient = null;
    Object[][] dd =
      CacheManager.executeQuery(sql);
    if (dd.length > 0) {
      patient = new Patient();
      patient.readFromFieldArray(dd[0]);
    }
    // Only stored patients (number zero or more) are registered in the shared map.
    if (patient != null && patient.getNumber() >= 0) {
      synchronized (cache) {
        cache.put(patient.getNumber(), new WeakReference<Patient>(patient));
      }
    }
    return patient;
  }

  /**
   * Every row becomes a new Patient and overwrites any existing map entry for its number.
   */
  private static Patient[] getPatients(String sql)
    throws IOException {
    Object[][] dd =
      CacheManager.executeQuery(sql);
    Patient[] patients = new Patient[dd.length];
    for (int i = 0; i < dd.length; i++) {
      patients[i] = new Patient();
      patients[i].readFromFieldArray(dd[i]);
      synchronized (cache) {
        cache.put(patients[i].getNumber(),
                  new WeakReference<Patient>(patients[i]));
      }
    }
    return patients;
  }
  
  /**
   * Expects columns in this order: number, date of birth, ID number, surname, full names,
   * initials, title, gender, and an optional language.
   */
  private void readFromFieldArray(Object[] fields) {
    number = SQLUtils.fieldToLong(fields[0]);
    dateOfBirth = SQLUtils.fieldToDate(fields[1]);
    idNumber = SQLUtils.fieldToString(fields[2]);
    // A null ID or the literal text "null" in any letter case becomes the empty string.
    if (idNumber==null || (idNumber.length()>0 && idNumber.equalsIgnoreCase("null"))) {
      idNumber = "";
    }
    surname = SQLUtils.fieldToString(fields[3]);
    fullNames = SQLUtils.fieldToString(fields[4]);
    initials = SQLUtils.fieldToString(fields[5]).trim();
    title = SQLUtils.fieldToString(fields[6]).trim();

    String tempg = SQLUtils.fieldToString(fields[7]);
    // Keeps only the first character, so a column value "Male" gives 'M'; null or empty gives
    // GENDER_UNSPECIFIED.
    gender =
          (tempg == null || tempg.length() == 0) ? '\0' : tempg.charAt(0);
    // Rows with only eight columns leave language empty.
    language = (fields.length > 8) ? SQLUtils.fieldToString(fields[8]) : "";

    // Freshly loaded values match the database, so the patient starts clean and write will not
    // rewrite it unless a setter changes something.
    this.dirty = false;
    this.loaded = true;
  }

  /**
   * A new instance starts dirty with number Long.MIN_VALUE, so write validates it and inserts it.
   */
  public Patient() {
    super();
    dirty = true;
  }

  /**
   * Queries stored patients matching this instance's surname, initials, date of birth and ID
   * number; this instance need not be stored itself.
   */
  public final Patient[] getPatientsFromProperties()
    throws IOException {
    Object[][] dd =
      CacheManager.executeQuery(
        Strings.formatString(
          "Patient.GetPatientsFromProperties",
          SQLUtils.valueToParam(this.surname),
          SQLUtils.valueToParam(this.initials),
          SQLUtils.valueToParam(this.dateOfBirth),
          SQLUtils.valueToParam((this.idNumber==null ? this.idNumber :
                                 (this.idNumber.length()==0 ? null : this.idNumber)))));

    Patient[] patients = new Patient[dd.length];
    for (int i = 0; i < dd.length; i++) {
      patients[i] = new Patient();
      patients[i].readFromFieldArray(dd[i]);
      synchronized (cache) {
        cache.put(patients[i].getNumber(),
                  new WeakReference<Patient>(patients[i]));
      }
    }
    return patients;
  }
  
  /**
   * Passes the full names twice: once with % appended and once as they are, so "Anna" gives
   * "Anna%" and "Anna".
   */
  public final Patient[] getSimilarPatients()
    throws IOException {
    Object[][] dd =
      CacheManager.executeQuery(
        Strings.formatString(
          "Patient.GetSimilar",
          SQLUtils.valueToParam(this.surname),
          SQLUtils.valueToParam(this.dateOfBirth),
          SQLUtils.valueToParam(this.fullNames+"%"),
          SQLUtils.valueToParam(this.fullNames)));
    Patient[] patients = new Patient[dd.length];
    for (int i = 0; i < dd.length; i++) {
      patients[i] = new Patient();
      patients[i].readFromFieldArray(dd[i]);
      synchronized (cache) {
        cache.put(patients[i].getNumber(),
                  new WeakReference<Patient>(patients[i]));
      }
    }
    return patients;
  }

  public Date getDateOfBirth() {
    return Utils.cloneDate(this.dateOfBirth);
  }

  public String getFullNames() {
    return this.fullNames;
  }

  public char getGender() {
    return this.gender;
  }

  public String getIdNumber() {
    return this.idNumber;
  }

  public String getInitials() {
    return this.initials;
  }
  
  public String getLanguage() {
    return this.language;
  }
  
  public String getSurname() {
    return this.surname;
  }

  /**
   * A null current date always takes the new value and marks the patient dirty, even when the new
   * value is also null.
   */
  public void setDateOfBirth(Date dateOfBirth) {
    if ( this.dateOfBirth == null ||
        !( this.dateOfBirth.equals(dateOfBirth))) {
      this.dateOfBirth = Utils.cloneDate(dateOfBirth);
      this.dirty = true;
    }
  }

  /**
   * Marks dirty only when the text actually changes, so setting the same value again leaves a
   * loaded patient clean for write.
   */
  public void setFullNames(String fullNames) {
    if (! this.fullNames.equals(fullNames)) {
      this.fullNames = fullNames;
      this.dirty = true;
    }
  }

  public void setGender(char gender) {
    if (this.gender != gender) {
      this.gender = gender;
      this.dirty = true;
    }
  }

  public void setIdNumber(String idNumber) {
    if (! this.idNumber.equals(idNumber)) {
      this.idNumber = idNumber;
      this.dirty = true;
    }
  }

  public void setInitials(String initials) {
    if (! this.initials.equals(initials)) {
      this.initials = initials;
      this.dirty = true;
    }
  }
  
  public void setLanguage(String language) {
    if (! this.language.equals(language)) {
      this.language = language;
      this.dirty = true;
    }
  }

  public void setSurname(String surname) {
    if (!this.surname.equals(surname)) {
      this.surname = surname;
      this.dirty = true;
    }
  }

  public String getTitle() {
    return this.title;
  }

  public void setTitle(String title) {
    if (!this.title.equals(title)) {
      this.title = title;
      this.dirty = true;
    }
  }

  /**
   * Looked up only for stored patients. When no row is found the field stays null, so the next
   * call queries again.
   */
  public za.co.galdafen.account.Account getAccount() {
    if (this.account == null && this.number >= 0) {
      String sql =
        Strings.formatString("Patient.GetAccount",
                             SQLUtils.valueToParam(this.number));
      try {
        Object[][] dd =
          CacheManager.executeQuery(sql);
        if (dd.length > 0) {
          this.account =
            za.co.galdafen.account.Account.createFromFieldArray(dd[0]);
        }
      } catch (CacheException e) {
        Logger.getLogger(Patient.class.getName()).severe(e.getLocalizedMessage());
        LogUtils.logException(e);
        return null;
      }
    }
    return this.account;
  }

  public void setAccount(za.co.galdafen.account.Account account) {
    this.account = account;
  }

  /**
   * Loaded at most once per instance for a stored patient; the flag is set even when the lookup
   * returns null.
   */
  public ContactDetails getContactDetails() {
    if (! contactDetailsLoaded && this.number >= 0) {
      this.contactDetails = ContactDetails.getContactDetails(this);
      this.contactDetailsLoaded = true;
    }
    return this.contactDetails;
  }
  
  /**
   * Same once-only loading as getContactDetails, with its own flag.
   */
  public ExtendedContactDetails getExtendedContactDetails() {
    if (!this.extendedDetailsLoaded && this.number >= 0) {
      this.extendedContactDetails = ExtendedContactDetails.getContactDetails(this);
      this.extendedDetailsLoaded = true;
    }
    return this.extendedContactDetails;
  }
  
  public void setContactDetails(ContactDetails contactDetails) {
    this.contactDetails = contactDetails;
  }

  public long getNumber() {
    return this.number;
  }

  /**
   * Unlike getAccount there is no number check, so a new patient also runs the query, using its
   * negative number.
   */
  public MedicalAidMembership getMedicalAidMembership() {
    if (this.medicalAidMembership == null) {
      String sql =
        Strings.formatString("Patient.GetMembership",
                             SQLUtils.valueToParam(this.number));
      try {
        Object[][] dd =
          CacheManager.executeQuery(sql);
        if (dd.length > 0) {
          this.medicalAidMembership =
            MedicalAidMembership.createFromArray(dd[0]);
        }
      } catch (CacheException e) {
        Logger.getLogger(Patient.class.getName()).severe(e.getLocalizedMessage());
        LogUtils.logException(e);
        return null;
      }
    }
    return this.medicalAidMembership;
  }

  public void setMedicalAidMembership(MedicalAidMembership
                                     medicalAidMembership) {
    this.medicalAidMembership = medicalAidMembership;
  }

  public boolean isNew() {
    return this.number < 0;
  }

  /**
   * Unsaved patients equal only themselves; stored patients are equal when their numbers match.
   */
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }

    if (other instanceof Patient == false) {
      return false;
    }

    return this.number >= 0 && this.number == ((Patient)
                                              other).getNumber();
  }

  /**
   * Truncates the number to its low 32 bits; equal numbers always give equal hashes.
   * Long.MIN_VALUE, the unsaved default, gives 0.
   */
  public int hashCode() {
    return (int) number;
  }

  /**
   * Uses the default connection from CacheManager.
   */
  public boolean write(boolean validate)
    throws ValidationException, IOException {
    return this.write(CacheManager.getConnection(),validate);
  }

  public boolean write(Connection connection, boolean validate)
    throws ValidationException, IOException {
    // A negative number always means insert; otherwise the Patient table is checked for a matching
    // PATIENTID to choose update or insert.
    boolean exist =
      (number<0) ? false :
      CacheManager.exists("Patient","PATIENTID",SQLUtils.valueToParam(this.number));
    if ((! exist) || this.dirty) {
      // Checks surname, date of birth, full names and initials in that order and throws on the
      // first failure, before anything is written.
      if (validate) {
        if (this.surname == null || this.surname.length() == 0) {
          throw new ValidationException("Surname cannot be blank");

        } else if (this.dateOfBirth == null) {
          throw new ValidationException("Invalid Date of Birth");

        } else if (this.fullNames == null || this.fullNames.length() == 0) {
          throw new ValidationException("Full Names cannot be blank");

        } else if (this.initials == null || this.initials.length() == 0) {
          throw new ValidationException("Initials cannot be blank");
        }
      }

      // Insert and update take the same parameters in the same order; gender is converted with the
      // database engine passed in.
      Object oid =
        CacheManager.executeCommand(connection,
                      Strings.formatString( ((exist) ? "Patient.Update" :
                                          "Patient.Insert"),
                                          SQLUtils.valueToParam(this.number),
                                          SQLUtils.valueToParam(this.dateOfBirth),
                                          SQLUtils.valueToParam(this.idNumber),
                                          SQLUtils.valueToParam(this.surname),
                                          SQLUtils.valueToParam(this.fullNames),
                                          SQLUtils.valueToParam(this.initials),
                                          SQLUtils.valueToParam(this.title),
                                          SQLUtils.valueToParam(CacheManager.getDatabaseEngine(),this.gender),
                                          SQLUtils.valueToParam(this.language)) );
      // After an insert the returned key becomes the patient number, so the referring doctor link
      // and later writes use it.
      if ((! exist) && oid != null) {
        this.number = SQLUtils.fieldToLong(oid);
      }
      // Adds the surname to the Surnames list only if it is not already there.
      if (!CacheManager.exists(connection,"Surnames","F0",SQLUtils.valueToParam(surname))) {
        CacheManager.addToCache("Surnames", SQLUtils.valueToParam(surname));
      }
      // Must run after the number has been assigned, because the link row is keyed by patient
      // number.
      writeReferringDoctor(connection);
      this.dirty = false;
    }
    // Runs even when nothing was written, so the next getPatient call reloads from the database
    // instead of returning a cached instance.
    synchronized (cache) {
      cache.remove(getNumber());
    }
    return true;
  }

  /**
   * Always validates before writing.
   */
  public boolean write(Connection connection)
    throws ValidationException, IOException {
    return write(connection,true);
  }

  /**
   * Title, initials and surname separated by spaces, for example "Dr J Smith"; an empty title
   * leaves a leading space.
   */
  public String getShortDisplayName() {
    return new StringBuffer().append(title).append(' ').
      append(initials).append(' ').append(surname).toString();
  }

  /**
   * When both initials and full names are ".", only the surname is shown; otherwise surname
   * "Smith", initials "J" and title "Dr" give "Smith, J Dr".
   */
  public String getReversedDisplayName() {
    if ((this.initials != null && this.initials.equals(".")) &&
        (this.fullNames != null && this.fullNames.equals("."))) {
      return this.surname;
    } else {
      return new StringBuffer().append(this.surname).append(", ").append(this.initials).append(' ').append(this.title).toString();
    }
  }

  public boolean isPrivate() {
    // Private when there is no membership, the membership has no scheme, or the scheme reports
    // itself private. The getter runs first so the field is loaded before it is read directly.
    return (getMedicalAidMembership() == null || medicalAidMembership.getScheme() == null || medicalAidMembership.getScheme().isPrivate());
  }

  /**
   * Selecting contact details, medical aid or account triggers their lazy loading. The memento
   * holds references to the same objects and Date, not separate copies.
   */
  public Memento getMemento(int flags) {
    Memento mem = new Memento();
    if ( (flags & MEMENTO_FLAG_PERSONAL) != 0) {
      mem.surname=this.surname;
      mem.fullNames=this.fullNames;
      mem.initials=this.initials;
      mem.title=this.title;
      mem.gender=this.gender;
      mem.dateOfBirth=this.dateOfBirth;
      mem.idNumber=this.idNumber;
      mem.language=this.language;
    }
    if ( (flags & MEMENTO_FLAG_CONTACTDETAILS) != 0)
      mem.contactDetails=getContactDetails();
    if ( (flags & MEMENTO_FLAG_MEDAIDDETAILS) != 0)
      mem.medicalAidMembership=getMedicalAidMembership();
    if ( (flags & MEMENTO_FLAG_ACCOUNT) != 0)
      mem.account=getAccount();
    mem.flags = flags;
    return mem;
  }

  /**
   * Its fields are private and read only by Patient's getMemento and restoreFromMemento; flags
   * records which groups were filled.
   */
  public static class Memento {

    private int flags;

    private String surname;
    private String fullNames;
    private String initials;
    private String title;
    private char gender;
    private Date dateOfBirth;
    private String idNumber;
    private String language;

    private MedicalAidMembership medicalAidMembership;
    private ContactDetails contactDetails;
    private Account account;
  }

  /**
   * Assigns fields directly, bypassing the setters, so the dirty flag is left as it was; groups
   * whose flag is missing are left untouched.
   */
  public void restoreFromMemento(Memento mem) {
    int flags = mem.flags;
    if ( (flags & MEMENTO_FLAG_PERSONAL) != 0) {
      this.surname = mem.surname;
      this.fullNames = mem.fullNames;
      this.initials = mem.initials;
      this.title = mem.title;
      this.gender = mem.gender;
      this.dateOfBirth = mem.dateOfBirth;
      this.idNumber = mem.idNumber;
      this.language = mem.language;
    }
    if ( (flags & MEMENTO_FLAG_CONTACTDETAILS) != 0)
      this.contactDetails = mem.contactDetails;
    if ( (flags & MEMENTO_FLAG_MEDAIDDETAILS) != 0)
      this.medicalAidMembership = mem.medicalAidMembership;
    if ( (flags & MEMENTO_FLAG_ACCOUNT) != 0)
      this.account = mem.account;
  }

  /**
   * Uses array[0] directly as the map key; the map is keyed by Long, so it must be a Long both to
   * find an entry and for the cast in put. The lock is held for the whole lookup and creation, so
   * concurrent callers get one instance per number.
   */
  public static Patient createFromArray(Object[] array) {
    Patient patient;
    synchronized (cache) {
      WeakReference<Patient> ref = cache.get(array[0]);
      patient = ref == null ? null : ref.get();
      if (patient == null) {
        patient = new Patient();
        patient.readFromFieldArray(array);
        cache.put((Long)array[0], new WeakReference<Patient>(patient));
      }
    }
    return patient;
  }

  /**
   * Drops all entries, so later finders create new instances even for patients still referenced
   * elsewhere.
   */
  public static final void clearCache() {
    synchronized (cache) {
      cache.clear();
    }
  }

  /**
   * Title, full names and surname trimmed at both ends, so an empty title gives "Anna Smith"; the
   * same "." rule as getReversedDisplayName applies.
   */
  public final String getDisplayName() {
    if ((this.initials != null && this.initials.equals(".")) &&
        (this.fullNames != null && this.fullNames.equals("."))) {
      return this.surname;
    } else {
      return (new StringBuffer()).append(title).append(' ').append(fullNames).append(' ').append(surname).toString().trim();
    }
  }
  
  final public String getName() {
    return getDisplayName();
  }

  /**
   * True when the bill count statement finds no rows for this patient number.
   */
  public boolean isUnused() throws CacheException {
    return !CacheManager.exists(
        Strings.formatString(
            "Patient.GetFullBillCount", SQLUtils.valueToParam(getNumber())));
  }
  
  /**
   * Refuses when the patient has bills. Otherwise it detaches the patient from its membership and
   * account and saves them on the same connection before deleting the patient, contact details and
   * dependant rows; the shared map entry is not removed.
   */
  public void delete(Connection connection) throws ValidationException, IOException {
    if (!isUnused())
      throw new ValidationException(getDisplayName()+" has one or more Bills. This patient cannot be deleted.");
    if (getMedicalAidMembership() != null) {
      if (medicalAidMembership.isMainMember(this))
        medicalAidMembership.setMainMember(null);
      medicalAidMembership.removeDependant(this);
      
      medicalAidMembership.write(connection);
    }
    if (getAccount() != null) {
        account.removeMember(this);
        account.write(connection);
    }
    CacheManager.executeCommand(connection, Strings.formatString("Patient.Delete",SQLUtils.valueToParam(getNumber())));
    CacheManager.executeCommand(connection, Strings.formatString("Patient.DeleteContactDetails",SQLUtils.valueToParam(getNumber())));
    CacheManager.executeCommand(connection, Strings.formatString("MedicalAidMembership.DeleteDependant",
        SQLUtils.valueToParam(getNumber())));
  }
  
  /**
   * Like getReversedDisplayName but with full names instead of initials.
   */
  public String getFullReversedDisplayName() {
    if ((this.initials != null && this.initials.equals(".")) &&
        (this.fullNames != null && this.fullNames.equals("."))) {
      return this.surname;
    } else {
      return new StringBuffer().append(this.surname).append(", ").append(this.fullNames).append(' ').append(this.title).toString();
    }
  }
  
  /**
   * Uses the default connection from CacheManager.
   */
  public void setReferringDoctor(ReferringDoctor referringDoctor) {
    setReferringDoctor(referringDoctor,CacheManager.getConnection());
  }

  /**
   * Writes the link immediately only for stored patients; for a new patient, write stores it once
   * the insert has assigned a number.
   */
  public void setReferringDoctor(ReferringDoctor referringDoctor,Connection connection) {
    this.referringDoctor = referringDoctor;
    if (getNumber() >= 0) {
      writeReferringDoctor(connection);
    }
  }

  /**
   * A null doctor is stored as id Long.MIN_VALUE. Database failures are logged, not thrown, so
   * write still completes and returns true.
   */
  private void writeReferringDoctor(Connection connection) {
    Object[] params = { SQLUtils.valueToParam(number), 
          SQLUtils.valueToParam(((referringDoctor == null) ? Long.MIN_VALUE : referringDoctor.getId())) };
    try {
      boolean exists = CacheManager.exists(connection, "REFERRINGDOCTORLINK", "PATIENTID", SQLUtils.valueToParam(number));
      CacheManager.executeCommand(connection, Strings.formatString( ((exists) ? "ReferringDoctorLink.Update" :
        "ReferringDoctorLink.Insert"), params) );
    } catch (CacheException ce) {
      Logger.getLogger(getClass().getName()).severe(ce.getMessage());
      LogUtils.logException(ce);
    }
    
  }
  
  /**
   * A found doctor is returned without being stored in the field or setting the loaded flag, so
   * each such call queries again. After a miss or an error the flag is set, and later calls return
   * null without querying.
   */
  public ReferringDoctor getReferringDoctor() {
    if (referringDoctor == null && ! referringDrLoaded) {
      if (getNumber() >= 0) {
        try {
          Object obj = CacheManager.executeScalar(Strings.formatString("ReferringDoctorLink.GetReferringDoctor",SQLUtils.valueToParam(getNumber())));
          if (obj != null) {
            return ReferringDoctor.getReferringDoctor(SQLUtils.fieldToLong(obj));
          }
        } catch (CacheException ce) {
          Logger.getLogger(getClass().getName()).severe(ce.getMessage());
          LogUtils.logException(ce);          
        } 
      }
      referringDrLoaded = true;
    } 
    return referringDoctor;
  }

  /**
   * Requires both the practice's registration check and complete personal details.
   */
  public boolean isRegistered() {
    return (Practice.getInstance().isRegistered(this) && validPersonalDetails());
  }
  
  /**
   * A null full names or initials passes while an empty one fails; surname and date of birth must
   * be present and gender specified.
   */
  private boolean validPersonalDetails() {
    return (surname != null && surname.length() > 0 &&
            dateOfBirth != null &&
            (fullNames == null || fullNames.length() > 0) &&
            (initials == null || initials.length() > 0) &&
            gender != GENDER_UNSPECIFIED);
  }
  
  /**
   * Collects the text of the node at the other end of each edge from this patient's reactor node;
   * edges whose node raises CacheOutOfSync are skipped.
   */
  public HashSet<String> getReactorReferrence() throws Exception {

    HashSet<String> result = new HashSet<String>();

    IReactorSession reactor = ReactorSession.root();
    ISession session = reactor.session();
    
    IKey ownKey = reactor.getReactorNode(META_PATIENT,this.getNumber()).getKey();
    IKey[] otherKeys = session.cache().getEdges(ownKey);
    for (int i = 0; i < otherKeys.length; i++) {
      INode node = session.getNode(otherKeys[i]);
      try {
      result.add(node.oppositeInterface(ownKey).getText());
      } catch (CacheOutOfSync cook) {}
    }
    return result;
  }
  
  /**
   * Checks only account fields. Email, tel, cell and fax are validated only when non-empty, and
   * each failure adds an error under its own key, so the result holds all errors found rather than
   * only the first.
   */
  public ValidationResult validate()
  {
      EntityValidationSupport support = new EntityValidationSupport(this, "patient");

      Account acc = getAccount();
      if(acc != null)
      {
          if(ValidationUtils.isBlank(acc.getName()))
                  support.addError("accountName", "<b>Account Name</b> must be entered");

          if(acc.getEmailAddress() != null && acc.getEmailAddress().length() > 0)
          {
              if(!EmailValidator.getInstance().isValid(acc.getEmailAddress()))
                  support.addError("accountEmail", "Please enter a valid <b>Email Address</b>");
          }

          if(acc.getTelNumber() != null && acc.getTelNumber().length() > 0)
          {
              try
              {
                  TelNumber.validate(acc.getTelNumber());
              }
              catch(ValidationException v)
              {
                  support.addError("accountTel", "Please enter a valid <b>Tel No</b>");
              }
          }

          if(acc.getCellNumber() != null && acc.getCellNumber().length() > 0)
          {
              try
              {
                  TelNumber.validate(acc.getCellNumber());
              }
              catch(ValidationException v)
              {
                  support.addError("accountCell", "Please enter a valid <b>Cell No</b>");
              }
          }

          if(acc.getFaxNumber() != null && acc.getFaxNumber().length() > 0)
          {
              try
              {
                  TelNumber.validate(acc.getFaxNumber());
              }
              catch(ValidationException v)
              {
                  support.addError("accountFax", "Please enter a valid <b>Fax No</b>");
              }
          }
      }

      return support.getResult();
  }

  /**
   * Created on first request and then reused for the life of this patient.
   */
  private MedicalAidDetails medicalAidDetails;

  @Deprecated 
  public MedicalAidDetails getMedicalAidDetails()
  {
    if(medicalAidDetails == null)
    {
      medicalAidDetails = new MedicalAidDetails(this);
    }

    return medicalAidDetails;
  }

  /**
   * Delegates to the patient's membership each time, so it reflects later changes to it and yields
   * null when the patient has no membership.
   */
  public static final class MedicalAidDetails
  {
    private Patient patient;

    private MedicalAidDetails(Patient patient)
    {
      this.patient = patient;
    }

    public MedicalAidMembership getMembershipDetails()
    {
      return patient.getMedicalAidMembership();
    }

    public String getDependantNo()
    {
      return(getMembershipDetails() == null ? null : getMembershipDetails().getDependantNumber(patient));
    }

    /**
     * Returns a Boolean so that having no membership can be reported as null rather than false.
     */
    public Boolean isMainMember()
    {
      return (getMembershipDetails() == null ? null : getMembershipDetails().isMainMember(patient));
    }

  }
  
  /**
   * Null when no date of birth is set; otherwise whole years as computed by Utils.ageInYears.
   */
  public Integer getAge() {
    return (dateOfBirth == null) ? null : Utils.ageInYears(dateOfBirth);
  }

  /**
   * Returns the ID number as the patient's reference.
   */
  public String getRef() {
    return idNumber;
  }
}
