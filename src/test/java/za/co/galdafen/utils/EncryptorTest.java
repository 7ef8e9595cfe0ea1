/*
 * Checks that settings written through the Encryptor ciphers don't show their keys in the stored
 * bytes and read back whole. The second test saves through Settings and reloads it with a new
 * Settings object. It then reads the same file with a CipherInputStream over the decryption
 * cipher, so the Settings format and the direct cipher read must agree.
 */
package za.co.galdafen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.junit.Test;

/**
 * Encrypted settings files: the practice settings are written AND read through the decryption
 * cipher, the comms and {@link Settings} files through the pair.
 */
public class EncryptorTest
{
    @Test
    public void practiceSettingsRoundTripThroughTheDecryptionCipher() throws Exception
    {
        Properties written = new Properties();
        written.setProperty("MailSettings.Password", "secret");
        written.setProperty("SMSSettings.User", "user");

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        CipherOutputStream out = new CipherOutputStream(file, Encryptor.getDefaultInstance().getDecryptionCipher());
        written.store(out, "Practice Settings");
        // Closing the cipher stream finishes the cipher and writes its final block; without this,
        // the tail of the properties would be missing.
        out.close();
        // ISO-8859-1 decodes any byte sequence, so a key stored in plain text would show up here.
        assertFalse(new String(file.toByteArray(), "ISO-8859-1").contains("MailSettings"));

        Properties read = new Properties();
        CipherInputStream in = new CipherInputStream(new ByteArrayInputStream(file.toByteArray()), Encryptor
            .getDefaultInstance().getDecryptionCipher());
        read.load(in);
        in.close();
        // Properties equality compares every key and value.
        assertEquals(written, read);
    }

    @Test
    public void encryptedSettingsFileIsSavedAndLoaded() throws Exception
    {
        File dir = Files.createTempDirectory("settings").toFile();
        File file = new File(dir, "remote.cfg");
        Settings settings = new Settings(file.getPath(), true);
        try
        {
            // Loading a file that doesn't exist must throw FileNotFoundException; reaching the
            // next line fails the test.
            settings.load();
            throw new AssertionError("a missing file must not load");
        }
        catch (FileNotFoundException e)
        {
            assertFalse(settings.exists());
        }
        // With no stored value, the given default is returned.
        assertEquals(55055, settings.getInt("dataCenter.ProxyPort", 55055));

        settings.putString("dataCenter.Host", "127.0.0.1");
        settings.putInt("dataCenter.ProxyPort", 5000);
        settings.save();
        assertFalse(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("dataCenter"));

        Settings loaded = new Settings(file.getPath(), true);
        loaded.load();
        assertEquals("127.0.0.1", loaded.getString("dataCenter.Host"));
        assertEquals(Integer.valueOf(5000), loaded.getInt("dataCenter.ProxyPort"));

        // the same file read as the comms code reads it
        Properties read = new Properties();
        CipherInputStream in = new CipherInputStream(new FileInputStream(file), Encryptor.getDefaultInstance()
            .getDecryptionCipher());
        try
        {
            read.load(in);
        }
        finally
        {
            in.close();
        }
        // Properties hold text, so the port reads as "5000".
        assertEquals("5000", read.getProperty("dataCenter.ProxyPort"));
        delete(dir);
    }

    /**
     * Files.delete fails on a non-empty folder, so each file is deleted first and then the folder.
     */
    private static void delete(File dir) throws IOException
    {
        for (File f : dir.listFiles())
        {
            Files.delete(f.toPath());
        }
        Files.delete(dir.toPath());
    }
}
