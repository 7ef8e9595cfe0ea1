package za.co.pelvito.imeta;

import za.co.pelvito.IKey;

/**
 * Locates a meta node by context, namespace and qualified id.
 */
public interface IMetaKey extends IKey {

    /**
     * Returns the context for the key.
     */
    public IMetaBase context();

    /**
     * Returns the local *qualified* id for this key within its parent (delegate). This may include the module name.
     * Meta fields are stored as child keys so the id should be unique within its own namespace.
     */
    public String id();

    /**
     * Returns the namespace for this key.
     */
    public String namespace();

    /**
     * Looks the key up in its context and returns the node; fails with MetaException if it cannot
     * be resolved.
     */
    public IMetaNode resolve() throws MetaException;

}
