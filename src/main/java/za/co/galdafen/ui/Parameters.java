/*
 * Process-wide static settings kept as a properties file, galdafen.cfg, in the application folder.
 * Each getter and setter loads the file on first use. A failed read leaves the properties empty
 * and marks them dirty. Setters mark the properties dirty, and save writes them all back and
 * clears the flag.
 */
package za.co.galdafen.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public final class Parameters {

    /**
     * True when the in-memory settings differ from the file or the file could not be read.
     */
    private static boolean dirty = false;
    private static final String fileName = "galdafen.cfg";
    private static Properties properties = null;

    private Parameters() {
    }

    /**
     * @return True if the configuration file exists.
     */
    public static boolean exists() {
        return (new File(Utils.getApplicationFolder(), Parameters.fileName))
                .exists();
    }

    public static boolean isDirty() {
        return Parameters.dirty;
    }

    /**
     * Replaces the in-memory properties outright, so calling it again discards any puts that were
     * not saved.
     */
    public static void load() {
        FileInputStream in = null;

        Parameters.properties = new Properties();

        try {
            in = new FileInputStream(new File(Utils.getApplicationFolder(),
                    fileName));
            properties.load(in);
            Parameters.dirty = false;
        } catch (IOException e) {
            // Any read error, including a missing file, leaves empty properties and flags them for
            // saving.
            Parameters.dirty = true;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogUtils.logException(e);
                }
            }
        }
    }

    /**
     * A missing key gives defaultValue. Text that is not an integer, such as "12a", throws
     * NumberFormatException from Integer.valueOf.
     */
    public static int getInt(final String key, final int defaultValue) {
        if (Parameters.properties == null)
            Parameters.load();
        Integer i = Parameters.getInt(key);
        return i == null ? defaultValue : i.intValue();
    }

    public static Integer getInt(final String key) {
        if (Parameters.properties == null)
            Parameters.load();

        String s = Parameters.properties.getProperty(key);
        if (s == null)
            return null;

        return Integer.valueOf(s);
    }

    public static Double getDouble(final String key) {
        if (Parameters.properties == null)
            Parameters.load();

        String s = Parameters.properties.getProperty(key);
        if (s == null)
            return null;

        return Double.valueOf(s);
    }

    public static double getDouble(final String key, final double defaultValue) {
        if (Parameters.properties == null)
            Parameters.load();

        String s = Parameters.properties.getProperty(key);

        // Parsed with Double.parseDouble, so "1e3" gives 1000.0.
        return s == null ? defaultValue : Double.parseDouble(s);
    }

    public static Boolean getBoolean(String key) {
        return getBoolean(key, null);
    }

    public static Boolean getBoolean(String key, Boolean defaultValue) {
        if (properties == null)
            load();

        String s = properties.getProperty(key);

        if (s == null)
            return defaultValue;

        // Boolean.valueOf gives true only for "true" in any case. "yes" gives false.
        return Boolean.valueOf(s);
    }

    public static String getString(String key) {
        if (properties == null)
            load();

        return properties.getProperty(key);
    }

    public static String getString(String key, String defaultValue) {
        String result = getString(key);
        // Unlike the other getters, an empty string also falls back to the default.
        return result == null || result.length() == 0 ? defaultValue : result;
    }

    /**
     * Write errors propagate and leave dirty set. A failure on close is only logged, and the flag
     * is still cleared.
     */
    public static void save() throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(Utils.getApplicationFolder(), fileName));
            properties.store(out, "GaldaFen Configuration");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    LogUtils.logException(ioe);
                }
                out = null;
            }
        }

        dirty = false;
    }

    public static void putString(String key, String val) {
        if (properties == null)
            load();

        dirty = true;

        // Properties rejects a null value by throwing NullPointerException, after dirty has
        // already been set.
        properties.setProperty(key, val);
    }

    static public void putInt(String key, Integer val) {

        if (properties == null)
            load();

        dirty = true;

        properties.setProperty(key, val.toString());
    }

    static public void putBoolean(String key, Boolean val) {
        if (properties == null)
            load();

        dirty = true;

        properties.setProperty(key, val.toString());
    }

    static public void putBoolean(String key, boolean val) {
        if (properties == null)
            load();

        dirty = true;

        properties.setProperty(key, Boolean.toString(val));
    }

    static public void putDouble(String key, double val) {
        // Boxes the value and delegates to the Double overload.
        putDouble(key, new Double(val));
    }

    static public void putDouble(String key, Double val) {
        if (properties == null) {
            load();
        }

        dirty = true;

        properties.setProperty(key, val.toString());
    }
}
