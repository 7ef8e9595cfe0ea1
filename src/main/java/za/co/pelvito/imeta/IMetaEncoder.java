package za.co.pelvito.imeta;

import za.co.pelvito.serialize.IHandler;

/**
 * Meta serialization strategy:
 * <pre>
 * Serialization methods:
 *  - fully qualified keys must be used
 * Reference-to and extends pattern:
 * we maintain ref-to URI in map and ref-from with node - to rebuild
 *  objec structure and may need multiple encodings of parent
 *  objects to break recursion.
 * Mixin:
 *  we maintain independent graphs for all mixins but connect them
 *  up uing back-pointers to parent nodes. This will avoid recursion
 *  from children and allows comments to be done nicely.
 * Nested mixins:
 *  by iteratively appending each new mixin to the previous
 *  childs. When doing binding nodes to objects these need to be merged correctly.
 * When do child nodes get created?
 * When parent's get assigned, any mixins get resolved (merge) and
 *  dfference (including attribute differences) with previous (mixed)
 *  node gets creates as "subclass".
 * When fields get fetched they get referenced form sub-class or
 * return base field (or null if not specified).
 * When class inspects fields it builds from parent class fields and
 * delta with any mixed fields. This means persistence is still
 * optimal.
 *
 */
public interface IMetaEncoder extends IHandler<IMetaTraversal> {

    /**
     * Node pass flags: the low values name a pass, while 8 and up are bits recording what has been
     * resolved.
     */
    int NODE_ORIGINAL = 0;
    int NODE_HIERARCHY = 1;
    int NODE_RESOLVE_REFERENTS = 2;

    // node pass states
    int NODE_ATTRIBUTES_RESOLVED = 8;
    /**
     * Bits are distinct so states combine, e.g. ATTRIBUTES plus IDREF resolved gives 24.
     */
    int NODE_IDREF_RESOLVED = 16;
    int NODE_RESOLVE_NAMESPACE = 32;

    /**
     * Queues a referent so it is written after the current node.
     */
    void addReferent(IMetaNode referent);

    /**
     * writeStart, writeMembers, writeAttributes and writeEnd are called in that order for each
     * node.
     */
    void writeStart(IMetaNode node) throws Exception;

    void writeMembers(IMetaNode node) throws Exception;

    void writeAttributes(IMetaNode node) throws Exception;

    /**
     * Writes a single attribute value inside writeAttributes.
     */
    void writeAttribute(String attribute, Object o) throws Exception;

    void writeEnd(IMetaNode node) throws Exception;


}
