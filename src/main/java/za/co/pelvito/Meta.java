/*
 * Provides the meta-model lookup service for one metabase, plus the static tables that map node
 * kinds, handler kinds and instance type names to Java classes. Meta.Get creates one Meta per
 * metabase on first use and stores it in that metabase's meta-space under IMeta.class, so later
 * calls return the same object. The nested handlers decide how nodes are built: atoms get their
 * class from their type node, edges turn their "class" attribute into their super, and typed sets
 * are built by the atom handler. The lookup methods all read the metabase's node collection and
 * filter or cast by type.
 */
package za.co.pelvito;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import za.co.pelvito.atoms.BitsAtom;
import za.co.pelvito.atoms.BlobAtom;
import za.co.pelvito.atoms.BooleanAtom;
import za.co.pelvito.atoms.BytesAtom;
import za.co.pelvito.atoms.DoubleAtom;
import za.co.pelvito.atoms.EIDAtom;
import za.co.pelvito.atoms.EigerAtom;
import za.co.pelvito.atoms.ElemAtom;
import za.co.pelvito.atoms.EncodedAtom;
import za.co.pelvito.atoms.EnumAtom;
import za.co.pelvito.atoms.LabelAtom;
import za.co.pelvito.atoms.RefAtom;
import za.co.pelvito.atoms.TagsAtom;
import za.co.pelvito.atoms.TextAtom;
import za.co.pelvito.atoms.TimestampAtom;
import za.co.pelvito.atoms.URIAtom;
import za.co.pelvito.atoms.UUIDAtom;
import za.co.pelvito.imeta.IMetaBase;
import za.co.pelvito.imeta.IMetaKey;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.meta.AttributeHandler;
import za.co.pelvito.meta.MetaRuntimeException;
import za.co.pelvito.meta.MetaSpace;
import za.co.pelvito.meta.NodeHandler;
import za.co.pelvito.olap.Cube;
import za.co.pelvito.olap.Dimension;

public class Meta extends MetaSpace implements IMeta {

    /**
     * Maps node kind names to the class used for nodes of that kind; "edge" maps to Context, not
     * to a class named after edges.
     */
    private static final HashMap<String, Class> NodeClasses = new HashMap<String, Class>();
    static {
        Meta.NodeClasses.put("class", Clazz.class);
        Meta.NodeClasses.put("member", Member.class);
        Meta.NodeClasses.put("enum", Enumeration.class);
        Meta.NodeClasses.put("value", Value.class);
        Meta.NodeClasses.put("set", Set.class);
        Meta.NodeClasses.put("edge", Context.class);
        Meta.NodeClasses.put("cube", Cube.class);
        Meta.NodeClasses.put("dimension", Dimension.class);
    }

    /**
     * Returns the live static map rather than a copy, so a caller that changes it changes the
     * mapping for every Meta.
     */
    public static Map<String, Class> GetNodeClasses() {
        return NodeClasses;
    }

    /**
     * Maps node kind names to the handler class that builds them; "atom", "list" and "map" all
     * share AtomHandler.
     */
    private static final HashMap<String, Class> NodeHandlerClasses = new HashMap<String, Class>();

    static {
        NodeHandlerClasses.put("atom", AtomHandler.class);
        NodeHandlerClasses.put("list", AtomHandler.class);
        NodeHandlerClasses.put("map", AtomHandler.class);
        NodeHandlerClasses.put("edge", EdgeHandler.class);
        NodeHandlerClasses.put("set", SetHandler.class);
    }

    public static Map<String, Class> GetNodeHandlerClasses() {
        return NodeHandlerClasses;
    }

    /**
     * Maps qualified type names to their instance classes; several distinct names can share one
     * class, as the four *_VALUE names all map to Value and C_HORIZON maps to TimestampAtom.
     */
    private static final HashMap<String, Class> InstanceClasses = new HashMap<String, Class>();

