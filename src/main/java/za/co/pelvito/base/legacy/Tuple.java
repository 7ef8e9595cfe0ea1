/*
 * Holds a numeric class id and natural key values, with a string form "(cid,id1,id2)" that Parse
 * reads back. Equality and hashing both compare this string, which is built once and kept in uri.
 */
package za.co.pelvito.base.legacy;

import za.co.pelvito.IBase;

public class Tuple
{
    IBase  base;
    Long   cid;
    Object ids[];

    String uri;

    public static Tuple Parse(String key_str)
    {
        // The first and last characters are dropped and the rest is split on commas with optional
        // spaces, so "(7, 15, abc)" gives cid 7 and ids [15L, "abc"]; a non-numeric first part
        // throws NumberFormatException.
        String[] parts = key_str.substring(1, key_str.length() - 1).split("(\\s*,\\s*)");

        Object[] ids = new Object[parts.length-1];
        for(int idx=1; idx < parts.length; idx++)
            // numeric parts become Long, anything else stays a String
            if (!parts[idx].matches("-?[0-9]+"))
                ids[idx-1] = parts[idx];
            else
                ids[idx-1] = Long.valueOf(parts[idx]);

        return  new Tuple(Long.valueOf(parts[0]), ids);
    }

    public Tuple(Long cid, Object... ids)
    {
        this.cid = cid;
        this.ids = ids;
    }

    public int hashCode()
    {
        return toString().hashCode();
    }

    public boolean equals(Object object)
    {
        // Ids compare as text, so an id of Long 5 and one of String "5" make equal tuples.
        return object instanceof Tuple && toString().equals(object.toString());
    }

    final public Long cid()
    {
        return cid;
    }

    final public Object[] ids()
    {
        return ids;
    }

    public String toString()
    {
        if (uri == null) {
            uri = "("+cid;
            for(int idx=0; idx < ids().length; idx++)
                uri += ","+ids()[idx];
            uri += ")";
        }

        return uri;
    }
}
