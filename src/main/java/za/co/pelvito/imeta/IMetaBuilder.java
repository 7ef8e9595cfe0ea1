package za.co.pelvito.imeta;

import java.util.Set;

/**
 * Creates meta nodes and maps meta types to handlers, defaults and classes.
 */
public interface IMetaBuilder {

    INodeHandler getNodeHandler(String metaType);

    IAttributeHandler getAttributeHandler(String nodeType, String attribute);

    Set<String> getAttributes(String type);

    <T> T getDefault(String type, String attribute) throws MetaException;

    /**
     * Class loaders are kept by path; register returns the loader that was there before and
     * unregister the one removed.
     */
    ClassLoader registerClassLoader(String path, ClassLoader loader);

    ClassLoader unregisterClassLoader(String path);

    /**
     * With reset set, the loader for the path is dropped and rebuilt rather than reused.
     */
    ClassLoader getClassLoader(String path, boolean reset);

    /**
     * Use type to determine a supplier, then use the metaclass attribute and this class
     * loader to determine a class for the metaclass attribute.
     */
    Class getMetaClass(String type) throws MetaException;

    /**
     * Use type to determine a supplier, then use the class attribute and this class
     * loader to determine a class for the metaclass attribute. This is later used
     * ot create a IInstance for this node.
     */
    public Class getInstanceClass(IMetaKey key) throws MetaException;

    /**
     * Create a meta node instance while managing servile and dependent nodes along with inheritance chain. A template
     * may be specified to initialise the node. This ods not take references into account.
     *
     * @param key key of the node to create
     * @param type key for the metatype, may be null
     */
    public <T extends IMetaNode> T createMetaNode(String type, IMetaKey key) throws MetaException;
    
}
