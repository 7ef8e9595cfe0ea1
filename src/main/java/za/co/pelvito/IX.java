package za.co.pelvito;

import za.co.pelvito.cache.CacheOutOfSync;

/**
 * Represents an Edge/Aspect Entity.
 */
public interface IX extends IInstance {
    /**
     * Does the Entity represent an Edge or an Aspect?
     * @return True if the Entity represents an Edge. 
     *          False if the Entity represents an Aspect.
     */
    boolean isEdge();
    /**
     * Gets the IKeys for all the hypernodes of the complex node (Entity).
     */
    IKey[] hyperKeys();
    /**
     * Gets the IKey for the first hypernode of the complex node (aspect/edge).
     */
    IKey startKey();
    /**
     * Gets the IKey for the previous hypernode of the complex node (edge).
     */
    IKey prevKey(IKey cx);
    /**
     * Gets the IKey for the next hypernode of the complex node (edge).
     */
    IKey nextKey(IKey cx);
    /**
     * Gets the IKey for the last hypernode of the complex node (edge).
     */
    IKey endKey();
    /**
     * Gets the IKey for the hypernode  with a specified Interface.
     */
    IKey keyOf(Interface face);
    /**
     * Gets the IKey for the hypernode  with a specified or assignable Interface.
     */
    IKey assignableKey(Interface face) throws CacheOutOfSync;
    /**
     * Gets the hypernode for the specified or assignable Interface.
     */
    INode assignableInstance(Interface face) throws CacheOutOfSync;
    /**
     * Gets the IKey for the hypernode  at the opposite end of the edge/aspect.
     */
    IKey oppositeKey(IKey cx);
    /**
     * Gets the Interface for the hypernode at the opposite end of the edge/aspect.
     */
    Interface oppositeContext(IKey cx);
    /**
     * Gets the Interface for the hypernode at the opposite end of the edge/aspect.
     */
    Interface oppositeInterface(IKey cx) throws CacheOutOfSync;
    /**
     * Gets the hypernode at the opposite end of the edge/aspect.
     */
    INode oppositeInstance(IKey cx) throws CacheOutOfSync;
}