    static {
        InstanceClasses.put("za.co.pelvito.C_BITS", BitsAtom.class);
        InstanceClasses.put("za.co.pelvito.C_BLOB", BlobAtom.class);
        InstanceClasses.put("za.co.pelvito.C_BOOLEAN", BooleanAtom.class);
        InstanceClasses.put("za.co.pelvito.C_BYTES", BytesAtom.class);
        InstanceClasses.put("za.co.pelvito.C_DOUBLE", DoubleAtom.class);
        InstanceClasses.put("za.co.pelvito.C_EID", EIDAtom.class);
        InstanceClasses.put("za.co.pelvito.C_EIGER", EigerAtom.class);
        InstanceClasses.put("za.co.pelvito.C_ELEM", ElemAtom.class);
        InstanceClasses.put("za.co.pelvito.C_ENCODED", EncodedAtom.class);
        InstanceClasses.put("za.co.pelvito.C_ENUM", EnumAtom.class);
        InstanceClasses.put("za.co.pelvito.C_HORIZON", TimestampAtom.class);
        InstanceClasses.put("za.co.pelvito.C_LABEL", LabelAtom.class);
        InstanceClasses.put("za.co.pelvito.C_REF", RefAtom.class);
        InstanceClasses.put("za.co.pelvito.C_TAGS", TagsAtom.class);
        InstanceClasses.put("za.co.pelvito.C_TEXT", TextAtom.class);
        InstanceClasses.put("za.co.pelvito.C_URI", URIAtom.class);
        InstanceClasses.put("za.co.pelvito.C_UUID", UUIDAtom.class);
        InstanceClasses.put("za.co.pelvito.C_BIT_VALUE", Value.class);
        InstanceClasses.put("za.co.pelvito.C_EID_VALUE", Value.class);
        InstanceClasses.put("za.co.pelvito.C_INT_VALUE", Value.class);
        InstanceClasses.put("za.co.pelvito.C_TXT_VALUE", Value.class);
    }

    public static Map<String, Class> GetInstanceClasses() {
        return InstanceClasses;
    }

    /**
     * Orders meta nodes by their id.
     */
    static Comparator<IMetaNode> MetaSorter = new Comparator<IMetaNode>() {

        @Override
        public int compare(IMetaNode a, IMetaNode b) {
            return a.id().compareTo(b.id());
        }
    };

    /**
     * The first call for a metabase finds no IMeta in its meta-space, builds one with the private
     * constructor and stores it, so later calls with the same metabase reuse that instance.
     */
    public static IMeta Get(IMetaBase base) {
        IMeta meta = (IMeta) base.getMetaSpace(IMeta.class);
        if (meta == null) {
            base.putMetaSpace(IMeta.class, meta = new Meta(base));
        }
        return meta;
    }

    /**
     * Chooses the atom class for a node from the node's type node.
     */
    public static class AtomHandler extends NodeHandler {

        @Override
        public Class getNodeClass(IMetaKey key, String name) throws Exception {
            // Resolves the type node for the key and name, then applies the static rule below.
            return AtomHandler.getNodeClass(getTypeNode(key, name));
        }

        /**
         * Tests run in order and the first match wins: an enumeration type gives EnumAtom, a set
         * type gives ElemAtom, and an interface gives the builder's instance class for that type.
         * If the builder class is null or does not implement IAtom, EIDAtom is used instead. Any
         * other type node leaves the class null and raises MetaException.
         */
        static public Class getNodeClass(IMetaNode typeNode) throws Exception {
            Class c = null;
            if (typeNode instanceof IEnumeration) {
                c = EnumAtom.class;
            } else if (typeNode instanceof ISet) {
                c = ElemAtom.class;
            } else if (typeNode instanceof Interface) {
                c = typeNode
                    .getMetaBase()
                    .getMetaBuilder()
                    .getInstanceClass(typeNode.getMetaKey());
                if (c == null || !IAtom.class.isAssignableFrom(c)) {
                    c = EIDAtom.class;
                }
            }
            if (c == null) {
                throw new MetaException("Unable to determine the atom class for: "
                    + "typenode: "
                    + typeNode, null);
            }
            return c;
        }

    }

    /**
     * Builds edge nodes whose "class", "start" and "end" attributes are resolved as references to
     * other nodes.
     */
    public static class EdgeHandler extends NodeHandler {
        public EdgeHandler() {
            this.registerAttribute("class", AttributeHandler.ReferenceHandler);
            this.registerAttribute("end", AttributeHandler.ReferenceHandler);
            this.registerAttribute("start", AttributeHandler.ReferenceHandler);
        }

        @Override
        public IMetaNode createNode(IMetaKey metaKey, String name) throws MetaException {
            // After the base handler builds the node, a non-null "class" attribute becomes the
            // node's super, so the edge inherits from the referenced class node.
            IMetaNode node = super.createNode(metaKey, name);
            if (node != null && node.get("class") != null) {
                node.setSuper((IMetaNode) node.get("class"));
            }
            return node;
        }

    }

    /**
     * Builds set nodes; a set with a "type" attribute is treated as an atom.
     */
    public static class SetHandler extends NodeHandler {
        public SetHandler() {
            this.registerAttribute("type", AttributeHandler.ReferenceHandler);
        }

        @Override
        public IMetaNode createNode(IMetaKey metaKey, String name) throws MetaException {
            IMetaBase mBase = metaKey.context();
            // Only the presence of the "type" attribute is checked here; its value is not read.
            boolean hasType = this.findAttribute(metaKey, "type") != null;
            if (hasType) {
                // Hands creation to whatever handler the builder has under "atom", so a typed set
                // gets an atom node instead of a plain set node.
                return mBase
                    .getMetaBuilder()
                    .getNodeHandler("atom")
                    .createNode(metaKey, name);
            }
            return super.createNode(metaKey, name);
        }

    }

