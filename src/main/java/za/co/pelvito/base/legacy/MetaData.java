package za.co.pelvito.base.legacy;

import za.co.pelvito.IContext;
import za.co.pelvito.IValue;
import za.co.pelvito.Interface;
import za.co.pelvito.atoms.EnumAtom;
import za.co.pelvito.base.sql.SQLMetaData;
import za.co.pelvito.imeta.IMetaBase;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.MetaException;

/**
 * This class reads the legacy extension of the metadata to build the parts of queries over legacy data.
 *
 * Extension values may be specified at any level of the conceptual hierarchy; a missing value is
 * looked up on the super node.
 *
 * Each node in the meta model can have the following attributes
 * <UL>
 * <LI> {@link #ATTR_STORAGE}  - The storage.
 * <LI> {@link #ATTR_STORAGEKEY}  - The storage key.
 * <LI> {@link #ATTR_STARTKEY}  - The start key of a link.
 * <LI> {@link #ATTR_ENDKEY} - The end key of a link.
 * <LI> {@link #ATTR_LINKSTARTKEY} - A join key at the start of a typed link.
 * <LI> {@link #ATTR_LINKENDKEY} - A join key at the end of a typed link.
 * <LI> {@link #ATTR_STORAGEVALUE} - The value saved in the storage, to resolve an enumeration.
 * </UL>
 *
 * @see SQLMetaData
 * @see IMetaBase
 */

public final class MetaData extends SQLMetaData
{
    public final static String ATTR_STORAGE    = "storage";
    public final static String ATTR_STORAGEKEY  = "storagekey";
    public final static String ATTR_STARTKEY  = "startkey";
    public final static String ATTR_ENDKEY = "endkey";
    public final static String ATTR_LINKSTARTKEY = "linkstartkey";
    public final static String ATTR_LINKENDKEY = "linkendkey";
    public final static String ATTR_STORAGEVALUE = "storagevalue";


    String extension = null;

    public MetaData(LegacyBase base, IMetaBase meta, String extension)
    {
        super(base,meta);
        this.extension = extension;
    }

    /**
     * Returns the extension being used by this class.
     * The extension is passed to each call of {@link IMetaNode#getExtension(String)}.
     * @return the extension
     */
    public String getExtension()
    {
        return extension;
    }

    //===================================================================================================\\
    //====  DEFINE HOW TO BUILD THE PARTS OF QUERIES FOR QUERIES OVER LEGACY DATA


    public Interface legacyStartFace(IContext context) throws MetaException
    {
        // The start face of a legacy link is the context's ancestor, which is assumed to be an
        // Interface.
        return (Interface) context.getAncestor();
    }

    /**
     * An explicit startkey on the context wins; otherwise the start face's storagekey is used. The
     * "column=" value is split on commas, e.g. "column=a , b" gives [a, b].
     */
    public String[] legacyStartKey(IContext context) throws MetaException
    {
        String key = getJoinKey(context, ATTR_STARTKEY);
        if (key == null)
            key = getStorageKey(legacyStartFace(context));
        return column(key).split("(\\s*,\\s*)");
    }

    public String legacyStartStorage(IContext context) throws MetaException
    {
        return getStorage(legacyStartFace(context));
    }

    public Interface legacyEndFace(IContext context) throws MetaException
    {
        return context.getEnd();
    }

    /**
     * Returns null when the end face has no legacy storage, so callers must treat the end as not
     * joinable.
     */
    public String[] legacyEndKey(IContext context) throws MetaException
    {
        if (getStorage(legacyEndFace(context)) == null)
            return null;

        String key = getJoinKey(context, ATTR_ENDKEY);
        if (key == null)
            key = getStorageKey(legacyEndFace(context));
        return column(key).split("(\\s*,\\s*)");
    }

    /**
     * Only typed links have link keys; an untyped context yields null. A missing linkstartkey
     * falls back to the ordinary start key.
     */
    public String[] legacyLinkStartKey(final IContext context) throws MetaException
    {
        if (!context.isTyped())
            return null;

        String key = getJoinKey(context, ATTR_LINKSTARTKEY);
        if (key == null)
            return legacyStartKey(context);
        else
            return column(key).split("(\\s*,\\s*)");
    }

    public String legacyLinkStorage(IContext context) throws MetaException
    {
        if (!context.isTyped())
            return null;
        return getStorage(context.getInterface());
    }

    public String[] legacyLinkEndKey(IContext context) throws MetaException
    {
        if (!context.isTyped())
            return null;

        String key = getJoinKey(context, ATTR_LINKENDKEY);
        if (key == null)
            return legacyEndKey(context);
        return column(key).split("(\\s*,\\s*)");
    }

    public String legacyEndStorage(IContext context) throws MetaException
    {
        return getStorage(context.getEnd());
    }

    public String getStorage(IMetaNode node) throws MetaException
    {
        return getExtensionAttribute(node, ATTR_STORAGE);
    }

    public String getStorageKey(IMetaNode node) throws MetaException
    {
        return getExtensionAttribute(node, ATTR_STORAGEKEY);
    }

    public String getJoinKey(IMetaNode node, String key) throws MetaException
    {
        return getExtensionAttribute(node, key);
    }

    /**
     * Searches up the super chain until the attribute is found; it stops with null at the top or
     * when a node has no legacy extension.
     */
    private String getExtensionAttribute(IMetaNode node, String attr) throws MetaException
    {
        if (node == null)
            return null;

        IMetaNode ext = getExtension(node);
        if (ext == null)
            return null;
        else {
            String value = ext.getString(attr);
            if (value == null)
                return getExtensionAttribute(node.getSuper(), attr);
            return value;
        }
    }

    public IValue getLegacyValue(EnumAtom value, Object result) throws MetaException
    {
        // Matches the stored value's string form against each enumeration member's storagevalue;
        // an unmatched value, or a non-meta enumeration, throws MetaException.
        if (value.getEnumeration() instanceof IMetaNode) {
            IMetaNode ext = getExtension((IMetaNode) value.getEnumeration());
            String storage = result.toString();

            for(IMetaNode item : ext.members())
                if (storage.equals(item.getString(ATTR_STORAGEVALUE)))
                    return (IValue) getBase(item);
        }

        throw new MetaException("Enum: " + value + ", cannot resolve enumeration value: " + result, null);
    }

    public String getStorageValue(IMetaNode node) throws MetaException
    {
        return getExtensionAttribute(node, ATTR_STORAGEVALUE);
    }

    public boolean isExtended(IMetaNode node) throws MetaException
    {
        return getExtension(node) != null;
    }

    // Get the extension IMeta node related to node, searching up the super nodes.
    public IMetaNode getExtension(IMetaNode node) throws MetaException
    {
        // Walks up the super nodes; the node passed in must be non-null.
        IMetaNode n = null;
        do {
            if ((n = node.getExtension(getExtension())) != null)
                return n;
        } while(((node = node.getSuper()) != null));

        return null;
    }

    // Get the base IMeta node related to node..
    public IMetaNode getBase(IMetaNode node) throws MetaException
    {
        // Maps an extension node id back to its base id by removing ".legacy", e.g. "a.b.legacy"
        // becomes "a.b".
        return getMetaBase().getMetaNode(node.id().replace("." + getExtension(), ""));
    }


    /**
     * Only values prefixed "table=" count; anything else, including null, yields null.
     */
    public static String table(String table)
    {
        return ((table != null) && (table.startsWith("table="))) ? table.substring(6) : null;
    }

    public static String column(String column)
    {
        return ((column != null) && (column.startsWith("column="))) ? column.substring(7) : null;
    }
}
