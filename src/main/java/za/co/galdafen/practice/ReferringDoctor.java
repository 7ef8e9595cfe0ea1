/*
 * Holds one referring doctor record (MP number, name, practice number) and moves it to and from
 * the cache store through command templates fetched from Strings. The static lookups run a query
 * and fill new instances through readFromArray, whose column order every query template must
 * match. write validates the name and MP number, and chooses insert or update by whether the id is
 * negative or missing from REFDOCTOR. It refuses a new record whose MP number is already stored,
 * and on insert takes the generated id from the command's return value.
 */
package za.co.galdafen.practice;

import com.jgoodies.validation.ValidationResult;

import java.io.IOException;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;

public class ReferringDoctor {

    private Practice practice;
    /**
     * Long.MIN_VALUE marks a doctor not yet stored; write and isNew treat any negative id as new.
     */
    private long id = Long.MIN_VALUE;
    private String mpNumber;
    private String name;
    private String practiceNo;

    public void write() throws ValidationException, IOException {
        // Falls back to the current practice instance when none was given through setPractice.
        final Practice p = practice == null ? Practice.getInstance() : practice;
        final long pid = p.getId();
        // Both checks use trim, so a value of only spaces is rejected like null; the name is
        // tested first, so when both are missing only the name message is thrown.
        if (name == null || name.trim().length() == 0) {
            throw new ValidationException("Refering Doctor Name is missing");
        } else if (mpNumber == null || mpNumber.trim().length() == 0) {
            throw new ValidationException("Refering Doctor MP Number is missing");
        }
//        Check if a ReferringDoctor with the same MPNo exists
        final Object[] p2 = {SQLUtils.valueToParam(pid), SQLUtils.valueToParam(id)};
        // A record counts as new when its id is negative or when its id has no row in REFDOCTOR,
        // so a doctor with id 42 whose row is gone is inserted rather than updated.
        final boolean insert = id < 0 || !CacheManager.exists("REFDOCTOR", "DOCTORID", SQLUtils.valueToParam(id));
        if (insert) {
            // The duplicate MP number test runs only on insert, so an update can change the MP
            // number without it.
            if (CacheManager.exists("REFDOCTOR", "MPNO", SQLUtils.valueToParam(mpNumber))) {
                throw new ValidationException("A Referring Doctor with this MP Number already exists on the system");
            }
        }
        // The same four parameters, in this order, feed both the Insert and Update templates.
        final Object[] p1 = {SQLUtils.valueToParam(id), SQLUtils.valueToParam(mpNumber), SQLUtils.valueToParam(name), SQLUtils.valueToParam(practiceNo)};
        String command;
        if (insert) {
            command = Strings.formatString("ReferringDoctor.Insert", p1);
        } else {
            command = Strings.formatString("ReferringDoctor.Update", p1);
        }
        final Object mid = CacheManager.executeCommand(command);
        // Only an unsaved record adopts the returned key; an update keeps its id whatever the
        // command returns.
        if (mid != null && id < 0) {
            this.id = SQLUtils.fieldToLong(mid);
        }
    }

    public String getMpNumber() {
        return mpNumber;
    }

    public String getName() {
        return name;
    }

    public void setMpNumber(String mpNumber) {
        this.mpNumber = mpNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns null when no row matches the id.
     */
    public static ReferringDoctor getReferringDoctor(long id) throws CacheException {
        String command = Strings.formatString("ReferringDoctor.Get", SQLUtils.valueToParam(id));
        return getReferringDoctor(command);
    }

    public static ReferringDoctor getReferringDoctorByMPNo(String mpNo) throws CacheException {
        final String command = Strings.formatString("ReferringDoctor.GetByMPNo", SQLUtils.valueToParam(mpNo));
        return getReferringDoctor(command);
    }

    /**
     * Builds one instance per returned row; an empty result gives an empty array, not null.
     */
    public static ReferringDoctor[] getAllReferringDoctors() throws CacheException {
        ReferringDoctor[] result = null;
        Object[][] fields = CacheManager.executeQuery(Strings.getString("ReferringDoctor.GetAll"));
        result = new ReferringDoctor[fields.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new ReferringDoctor();
            result[i].readFromArray(fields[i]);
        }
        return result;
    }

    /**
     * Shared by both single lookups: only the first row is read, and null comes back when the
     * query finds nothing.
     */
    private static ReferringDoctor getReferringDoctor(String command) throws CacheException {
        ReferringDoctor result = null;
        Object[][] rs = CacheManager.executeQuery(command);
        if (rs.length > 0) {
            result = new ReferringDoctor();
            result.readFromArray(rs[0]);
        }
        return result;
    }

    /**
     * Expects at least four columns in the order id, MP number, name, practice number; the
     * practice link is not read from the row.
     */
    public void readFromArray(Object[] fields) {
        id = SQLUtils.fieldToLong(fields[0]);
        this.mpNumber = SQLUtils.fieldToString(fields[1]);
        this.name = SQLUtils.fieldToString(fields[2]);
        this.practiceNo = SQLUtils.fieldToString(fields[3]);
    }

    public boolean isNew() {
        return id < 0;
    }

    public long getId() {
        return id;
    }

    public void setPractice(Practice practice) {
        this.practice = practice;
    }

    /**
     * Plain string concatenation, so a null name yields the text DR null.
     */
    public String getDisplayName() {
        return "DR " + name;
    }

    public String getPracticeNo() {
        return practiceNo;
    }

    public void setPracticeNo(String practiceNo) {
        this.practiceNo = practiceNo;
    }

    /**
     * Only the name is checked; with showErrors false no error is added, so the result carries no
     * message even for a blank name.
     */
    public ValidationResult validate(boolean showErrors) {
        final EntityValidationSupport support = new EntityValidationSupport(this, "refDoctor");
        if (ValidationUtils.isBlank(name)) {
            if (showErrors) {
                support.addError("refDrName", "<b>Referring Doctor</b> must be entered");
            }
        }
        return support.getResult();
    }

    @Deprecated
    public String getRegNumber() {
        return getMpNumber();
    }

    @Deprecated
    public String getPcnsNumber() {
        return getPracticeNo();
    }

    @Deprecated
    public String getFullNames() {
        return getDisplayName();
    }

    /**
     * Always returns null; no field backs this value.
     */
    @Deprecated
    public String getRef() {
        return null;
    }

    @Deprecated
    public String getSurname() {
        return null;
    }

}
