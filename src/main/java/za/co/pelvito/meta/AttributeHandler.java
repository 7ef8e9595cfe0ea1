/*
 * Converts attribute values between their stored primitive form, mostly strings, and typed
 * objects. The base class returns values unchanged in both directions. Each static instance is an
 * anonymous subclass that overrides both methods for one kind of value: Java classes, references
 * to meta nodes, paints, icons, booleans and integers. MetaBuilder registers these shared
 * instances under attribute names. Conversion failures are reported as MetaException, apart from
 * the parse errors noted below.
 */
package za.co.pelvito.meta;

import java.awt.Paint;

import javax.swing.ImageIcon;

import za.co.pelvito.imeta.IAttributeHandler;
import za.co.pelvito.imeta.IMetaBase;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.util.Utils;

public class AttributeHandler implements IAttributeHandler {

    public static IAttributeHandler JavaClassHandler = new AttributeHandler() {

        @Override
        public Class fromPrimitive(IMetaBase metabase, IMetaNode node, Object value) throws MetaException {
            if (value == null) {
                return null;
            } else {
                // A node's own metabase takes precedence over the metabase passed in.
                if (node != null) {
                    metabase = node.getMetaBase();
                }

                if (metabase != null) {
                    try {
                        // The full class name is handed to getClassLoader as if it were a package
                        // name, so its prefix walk (a.b.C, then a.b, then a) picks the nearest
                        // registered loader. Any failure, including a missing class, is rethrown
                        // as MetaException.
                        return metabase.getMetaBuilder().getClassLoader(value.toString(), true).loadClass(value.toString());
                    } catch (Exception e) {
                        throw new MetaException("Unable to obtain a java class for value: " + value, e);
                    }
                } else {
                    throw new MetaException("Unable to obtain a java class for value: " + value, null);
                }
            }
        }

        @Override
        public String toPrimitive(IMetaBase metabase, IMetaNode node, Object value) throws MetaException {

            // A Class is reduced to its name first, so Class and String inputs share the String
            // branch; null and every other type throw.
            if (value instanceof Class) {
                value = ((Class) value).getName();
            }

            if (value instanceof String) {
                return (String) value;
            } else {
                throw new MetaException("Unable to determine a javaclass name for value: " + value, null);
            }
        }
    };

    public static IAttributeHandler ReferenceHandler = new AttributeHandler() {

        @Override
        public IMetaNode fromPrimitive(IMetaBase metabase, IMetaNode node, Object value) throws MetaException {
            // The original value is kept so the error message can name what was asked for after
            // value has been overwritten.
            Object v = value;
            if (value == null) {
                return null;
            }

            // With a node, the string is looked up among its references; otherwise the metabase
            // resolves it as a uri. With neither, the input itself is returned, so it must already
            // be an IMetaNode or the cast fails.
            if (node != null) {
                value = node.getReference(value.toString());
            } else if (metabase != null) {
                value = metabase.getMetaNode(value.toString());
            }

            if (value == null) {
                throw new MetaException("Unable to determine a Reference node for: " + v, null);
            }

            return (IMetaNode) value;
        }

        @Override
        public String toPrimitive(IMetaBase metabase, IMetaNode node, Object value) throws MetaException {
            // A String is first resolved through the node's references, so that case needs a
            // non-null node; a resolved or given IMetaNode yields its id.
            if (value instanceof String) {
                value = node.getReference((String) value);
            }

            if (value instanceof IMetaNode) {
                return ((IMetaNode) value).id();
            } else {
                throw new MetaException("Unable to reference: " + value + " with a corresponding IMetaKey", null);
            }
        }
    };

    public static IAttributeHandler PaintHandler = new AttributeHandler() {

        @Override
        public Paint fromPrimitive(IMetaBase metabase, IMetaNode node, Object value) throws MetaException {
            // Parsing the paint text is left to Utils.GetPaint; toPrimitive writes the paint's
            // toString() text.
            return (value == null) ? null : Utils.GetPaint(value.toString());
        }

        @Override
        public String toPrimitive(IMetaBase metabase, IMetaNode node, Object value) throws MetaException {
            if (value instanceof Paint) {
                return value.toString();
            } else if (value == null) {
                return null;
            } else {
                throw new MetaException("Unable to convert: " + value + " to a primitive.", null);
            }
        }
    };

    public static IAttributeHandler IconHandler = new AttributeHandler() {

        @Override
        public ImageIcon fromPrimitive(IMetaBase metabase, IMetaNode node, Object value) throws MetaException {
            // The icon is looked up by Utils.GetIcon with this anonymous handler's runtime class
            // and the value text.
            return (value == null) ? null : Utils.GetIcon(getClass(), value.toString(), false);
        }

        @Override
        public String toPrimitive(IMetaBase metabase, IMetaNode node, Object value) throws MetaException {
            if (value instanceof ImageIcon) {
                return value.toString();
            } else if (value == null) {
                return null;
            } else {
                throw new MetaException("Unable to convert " + value + " to a primitive.", null);
            }
        }
    };

    public static IAttributeHandler BoolHandler = new AttributeHandler() {

        @Override
        public Boolean fromPrimitive(IMetaBase metabase, IMetaNode node, Object value) throws MetaException {
            // The value must be a String, or the cast throws ClassCastException. Boolean.valueOf
            // gives true only for "true" in any letter case, so "yes" becomes false.
            return (value == null) ? null : Boolean.valueOf(((String) value));
        }

        @Override
        public String toPrimitive(IMetaBase metabase, IMetaNode node, Object value) throws MetaException {
            if (value instanceof Boolean) {
                return value.toString();
            } else if (value == null) {
                return null;
            } else {
                throw new MetaException("Unable to convert  " + value + " to a primitive.", null);
            }
        }
    };

    public static IAttributeHandler IntegerHandler = new AttributeHandler() {

        @Override
        public Integer fromPrimitive(IMetaBase metabase, IMetaNode node, Object value) throws MetaException {
            // Integer.valueOf needs a decimal integer string: "42" gives 42, while "4x" throws an
            // unchecked NumberFormatException rather than MetaException.
            return (value == null) ? null : Integer.valueOf(((String) value));
        }

        @Override
        public String toPrimitive(IMetaBase metabase, IMetaNode node, Object value) throws MetaException {
            if (value instanceof Integer) {
                return value.toString();
            } else if (value == null) {
                return null;
            } else {
                throw new MetaException("Unable to convert  " + value + " to a primitive.", null);
            }
        }
    };

    /**
     * The base conversions return the value unchanged; the unchecked cast defers any type mismatch
     * to the caller's use of the result.
     */
    @Override
    public <T> T fromPrimitive(IMetaBase metabase, IMetaNode node, Object value) throws MetaException {
        return (T) value;
    }

    @Override
    public <T> T toPrimitive(IMetaBase metabase, IMetaNode node, Object value) throws MetaException {
        return (T) value;
    }
}
