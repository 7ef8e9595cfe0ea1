package za.co.galdafen.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * A settings file of key/value pairs (java.util.Properties format), optionally encrypted with the
 * {@link Encryptor}. A relative file name is found in the application folder
 * ({@link Utils#getApplicationFolder()}). Until it is loaded, or when loading failed, the settings
 * are empty and every getter gives its default.
 */
public class Settings
{
    /** The settings. */
    protected Properties properties = new Properties();

    /** The name of the settings file, or <code>null</code> for settings kept only in memory. */
    protected String fileName;

    /** Whether the file is encrypted. */
    protected boolean encrypted;

    /**
     * Set by changes to the held values and cleared by a load or save that completes.
     */
    private boolean dirty;

    /**
     * Settings kept only in memory.
     */
    public Settings()
    {
        this(null, false);
    }

    /**
     * Settings of a plain settings file.
     */
    public Settings(String fileName)
    {
        this(fileName, false);
    }

    public Settings(String fileName, boolean encrypted)
    {
        this.fileName = fileName;
        this.encrypted = encrypted;
    }

    /**
     * A copy of other settings, of the same file.
     */
    public Settings(Settings other)
    {
        this(other.fileName, other.encrypted);
        // The copy starts not dirty, although it may hold values never saved. It shares the file
        // name and encryption, so saving either one writes the same file.
        properties.putAll(other.properties);
    }

    /**
     * @return the settings file, found in the application folder when its name is relative.
     */
    public File getFile()
    {
        if (fileName == null)
        {
            return null;
        }
        File file = new File(fileName);
        // Resolved on each call, so a relative name follows the application folder property as it
        // stands at that moment.
        return file.isAbsolute() ? file : new File(Utils.getApplicationFolder(), fileName);
    }

    /**
     * @return whether the settings file exists.
     */
    public boolean exists() throws IOException
    {
        File file = getFile();
        // Settings kept only in memory count as not existing instead of throwing.
        return file != null && file.isFile();
    }

    /**
     * Reads the settings file, replacing the settings held.
     * 
     * @throws java.io.FileNotFoundException when the file does not exist.
     */
    public void load() throws IOException
    {
        File file = getFile();
        if (file == null)
        {
            throw new IOException("The settings have no file");
        }
        // Opened before the try so the finally block always has a stream to close. If getting the
        // cipher fails, the plain file stream is still closed.
        InputStream in = new FileInputStream(file);
        try
        {
            if (encrypted)
            {
                in = new CipherInputStream(in, Encryptor.getDefaultInstance().getDecryptionCipher());
            }
            Properties loaded = new Properties();
            loaded.load(in);
            // The settings are replaced only once the whole file has been read, so a failing read
            // keeps the previous values and the dirty flag.
            properties = loaded;
            dirty = false;
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Writes the settings file.
     */
    public void save() throws IOException
    {
        save(null);
    }

    /**
     * Writes the settings file with the given description at its top.
     */
    public void save(String description) throws IOException
    {
        File file = getFile();
        if (file == null)
        {
            throw new IOException("The settings have no file");
        }
        OutputStream out = new FileOutputStream(file);
        try
        {
            if (encrypted)
            {
                out = new CipherOutputStream(out, Encryptor.getDefaultInstance().getEncryptionCipher());
            }
            properties.store(out, description);
            dirty = false;
        }
        finally
        {
            // Closing finishes an encrypted file, because the cipher stream writes its final block
            // only on close.
            out.close();
        }
    }

    /**
     * @return whether the settings were changed since they were loaded or saved.
     */
    public boolean isDirty()
    {
        return dirty;
    }

    // ------------------------------------------------------------------ getters

    /**
     * @return the value, or <code>null</code> when there is none.
     */
    public String getString(String key)
    {
        return properties.getProperty(key);
    }

    public String getString(String key, String defaultValue)
    {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * @return the value, or <code>null</code> when there is none or it is not a number.
     */
    public Integer getInt(String key)
    {
        return getInt(key, (Integer) null);
    }

    public Integer getInt(String key, Integer defaultValue)
    {
        String value = getString(key);
        if (value != null)
        {
            try
            {
                // Surrounding spaces are allowed. Text such as "4.5", or a number beyond the int
                // range, gives the default.
                return Integer.valueOf(value.trim());
            }
            catch (NumberFormatException e)
            {
                // the default applies
            }
        }
        return defaultValue;
    }

    public int getInt(String key, int defaultValue)
    {
        return getInt(key, Integer.valueOf(defaultValue)).intValue();
    }

    public long getLong(String key, long defaultValue)
    {
        String value = getString(key);
        if (value != null)
        {
            try
            {
                return Long.parseLong(value.trim());
            }
            catch (NumberFormatException e)
            {
                // the default applies
            }
        }
        return defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue)
    {
        String value = getString(key);
        // Only "true", in any case, reads as true. Any other text, such as "yes", gives false
        // rather than the default.
        return value == null ? defaultValue : Boolean.valueOf(value.trim());
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        return getBoolean(key, Boolean.valueOf(defaultValue)).booleanValue();
    }

    // ------------------------------------------------------------------ setters

    /**
     * Sets a value; <code>null</code> removes the key.
     */
    public void putString(String key, String value)
    {
        if (value == null)
        {
            remove(key);
        }
        else
        {
            // Marks the settings dirty even when the new value equals the one held.
            properties.setProperty(key, value);
            dirty = true;
        }
    }

    public void putInt(String key, int value)
    {
        putString(key, Integer.toString(value));
    }

    public void putLong(String key, long value)
    {
        putString(key, Long.toString(value));
    }

    public void putBoolean(String key, boolean value)
    {
        putString(key, Boolean.toString(value));
    }

    /**
     * Copies all values of other settings into these.
     */
    public void putAll(Settings other)
    {
        properties.putAll(other.properties);
        dirty = true;
    }

    public void remove(String key)
    {
        // Only removing a key that was held marks the settings dirty.
        if (properties.remove(key) != null)
        {
            dirty = true;
        }
    }
}
