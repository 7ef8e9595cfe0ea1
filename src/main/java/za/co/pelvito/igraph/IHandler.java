package za.co.pelvito.igraph;

/**
 * Handler interface for graph traversals.
 */
public interface IHandler<T extends ITraversal> extends za.co.pelvito.serialize.IHandler<T> {

    /**
     * Attribute names written on emitted tags.
     */
    public static final String ATTR_ID = "id";
    public static final String ATTR_KEY = "key";
    public static final String ATTR_META = "meta";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_ORDINAL = "ordinal";
    public static final String ATTR_ACTION = "action";

    /**
     * Tag names a handler emits for graph structures and atom value types.
     */
    public static final String TAG_GRAPH = "graph";
    public static final String TAG_VERTEX = "vertex";
    public static final String TAG_EDGE = "edge";
    public static final String TAG_ASPECT = "aspect";
    public static final String TAG_NODE = "node";
    public static final String TAG_SET = "set";
    public static final String TAG_MAP = "map";
    public static final String TAG_ARRAY = "array";
    public static final String TAG_STRING = "string";
    public static final String TAG_DATE = "date";
    public static final String TAG_DOUBLE = "double";
    public static final String TAG_ENUM = "enum";
    public static final String TAG_KEY = "key";
    public static final String TAG_INTEGER = "integer";

    /**
     * Bit flags for getMode/setMode; each is a distinct power of two so they combine by OR, e.g.
     * REFERENTS_LEADING | FULL_META_JACKET gives 9.
     */
    public final static int REFERENTS_NONE = 0;
    public final static int REFERENTS_LEADING = 1;
    public final static int REFERENTS_INTERSPERSED = 2;
    /**
     * Flags are tested by bit, not by equality, because the mode is an integral mask.
     */
    public final static int REFERENTS_TRAILING = 4;

    /**
     * Indicates that a jacket containing all meta information should be emitted.
     */
    public final static int FULL_META_JACKET = 8;

    /**
     * Fetch the current operating mode. This is a bit mask of the various REFERENT
     * modes that the handler is operating in. It is an integral (not logical) description
     * of the configuration
     */
    int getMode();

    /**
     * Set the current handler mode. This is a bit mask of the various operating
     * modes that the handler must adopt. It is an integral (not logical)
     * description of the configuration
     */
    void setMode(int mode);

    /**
     * Invoked when the start tag for the given graph has been emitted.
     */
    void pushGraph(T traversal);

    /**
     * Invoked when the end tag for the given graph has been emitted.
     */
    void popGraph(T traversal);

    // vertex specific methods
    /**
     * Invoked when a vertices' start fragment has been emitted.
     */
    public void pushVertex(T traversal);

    // edges specific methods
    /**
     * Invoked when an edge's start fragment has been emitted.
     */
    public void pushEdge(T traversal);

    // aspects specific methods
    /**
     * Invoked when an aspects' start fragment has been emitted.
     */
    public void pushAspect(T traversal);

    /**
     * Invoked when a referents'  phase has been emitted.
     */
    public void pushReferent(T traversal);

    /**
     * Invoked when a node phase has been emitted.
     */
    public void pushNode(T traversal);

    /**
     * Invoked atom phase has been emitted.
     */
    public void pushAtom(T traversal, Object key, Object value);

    /**
     * Invoked when current phase has been emitted.
     */
    public void pop(T traversal);

}
