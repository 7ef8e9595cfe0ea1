package za.co.galdafen.utils;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ciphers of the comms protocol and of encrypted settings files, and message digests.
 * <p>
 * The ciphers are AES in counter mode with the program's own key: a stream cipher, so encrypting
 * and decrypting are the same operation and every cipher handed out starts at the beginning of
 * the key stream. A stream encrypted with {@link #getEncryptionCipher()} is read back with
 * {@link #getDecryptionCipher()}, and a stream written with either is read back with either.
 */
public class Encryptor
{
    /**
     * In counter mode without padding the output is the same length as the input, and encrypting
     * and decrypting produce the same bytes.
     */
    private static final String TRANSFORMATION = "AES/CTR/NoPadding";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final Encryptor DEFAULT_INSTANCE = new Encryptor();

    private final SecretKeySpec key;

    private final IvParameterSpec iv;

    public Encryptor()
    {
        try
        {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // The key and counter come from SHA-256 digests of fixed text. Changing either text
            // makes existing settings files and the other side of the comms unreadable.
            byte[] keyBytes = sha.digest("za.co.galdafen comms and settings key 2009".getBytes(UTF8));
            byte[] ivBytes = sha.digest("za.co.galdafen comms and settings counter".getBytes(UTF8));
            // The first 16 digest bytes give an AES-128 key. The counter block is also 16 bytes,
            // the AES block size.
            this.key = new SecretKeySpec(Arrays.copyOf(keyBytes, 16), "AES");
            this.iv = new IvParameterSpec(Arrays.copyOf(ivBytes, 16));
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-256, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the shared instance.
     */
    public static Encryptor getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * @return a new cipher, ready to encrypt a stream from its start.
     */
    public Cipher getEncryptionCipher()
    {
        return createCipher(Cipher.ENCRYPT_MODE);
    }

    /**
     * @return a new cipher, ready to decrypt a stream from its start.
     */
    public Cipher getDecryptionCipher()
    {
        return createCipher(Cipher.DECRYPT_MODE);
    }

    private Cipher createCipher(int mode)
    {
        try
        {
            // Each call gets its own Cipher, since a Cipher holds its position in the key stream.
            // Callers must not share one between streams.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key, iv);
            return cipher;
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("Cannot create the cipher " + TRANSFORMATION, e);
        }
    }

    /**
     * @return the digest of the bytes with the given algorithm, e.g. "MD5".
     */
    public static byte[] hashBytes(byte[] bytes, String algorithm) throws NoSuchAlgorithmException
    {
        return MessageDigest.getInstance(algorithm).digest(bytes);
    }

    /**
     * @return the digest of the text (as UTF-8) with the given algorithm, e.g. "MD5".
     */
    public static byte[] hashString(String text, String algorithm) throws NoSuchAlgorithmException
    {
        // The text is encoded as UTF-8 whatever the platform default, so digests match across
        // machines.
        return hashBytes(text.getBytes(UTF8), algorithm);
    }
}
