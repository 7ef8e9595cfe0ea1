package za.co.galdafen.utils;

/**
 * Splits a line of delimited fields (e.g. comma separated values). A field may be quoted with
 * double quotes, so it can hold the delimiter; a doubled quote inside it stands for one quote. A
 * quote inside an unquoted field is kept. Empty fields give empty tokens.
 */
public class DelimitedStringTokenizer
{
    private final String text;

    private final char delimiter;

    private int position;

    private boolean finished;

    public DelimitedStringTokenizer(String text, char delimiter)
    {
        this.text = text == null ? "" : text;
        this.delimiter = delimiter;
        // With null text the first call already returns null. With "" it returns one empty token,
        // then null.
        this.finished = text == null;
    }

    /**
     * @return the next field, or <code>null</code> when there are no more.
     */
    public String getNextToken()
    {
        if (finished)
        {
            return null;
        }
        StringBuilder token = new StringBuilder();
        boolean quoted = false;
        while (position < text.length())
        {
            // A quote opens quoting only at the start of a field. After the closing quote,
            // characters are appended unquoted, so "ab"c gives abc.
            char c = text.charAt(position++);
            if (quoted)
            {
                if (c == '"')
                {
                    // A doubled quote inside quotes stands for one quote, e.g. "a""b" gives a"b.
                    // An unclosed quote takes the rest of the line, delimiters included.
                    if (position < text.length() && text.charAt(position) == '"')
                    {
                        token.append('"');
                        position++;
                    }
                    else
                    {
                        quoted = false;
                    }
                }
                else
                {
                    token.append(c);
                }
            }
            else if (c == delimiter)
            {
                return token.toString();
            }
            else if (c == '"' && token.length() == 0)
            {
                quoted = true;
            }
            else
            {
                token.append(c);
            }
        }
        // Running out of text still yields the last field. So "a,b," gives "a", "b", "" and then
        // null.
        finished = true;
        return token.toString();
    }
}
