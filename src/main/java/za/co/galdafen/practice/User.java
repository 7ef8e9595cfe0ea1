/*
 * Represents a login account tied to a practice and keeps the signed-in user in a static field.
 * logon queries the store by user code and password hash, fills the current user from the first
 * row, and switches the global Practice instance to that user's practice unless it is inactive. A
 * user code of DEVELOPER whose hash matches a generated admin code logs in as an administrator
 * with no practice. Setters mark the object dirty and write saves only dirty objects, inserting
 * when the id is negative. Lookups log store failures and return null instead of throwing.
 */
package za.co.galdafen.practice;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.util.Arrays;
import java.util.logging.Logger;

import org.java.plugin.PluginManager;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Encryptor;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * Represents a single user on the system.
 */
public class User {

    public static final long SYSTEM_USER = -1;
    private boolean checkedStock = false;
    private boolean stockInstalled = false;
    /**
     * Set by logon and setCurentUser; null means nobody is logged on, as isLoggedOn reports.
     */
    private static User currentUser;

    public static synchronized User getCurrentUser() {
        return currentUser;
    }
    /**
     * Long.MIN_VALUE means not yet stored; write inserts whenever the id is negative.
     */
    private long id = Long.MIN_VALUE;
    private Practice practice;
    /**
     * Practice key from the row; Long.MIN_VALUE when the column is null, and write then falls back
     * to the current practice.
     */
    private long practiceID = Long.MIN_VALUE;
    private String userName;
    private String fullName;
    private boolean administrator = false;
    private boolean active = false;
    private byte[] pwdBytes;
    protected boolean loaded = false;
    /**
     * Set by the setters and cleared after a write; write sends nothing while it is false.
     */
    protected boolean dirty = false;

    public void setPractice(Practice p) {
        this.practice = p;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        // Compares ignoring case, so a change in letter case alone leaves dirty as it was while
        // the new spelling is still stored; a null argument throws NullPointerException.
        if (!fullName.equalsIgnoreCase(this.fullName)) {
            this.dirty = true;
        }
        this.fullName = fullName;
    }

    public String getUserName() {
        return userName;
    }

    public long getUserId() {
        return id;
    }

    public void setUserName(String userName) {
        if (!userName.equalsIgnoreCase(this.userName)) {
            this.dirty = true;
        }
        this.userName = userName;
    }

    public boolean isAdministrator() {
        return administrator;
    }

    public void setAdministrator(boolean administrator) {
        // Marks dirty even when the value does not change.
        dirty = true;
        this.administrator = administrator;
    }

    public boolean isStockControl() {
        if (!checkedStock) {
            stockInstalled = isStockPluginLoaded();
        }
        // A practice with stock disabled overrides the plugin check and yields false.
        return Practice.getInstance().isStockDisabled() ? false : stockInstalled;
    }

    public void write() throws IOException {
        if (practice == null) {
            // Resolves the practice before the dirty check: the stored practice id when it is not
            // negative, otherwise the current instance.
            practice = practiceID >= 0 ? Practice.getPractice(practiceID) : Practice.getInstance();
        }
        if (dirty) {
            final boolean insert = id < 0;
            // A new user without a password gets the MD5 hash of an empty string; a missing MD5
            // algorithm is rethrown as IOException with the original stack trace.
            if (insert && pwdBytes == null) {
                try {
                    pwdBytes = Encryptor.hashString("", "MD5");
                } catch (NoSuchAlgorithmException e) {
                    IOException ee = new IOException(e.getMessage());
                    ee.setStackTrace(e.getStackTrace());
                    throw ee;
                }
            }
            // The same seven parameters, in this order, serve both User.Insert and
            // User.UpdateFull.
            final Object[] p1 = {
                SQLUtils.valueToParam(id), SQLUtils.valueToParam(userName), SQLUtils.valueToParam(fullName),
                CacheManager.byteArrayToParam(pwdBytes), SQLUtils.valueToParam(practice.getId()), SQLUtils.valueToParam(administrator), SQLUtils.valueToParam(active)
            };
            if (insert) {
                Object o = CacheManager.executeCommand(Strings.formatString("User.Insert", p1));
                if (o != null) {
                    id = SQLUtils.fieldToLong(o);
                }
            } else {
                CacheManager.executeCommand(Strings.formatString("User.UpdateFull", p1));
            }
            // Reached only after the command returns, so if it throws, dirty stays set.
            dirty = false;
        }
    }

    /**
     * Reads six columns in order: id, user name, full name, administrator, active, practice id;
     * the id is parsed from its text form and no password is read.
     */
    private void readFromFieldArray(Object fields[]) {
        int i = 0;
        id = Long.parseLong(SQLUtils.fieldToString(fields[i++]));
        userName = SQLUtils.fieldToString(fields[i++]);
        fullName = SQLUtils.fieldToString(fields[i++]);
        administrator = SQLUtils.fieldToBoolean(fields[i++]);
        active = SQLUtils.fieldToBoolean(fields[i++]);
        practiceID = fields[i] == null ? Long.MIN_VALUE : SQLUtils.fieldToLong(fields[i]);
        i++;
    }

