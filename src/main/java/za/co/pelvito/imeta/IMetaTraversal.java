/*
 * Traversal over meta nodes driven by an IMetaEncoder handler, with integer constants naming node
 * modes and resolution pass states.
 */
package za.co.pelvito.imeta;

import za.co.pelvito.serialize.ITraversal;

public interface IMetaTraversal extends ITraversal<IMetaNode, IMetaEncoder> {

    /**
     * These values equal the same-named constants in IMetaEncoder.
     */
    public static final int NODE_ORIGINAL = 0;
    public static final int NODE_HIERARCHY = 1;
    public static final int NODE_RESOLVE_REFERENTS = 2;

    // node pass states
    public static final int NODE_MEMBERS_RESOLVED = 4;
    public static final int NODE_ATTRIBUTES_RESOLVED = 8;
    public static final int NODE_IDREF_RESOLVED = 16;

}
