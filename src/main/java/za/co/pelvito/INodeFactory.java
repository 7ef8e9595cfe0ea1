package za.co.pelvito;

/**
 * Builds the node object that backs an interface within a cache.
 */
public interface INodeFactory {

    /**
     * Get a new instance of an Interface.
     */
    INode newInstance(Interface face, ICache cache, IKey context) throws Exception;

}
