package za.co.galdafen.utils;

/**
 * Encodes text for use in HTML.
 */
public final class HTMLEncoder
{
    private HTMLEncoder()
    {
    }

    /**
     * @return the text with &amp;, &lt;, &gt; and quotes written as HTML entities; "" for
     *         <code>null</code>.
     */
    public static String encode(String text)
    {
        if (text == null)
        {
            return "";
        }
        // The extra 16 characters leave room for a few entities, since each replacement adds up to
        // five characters.
        StringBuilder result = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
            // Everything is done in one pass, so an entity written here is not encoded again in
            // the same call. Encoding twice turns &amp; into &amp;amp;.
            case '&':
                result.append("&amp;");
                break;
            case '<':
                result.append("&lt;");
                break;
            case '>':
                result.append("&gt;");
                break;
            case '"':
                result.append("&quot;");
                break;
            // Both quote kinds are encoded, so the result can go inside either kind of quoted
            // attribute.
            case '\'':
                result.append("&#39;");
                break;
            default:
                result.append(c);
            }
        }
        return result.toString();
    }
}
