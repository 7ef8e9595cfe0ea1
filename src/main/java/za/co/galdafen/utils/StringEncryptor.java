package za.co.galdafen.utils;

/**
 * Stand-in for the decoding of the encrypted strings (e.g. password defaults) the code holds: it
 * decodes nothing and hands its argument back, so the settings on this machine hold values that
 * need no decoding.
 */
public final class StringEncryptor
{
    private StringEncryptor()
    {
    }

    /**
     * @return the value unchanged.
     */
    public static String decrypt(String value)
    {
        // The value is returned as given, so null gives null and text is never altered.
        return value;
    }
}