    /**
     * Sends the current practice id along with the user id; returns null when no row matches or
     * the query fails, and attaches the current practice while practiceID keeps the row's value.
     */
    public static User getUser(long id) {
        User result = null;
        Object params[] = {
            SQLUtils.valueToParam(id), SQLUtils.valueToParam(Practice.getInstance().getId())
        };
        try {
            Object fields[][] = CacheManager.executeQuery(Strings.formatString("User.GetUser", params));
            if (fields.length > 0) {
                result = new User();
                result.readFromFieldArray(fields[0]);
                result.practice = Practice.getInstance();
            }
        } catch (CacheException e) {
            Logger.getLogger(User.class.getName()).severe(e.getMessage());
            LogUtils.logException(e);
        }
        return result;
    }

    /**
     * Returns null, not an empty array, when the query fails; every user gets the given practice.
     */
    public static User[] getUsersForPractice(Practice p) {
        User[] result = null;
        try {
            Object fields[][] = CacheManager.executeQuery(Strings.formatString("User.GetUsers", SQLUtils.valueToParam(p.getId())));
            result = new User[fields.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = new User();
                result[i].readFromFieldArray(fields[i]);
                result[i].practice = p;
            }
        } catch (CacheException e) {
            Logger.getLogger(User.class.getName()).severe(e.getMessage());
            LogUtils.logException(e);
        }
        return result;
    }

    public static User[] getUsers() {
        return getUsersForPractice(Practice.getInstance());
    }

    /**
     * Matches user code and hash on the given connection; on success the supplied hash becomes the
     * user's password bytes.
     */
    public static final boolean logon(Connection con, String userCode, byte[] hash) {
        boolean result = false;
        try {
            Object[][] x = CacheManager.executeQuery(con, Strings.formatString("User.Logon", SQLUtils.valueToParam(userCode), CacheManager.byteArrayToParam(hash)));
            if (x.length > 0) {
                currentUser = new User();
                currentUser.readFromFieldArray(x[0]);
                final byte[] pwdBytes = hash;
                currentUser.pwdBytes = pwdBytes;
                final Practice p = Practice.getPractice(currentUser.practiceID);
                // An inactive practice shows an error and returns false before the global practice
                // is changed.
                if (!p.isActive()) {
                    Application.showError("Cannot Login to Inactive Practice");
                    return false;
                }
                Practice.setInstance(p);
                result = true;
            } else if (userCode.equals("DEVELOPER")) {
                byte[] developerCode = Utils.toByteArray(Utils.generateAdminCode().toCharArray());
                final byte[] aHash = Encryptor.hashBytes(developerCode, "MD5");
                if (Arrays.equals(aHash, hash)) {
                    currentUser = new User();
                    currentUser.id = 1;
                    currentUser.fullName = "";
                    currentUser.administrator = true;
                    currentUser.active = true;
                    currentUser.pwdBytes = hash;
                    // The developer session has no practice instance.
                    Practice.setInstance(null);
                    result = true;
                } else {
                    Logger.getLogger(User.class.getName()).warning("Authentication failed");
                }
            } else {
                Logger.getLogger(User.class.getName()).warning("Local Authentication failed");
            }
        } catch (CacheException e) {
            Logger.getLogger(User.class.getName()).severe(e.getLocalizedMessage());
            LogUtils.logException(e);
        } catch (NoSuchAlgorithmException e) {
            Logger.getLogger(User.class.getName()).severe(e.getLocalizedMessage());
            LogUtils.logException(e);
        }
        return result;
    }

    /**
     * Uses the store's default connection; a failure to obtain it is logged and gives false.
     */
    public static final boolean logon(String userCode, byte[] hash) {
        try {
            return logon(CacheManager.getConnection(), userCode, hash);
        } catch (CacheException ex) {
            LogUtils.logException(ex);
        }
        return false;
    }

    public static final boolean isLoggedOn() {
        return currentUser != null;
    }

    public void setPwdBytes(byte[] pwdBytes) {
        this.dirty = true;
        this.pwdBytes = pwdBytes;
    }

    public byte[] getPwdBytes() {
        return pwdBytes;
    }

    public void setActive(boolean active) {
        this.dirty = true;
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public long getId() {
        return id;
    }

    /**
     * Builds an unsaved administrator with the current practice and no user name; it does not
     * become the current user.
     */
    public static User getDevelopmentUser() {
        User result = new User();
        result.fullName = "";
        result.administrator = true;
        result.active = true;
        result.setPractice(Practice.getInstance());
        return result;
    }

    public static void setCurentUser(User u) {
        currentUser = u;
    }

    public Practice getPractice() {
        return practice;
    }

    public String getDisplayName() {
        // Falls back to the user name when the full name is blank.
        return ValidationUtils.isBlank(fullName) ? userName : fullName;
    }

    private static boolean isStockPluginLoaded() {
        final PluginManager pm = GaldaFen.getInstance().getPluginManager();
        // Without a plugin manager the stock plugin counts as absent.
        return pm != null ? pm.getRegistry().isPluginDescriptorAvailable("za.co.galdafen.plugin.stock") : false;
    }
}
