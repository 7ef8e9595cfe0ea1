package za.co.pelvito.imeta;

import java.util.Set;

/**
 * Per-type registry of attributes, their handlers and their defaults.
 */
public interface INodeHandler {

    /**
     * Registers with no handler; the wider forms add a handler and a default.
     */
    void registerAttribute(String name);

    void registerAttribute(String name, IAttributeHandler handler);

    void registerAttribute(String name, IAttributeHandler handler, Object defaultValue);

    /**
     * Removes the attribute with its handler and default.
     */
    void unregisterAttribute(String name);

    IAttributeHandler getAttributeHandler(String name);

    /**
    * Fetchess a prototypical value for the given attributes. This is used for fillin values on the
    * IMetaNode level. This method is independent of inheritance and only uses
    * the attributes set on this meta type.
    */
    Object getDefault(String attribute);

    /**
     * Attribute names registered for this type only.
     */
    Set<String> getAttributes();

    /**
     * Creates a node of the given meta type under the given key.
     */
    IMetaNode createNode(IMetaKey key, String metaType) throws MetaException;

    /**
     * Class for nodes of the key and type.
     */
    Class getNodeClass(IMetaKey key, String type) throws Exception;

}
