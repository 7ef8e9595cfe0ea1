/*
 * Describes one field of an interface as a meta node. init reads the meta type's suffix to mark
 * the field as a list, map or set, then loads prototype, editable and volatile properties. Other
 * properties live in the node's property map under "dflt", "xstype" and "type". The value-type bit
 * flags are tested with masks. Parsing and validation treat values as Longs.
 */
package za.co.pelvito;

import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.meta.MetaNode;
import za.co.pelvito.util.Formatter;

/**
 * Field.
 */
public class Member extends MetaNode implements IMember {
    protected Object  prototype  = null;
    protected boolean editable   = false;
    /**
     * Fields are volatile unless configuration says otherwise.
     */
    protected boolean isVolatile = true;

    protected boolean validate   = false;
    /**
     * Starts as primitive only, so isPrimitive is true and isIKey and isValue are false until
     * setValueType changes the flags.
     */
    protected int valueType      = AB_PRIMITIVE;      // bit flags: 1 = key, 2 = primitive, 8 = value
    protected Class valueClass   = Long.class;

    public boolean isList = false, isMap  = false, isSet = false;

    // ===================================================================

    @Override
    public void init() throws MetaException {

        // The meta type is read before super.init() runs.
        String metaType = getMetaType();

        super.init();
        
        // Only one collection flag is set, checked in order list, map, set; a meta type ending in
        // "list" marks only isList.
        if (metaType.endsWith("list")) {
            isList = true;
        } else if (metaType.endsWith("map")) {
            isMap = true;
        } else if (metaType.endsWith("set")) {
            isSet = true;
        }
        
        prototype  = get("prototype", prototype);

        editable   = get("editable",   editable );
        isVolatile = get("volatile", isVolatile);
    }
    
    // ===================================================================

    @Override
    public Object getDefault(IKey datum) {
        // The datum is not consulted; every datum gets the same "dflt" property.
        return get("dflt");
    }

    @Override
    public final void setDefault(Object value) {
        put("dflt", value);
    }

    public final void setDefault(Interface face, Object value) {
        // Stores under the meta key followed by ".dflt", a separate property from the plain "dflt"
        // read by getDefault; the interface argument is not used.
        put(this.getMetaKey() + "." + "dflt", value);
    }

    // ===================================================================

    @Override
    public boolean isVolatile() {
        return isVolatile;
    }

    @Override
    public boolean isBinary() {
        return false;
    }

    @Override
    public boolean isList() {
        return isList;
    }

    @Override
    public boolean isMap() {
        return isMap;
    }

    @Override
    public boolean isSet() {
        return isSet;
    }

    @Override
    public final boolean isIKey() {
        // True only when every bit of AB_IKEY is set in valueType.
        return (valueType & AB_IKEY) == AB_IKEY;
    }
    
    @Override
    public final boolean isPrimitive() {
        return (valueType & AB_PRIMITIVE) == AB_PRIMITIVE;
    }

    @Override
    public final boolean isComposite() {
        // Derived only from the collection flags set in init, not from valueType.
        return isList || isMap || isSet;
    }

    @Override
    public boolean isReference() {
        return false;
    }

    @Override
    public final boolean isValue() {
        return (valueType & AB_VALUE) == AB_VALUE;
    }

    @Override
    public final int getValueType() {
        return valueType;
    }

    @Override
    public final void setValueType(int valueType) {
        this.valueType = valueType;
    }

    @Override
    public final Class getValueClass() {
        return valueClass;
    }

    @Override
    public final void setValueClass(Class valueClass) {
        this.valueClass = valueClass;
    }

    @Override
    public final String getXSType() {
        return (String) get("xstype");
    }

    public final void setXSType(String xstype) {
        put("xstype", xstype);
    }

    @Override
    public final Interface getType() {
        return (Interface) get("type");
    }

    @Override
    public final void setType(Interface type) {
        put("type", type);
    }

    // ===================================================================

    @Override
    public Object parse(String text) {
        // Text is always parsed as a long; subclasses change the type by overriding.
        return Formatter.LongFormatter.parse(text);
    }

    @Override
    public Object parse(Object object) {
        return object;
    }

    @Override
    public Object mutable(Object value) {
        return value;
    }

    @Override
    public Object immutable(Object value) {
        return value;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public boolean isValid(Object value) {
        // Strings are parsed first; others pass through unchanged. Valid means a non-null value
        // that yields a Long, or null itself. Example: 5L is valid, null is valid, Integer 5 is
        // not.
        Object parsed = value instanceof String ? parse((String) value) : value;
        return parsed instanceof Long && value != null || parsed == null && value == null;
    }

    @Override
    public void setVolatile(boolean isVolatile) {
        this.isVolatile = isVolatile;
    }

    // ===================================================================
}
