/*
 * Two static tables, filled once at class load, map each tag name in `IMeta` to the `GNode`
 * subclass that represents it and to the handler class that processes it. Both getters hand out
 * the table objects themselves, so callers share one mutable instance.
 */
package za.co.pelvito.extractor;

import java.util.HashMap;
import java.util.Map;

import za.co.pelvito.imeta.IMetaKey;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.meta.NodeHandler;

public class Meta implements IMeta {

    /**
     * Each tag maps to the most specific `GNode` subclass; "g:node" maps to `GNode` itself.
     */
    private static final HashMap<String, Class> NodeClasses = new HashMap<String, Class>();

    private static final HashMap<String, Class> NodeHandlerClasses;

    static {

        NodeClasses.put(IMeta.META_G_EXTRACT, GNode.GExtract.class);
        NodeClasses.put(IMeta.META_G_VERTEX, GNode.GVertex.class);
        NodeClasses.put(IMeta.META_G_EDGE, GNode.GEdge.class);
        NodeClasses.put(IMeta.META_G_ATOM, GNode.GAtom.class);
        NodeClasses.put(IMeta.META_G_MAP, GNode.GMap.class);
        NodeClasses.put(IMeta.META_G_NODE, GNode.class);

        NodeHandlerClasses = new HashMap<String, Class>();

        // Every tag currently resolves to the same `GNodeHandler` class.
        NodeHandlerClasses.put(IMeta.META_G_VERTEX, GNodeHandler.class);
        NodeHandlerClasses.put(IMeta.META_G_EDGE, GNodeHandler.class);
        NodeHandlerClasses.put(IMeta.META_G_ATOM, GNodeHandler.class);
        NodeHandlerClasses.put(IMeta.META_G_MAP, GNodeHandler.class);
        NodeHandlerClasses.put(IMeta.META_G_EXTRACT, GNodeHandler.class);
        NodeHandlerClasses.put(IMeta.META_G_NODE, GNodeHandler.class);
    }

    /**
     * Returns the static map itself, not a copy, so any change a caller makes is seen by every
     * later lookup.
     */
    public static Map<String, Class> GetNodeClasses() {
        return NodeClasses;
    }

    public static Map<String, Class> GetNodeHandlerClasses() {
        return NodeHandlerClasses;
    }

    public static class GNodeHandler extends NodeHandler {

        @Override
        public IMetaNode getTypeNode(IMetaKey key, String template) {

            return null;
        }
    }
}