    /**
     * Constructor
     */
    public Meta() {
    }

    /**
     * Constructor
     * 
     * @param base
     */
    private Meta(IMetaBase base) {
        super(base);
    }

    @Override
    public Iterable<Interface> getInterfaces() {
        ArrayList<Interface> list = new ArrayList<Interface>();
        // Collects every Interface in the metabase into a new list on each call, then sorts it by
        // id.
        for (IMetaNode node : metaBase.getNodes()) {
            if (node instanceof Interface) {
                list.add((Interface) node);
            }
        }
        Collections.sort(list, Meta.MetaSorter);
        return list;
    }

    @Override
    public Interface assertedInterface(String name) throws MetaRuntimeException {
        try {
            // A node that exists but is not an Interface raises ClassCastException, which this
            // catch does not handle; a missing node is turned into MetaException and then wrapped
            // as MetaRuntimeException.
            Interface node = (Interface) metaBase.getMetaNode(name);
            if (node == null) {
                throw new MetaException("Interface not found: " + name, null);
            }
            return node;
        } catch (MetaException e) {
            throw new MetaRuntimeException("Could not get interface: " + name, e);
        }
    }

    @Override
    public Interface getInterface(String name) {
        try {
            // Returns null for a missing name by catching the MetaRuntimeException from
            // assertedInterface.
            return this.assertedInterface(name);
        } catch (MetaRuntimeException e) {
            return null;
        }
    }

    @Override
    public Iterable<IAtom> getAtoms() {
        ArrayList<IAtom> list = new ArrayList<IAtom>();
        // Collects every IAtom into a new list and sorts it by id, the same way getInterfaces
        // does.
        for (IMetaNode node : metaBase.getNodes()) {
            if (node instanceof IAtom) {
                list.add((IAtom) node);
            }
        }
        Collections.sort(list, Meta.MetaSorter);
        return list;
    }

    @Override
    public IAtom assertedAtom(String name) throws MetaRuntimeException {
        try {
            // A missing atom becomes MetaRuntimeException; a node of another type raises
            // ClassCastException.
            IAtom node = (IAtom) metaBase.getMetaNode(name);
            if (node == null) {
                throw new MetaException("Atom not found: " + name, null);
            }
            return node;
        } catch (MetaException e) {
            throw new MetaRuntimeException("Could not get atom: " + name, e);
        }
    }

    @Override
    public IAtom getAtom(String name) {
        try {
            // Turns only MetaRuntimeException into null, so a non-atom node under the name still
            // throws.
            return this.assertedAtom(name);
        } catch (MetaRuntimeException e) {
            return null;
        }
    }

    @Override
    public final IEnumeration getEnumeration(String name) {
        try {
            // Returns null both when the lookup throws MetaException and when no node exists,
            // since the lookup result is returned unchecked.
            return (IEnumeration) this.metaBase.getMetaNode(name);
        } catch (MetaException e) {
            return null;
        }
    }

    @Override
    public final IEnumeration assertedEnumeration(String name) throws MetaRuntimeException {
        try {
            // Unlike getEnumeration, a missing node here is turned into an exception.
            IEnumeration e = (IEnumeration) this.metaBase.getMetaNode(name);
            if (e == null) {
                throw new MetaException("Enumeration not found: " + name, null);
            }
            return e;
        } catch (MetaException e) {
            throw new MetaRuntimeException("Could not getEnumeration: " + name, e);
        }
    }

    @Override
    public Iterable<IValue> getValues() {

        // Uses a HashSet, so unlike getInterfaces and getAtoms the result has no defined order.
        HashSet<IValue> set = new HashSet<IValue>();
        for (IMetaNode node : metaBase.getNodes()) {
            if (node instanceof IValue) {
                set.add((IValue) node);
            }
        }
        return set;
    }

    @Override
    public Value assertedValue(String name) throws MetaRuntimeException {
        try {
            // Casts to the concrete Value class, so an IValue that is not a Value raises
            // ClassCastException.
            Value node = (Value) metaBase.getMetaNode(name);
            if (node == null) {
                throw new MetaException("Value not found: " + name, null);
            }
            return node;
        } catch (MetaException e) {
            throw new MetaRuntimeException("Could not get value: " + name, e);
        }
    }

    @Override
    public Value getValue(String name) {
        try {
            // Returns null only when assertedValue reports a missing value.
            return this.assertedValue(name);
        } catch (MetaRuntimeException e) {
            return null;
        }
    }

    @Override
    public final IMetaNode getMetaNode(String path) throws MetaException {
        // Passes the path straight to the metabase and lets its MetaException propagate.
        return this.metaBase.getMetaNode(path);
    }

}
