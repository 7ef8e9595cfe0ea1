/*
 * Builds an Extract as a tree of inline nodes, driven from scripts or from GNode definitions
 * through the _push methods. A stack holds the current node. pushVertex and pushEdge link a new
 * node to the stack top, or record it as a walk when the stack is empty, and then push it. Atom
 * calls set values on the top node. Class and atom meta data are generated on first use and
 * registered under a key built from the namespace and the chain of ancestor classes, so repeated
 * names at the same place share them.
 */
package za.co.pelvito.extractor;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import za.co.pelvito.IAtom;
import za.co.pelvito.ICache;
import za.co.pelvito.IContext;
import za.co.pelvito.IKey;
import za.co.pelvito.INode;
import za.co.pelvito.IReactor;
import za.co.pelvito.ISession;
import za.co.pelvito.Interface;
import za.co.pelvito.atoms.Atom;
import za.co.pelvito.imeta.IMetaBuilder;
import za.co.pelvito.imeta.IMetaKey;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.meta.MetaBase;
import za.co.pelvito.meta.MetaNode;
import za.co.pelvito.script.Script;

//-----------------------------------------------------------------------------
public final class Extractor {
//-----------------------------------------------------------------------------

  public static final int ATOMS = 0x01;
  /**
   * Together with ATOMS (1) these are option bits for pushVertex and pushEdge: ATOMS copies the
   * referent's atoms onto the new node, POP pops it at once, and 3 does both.
   */
  public static final int POP   = 0x02;

  Extract                   extract;
  String                    namespace;
  /**
   * Stack of nodes under construction; its top is the parent for new links and the target of every
   * atom push.
   */
  Stack<ExtractKey>         inodes  = new Stack<ExtractKey>();

  public Extractor(Extract extract) {
    this.extract = extract;
  }

  public final Extract getExtract() { return this.extract; }

  public final ISession getSession() { return this.extract.getSession(); }

  public final ICache getCache() { return this.extract.getSession().cache(); }

  public final za.co.pelvito.IMeta getMeta() { return this.extract.getSession().meta(); }

  public final IReactor getReactor() { return this.extract.getSession().reactor(); }

  public final IMetaBuilder getMetaBuilder() { return this.getMeta().getMetaBase().getMetaBuilder(); }

  public final String getNamespace() { return this.namespace; }

  public void setNamespace(String namespace) { this.namespace = namespace; }

  public final GNode getGNode(String name) throws Exception { return (GNode)this.getMeta().getMetaNode(name); }

  public Object execute(GNode.GExtract extract, Map<String,Object> context) throws ExtractorException { return this.execute(extract.getScript(), context); }

  public Object execute(String scriptName, Map<String,Object> context) throws ExtractorException {
    // The caller's map is copied and the standard entries are added only where absent, so a caller
    // can override any of them.
    Map<String,Object> ctxt = new HashMap<String, Object>(context);
    if (!ctxt.containsKey("extractor"))
      ctxt.put("extractor", this);
    if (!ctxt.containsKey("extract"))
      ctxt.put("extract", this.getExtract());
    if (!ctxt.containsKey("cache"))
      ctxt.put("cache", this.getCache());
    if (!ctxt.containsKey("meta"))
      ctxt.put("meta", this.getMeta());
    if (!ctxt.containsKey("reactor"))
      ctxt.put("reactor", this.getReactor());
    if (!ctxt.containsKey("session"))
      ctxt.put("session", this.getSession());
    return Script.Get().run(scriptName, ctxt);
  }

  /**
   * Takes a GNode definition and a parent that may be a key or a node; the node-creating _push
   * calls return true and the atom ones return false.
   */
  public boolean _pushVertex(GNode.GVertex v, Object parent) {
    pushVertex(v.getName(), getKey(parent));
    return true;
  }

  public boolean _pushEdge(GNode.GEdge e, Object rent) {
    pushEdge(e.getName(), getKey(rent));
    return true;
  }

  public boolean _pushNode(GNode n, Object rent) {
    pushNode(n.getName(), getKey(rent));
    return true;
  }

  public boolean _pushAtom(GNode.GAtom a, Object value) {
    Interface type = (Interface)a.get("type");
    pushAtom(a.getName(), type, value);
    if (a instanceof GNode.GMap) {
      // A GMap definition marks the inline atom as a map after the value is pushed.
      try { ((Atom)getInlineMetaNode(toMemberName(a.getName()))).isMap = true; }
      catch (Exception e) { throw new ExtractorException(e); }
    }
    return false;
  }

  public boolean _pushAtoms(GNode n, Object rent) throws ExtractorException {
    pushAtoms(getKey(rent));
    return false;
  }

  /**
   * Anything that is neither a key nor a node gives null, and createNode then needs a name.
   */
  private IKey getKey(Object referent) {
    IKey referKey = null;
    if (referent instanceof IKey)
      referKey = (IKey)referent;
    else if (referent instanceof INode)
      referKey = ((INode)referent).getKey();
    return referKey;
  }

  /*\
  |*| =============================================================================================
  |*| N O D E S
  |*| =============================================================================================
  \*/

  public ExtractKey pushVertex(String name, IKey referKey) throws ExtractorException {
    return this.pushVertex(name, referKey, 0);
  }

  public ExtractKey pushVertex(String name, IKey referKey, int options) throws ExtractorException {
    ExtractKey key = this.createNode(name, referKey);
    // With a parent on the stack, the new node becomes its vertex; otherwise it starts a new walk.
    IKey parentKey = this.peekExtractNode();
    if (parentKey != null)
      this.extract.addVertex(this.peekExtractNode(), new IKey[]{key});
    else this.extract.addWalk(key);
    this.pushExtractNode(key);
    // Example: options 3 copies the atoms while the new node is on top, then pops it, so the
    // parent stays current.
    if ((options & ATOMS) == ATOMS)
      this.pushAtoms(null);
    if ((options & POP) == POP)
      this.popExtractNode();
    return key;
  }

  public ExtractKey pushEdge(String name, IKey referKey) throws ExtractorException {
    return this.pushEdge(name, referKey, 0);
  }

  public ExtractKey pushEdge(String name, IKey referKey, int options) throws ExtractorException {
    ExtractKey key = this.createNode(name, referKey);
    IKey parentKey = this.peekExtractNode();
    // The new key is the edge source and the parent is passed in the target array, the reverse of
    // the addVertex call in pushVertex.
    if (parentKey != null)
      this.extract.addEdge(key, new IKey[]{this.peekExtractNode()});
    else this.extract.addWalk(key);
    this.pushExtractNode(key);
    if ((options & ATOMS) == ATOMS)
      this.pushAtoms(null);
    if ((options & POP) == POP)
      this.popExtractNode();
    return key;
  }

  /**
   * Creates a node, records it as an EID atom on the current node and
   * pushes it onto the stack.
   */
  public ExtractKey pushNode(String name, IKey referKey) throws ExtractorException {
    ExtractKey key = this.createNode(name, referKey);
    // Order matters: the EID atom is pushed while the parent is still on top, and only then does
    // the new node become the top.
    this.pushAtom(key.getName(), this.getMeta().getInterface("za.co.pelvito.C_EID"), key);
    this.pushExtractNode(key);
    return key;
  }

  /*\
  |*| =============================================================================================
  |*| A T O M S
  |*| =============================================================================================
  \*/

  public void pushAtoms(IKey referKey) throws ExtractorException {
    try {
      if (referKey == null) {
        // With no key given, the referent of the top node is used; an empty stack or a top node
        // without a referent copies nothing.
        ExtractKey extractKey = this.peekExtractNode();
        referKey = extractKey == null ? null : extractKey.getReferent();
      }
      if (referKey != null) {
        // Each atom of the source node's class is copied, with its cached value, into an inline
        // atom of the same name and type.
        for (IAtom atom : this.getCache().assertedFace(referKey).getAtoms()) {
          this.pushAtom(atom.getName(), atom.getType(), this.getCache().get(referKey, atom));
        }
      }
    }
    catch (Exception e) {
      throw new ExtractorException(e);
    }
  }

  public void pushRef(String name, String value) {
    this.pushAtom(name, this.getMeta().assertedInterface("za.co.pelvito.C_REF"), value);
  }

  public void pushLabel(String name, String value) {
    this.pushAtom(name, this.getMeta().assertedInterface("za.co.pelvito.C_LABEL"), value);
  }

  public void pushEiger(String name, Integer value) {
    this.pushAtom(name, this.getMeta().assertedInterface("za.co.pelvito.C_EIGER"), value);
  }

  public void pushDouble(String name, Double value) {
    this.pushAtom(name, this.getMeta().assertedInterface("za.co.pelvito.C_DOUBLE"), value);
  }

  public void pushHorizon(String name, Timestamp value) {
    this.pushAtom(name, this.getMeta().assertedInterface("za.co.pelvito.C_HORIZON"), value);
  }

  /**
   * Creates the inline atom meta data if not yet present and sets the value
   * on the current node.
   */
  public void pushAtom(String atomName, Interface atomType, Object value) {
    try {
      // Names are normalised to a lower-case first letter, so "Amount" and "amount" reach the same
      // atom; atomType is used only when the atom is first created.
      atomName = this.toMemberName(atomName);
      IAtom atom = (IAtom) this.getInlineMetaNode(atomName);
      if (atom == null) {
        atom = this.createInlineAtom(atomName, atomType);
      }
      this.pushAtom(atom, value);
    }
    catch (Exception e) {
      throw new ExtractorException(e);
    }
  }

  public void pushAtom(IAtom atom, Object value) {
    // Map values flag the atom as a map, and the flag stays set for later values.
    if (value instanceof Map) {
      ((Atom)atom).isMap = true;
    }
    // The value goes to the stack top through Extract.set, which stores an immutable copy.
    this.extract.set(this.peekExtractNode(), atom, value);
  }

  /*\
  |*| =============================================================================================
  |*| S T A C K
  \*/

  public ExtractKey createNode(String name, IKey referKey) {
    // A name or a referent key is required; when only the key is given, the name of the referent's
    // class is used.
    if ((name == null) && (referKey == null))
      throw new ExtractorException("For inline extract nodes either a name or key or both must be specified.", null);
    try {
      if (name == null) {
        name = this.getCache().assertedFace(referKey).getName();
      }
      // Classes are looked up under the top node's class, so "line" under a node of class ns.Order
      // resolves to ns.Order.Line, while at the root it resolves to the namespace plus ".Line".
      String className = toClassName(name);
      Interface face = (Interface) this.getInlineMetaNode(className);
      if (face == null)
        face = this.createInlineClass(className);
      // The key keeps the referent so atoms can later be copied from it, and it keeps the given or
      // derived name for encoding.
      IKey key = this.extract.addNode(new ExtractKey(this.extract, referKey), face);
      ((ExtractKey)key).setName(name);
      return (ExtractKey)key;
    }
    catch (Exception e) {
      throw new ExtractorException(e);
    }
  }

  protected void pushExtractNode(ExtractKey key) {
    this.inodes.push(key);
  }

  public ExtractKey peekExtractNode() {
    // Returns null instead of throwing when the stack is empty.
    return this.inodes.size() > 0 ? this.inodes.peek() : null;
  }

  public ExtractKey popExtractNode() {
    // Unlike peekExtractNode, this throws EmptyStackException when nothing is on the stack.
    return this.inodes.pop();
  }

  /*\
  |*| =============================================================================================
  |*| I N L I N E   D E F I N I T I O N S
  |*| =============================================================================================
  \*/

  /**
   * Looks up the inline meta node of the given name under the current
   * ancestor; null when it has not been generated yet.
   */
  @SuppressWarnings("unchecked")
  protected <T extends IMetaNode> T getInlineMetaNode(String nodeName) throws MetaException {
    IMetaKey metaKey = this.getInlineMetaKey(nodeName, this.getAncestorMetaNode());
    return (T) this.getMeta().getMetaNode(metaKey.id());
  }

  protected Interface createInlineClass(String className) throws MetaException {
    try {
      return (Interface) this.createInlineMetaNode(this.getMetaBuilder().getMetaClass("class"), "class", className, this.getAncestorMetaNode());
    }
    catch (Exception e) {
      throw new MetaException("Cannot create inline Class meta data", e);
    }
  }

  protected IContext createInlineContext(String contextName) throws MetaException {
    try {
      return (IContext) this.createInlineMetaNode(this.getMetaBuilder().getMetaClass("edge"), "edge", contextName, this.getAncestorMetaNode());
    }
    catch (Exception e) {
      throw new MetaException("Cannot create inline Edge meta data", e);
    }
  }

  @SuppressWarnings("unchecked")
  protected IAtom createInlineAtom(String atomName, Interface atomType) throws MetaException {
    try {
      // The node class is chosen from the atom type before that type is set on the new atom.
      IAtom atom = (IAtom) this.createInlineMetaNode(za.co.pelvito.Meta.AtomHandler.getNodeClass(atomType), "atom", atomName, this.getAncestorMetaNode());
      atom.setType(atomType);
      return atom;
    }
    catch (Exception e) {
      throw new MetaException("Cannot create inline Atom meta data", e);
    }
  }

  protected IMetaKey getInlineMetaKey(String name, IMetaNode ancestor) throws MetaException {
    // Key is the ancestor's meta key, a dot and the name, or the namespace, a dot and the name at
    // the root; with namespace "ns" and no ancestor, "Order" gives "ns.Order".
    if (ancestor != null)
      return new MetaBase.MetaKey(ancestor.getMetaKey()+"."+name, ancestor.getMetaBase());
    else return new MetaBase.MetaKey(this.getNamespace()+"."+name, this.getMeta().getMetaBase());
  }

  /**
   * Injects the meta data directly into the meta base, bypassing the usual
   * reaction steps. Returns the already registered node if one exists for
   * the key.
   */
  @SuppressWarnings("unchecked")
  protected <T extends IMetaNode> T createInlineMetaNode(Class metaClass, String metaName, String metaValue, IMetaNode metaType) throws Exception {
    IMetaKey newKey = this.getInlineMetaKey(metaValue, metaType);
    // A fresh instance is created on every call and is kept only if no node with the same key is
    // registered yet.
    IMetaNode metaNode = (IMetaNode)metaClass.newInstance();

    ((MetaNode)metaNode).writeLock.lock();
    try {
      metaNode.setMetaKey(newKey);
      // The write lock is held from before putIfAbsent publishes the node until it is fully set
      // up; a losing instance is simply dropped.
      IMetaNode existing = ((MetaBase)metaNode.getMetaBase()).putIfAbsent(metaNode);
      if (existing != null) {
        return (T)existing;
      }
      else {
        metaNode.setMetaType(metaName);
        metaNode.setAncestor(metaType);
        metaNode.put("id", metaValue);
        metaNode.init();
        if (metaType != null) {
          // Registering the node as a member of its ancestor links the generated class or atom to
          // its parent class.
          metaType.putMember(metaValue, metaNode);
        }
      }
    }
    finally {
      ((MetaNode)metaNode).writeLock.unlock();
    }
    return (T)metaNode;
  }

  protected Interface getAncestorMetaNode() throws MetaException {
    // The ancestor is the class of the node on top of the stack; at the root it is null, which
    // makes key building use the namespace.
    return this.peekExtractNode() != null ? this.getExtract().getNode(this.peekExtractNode()).getFace() : null;
  }

  private String toClassName(String name) {
    // Upper-cases only the first letter: "order" gives "Order", "x" gives "X", and an empty string
    // stays empty.
    return name.length() > 1 ? name.substring(0, 1).toUpperCase().charAt(0)+name.substring(1) : name.toUpperCase();
  }

  private String toMemberName(String name) {
    // Lower-cases only the first letter: "Amount" gives "amount".
    return name.length() > 1 ? name.substring(0, 1).toLowerCase().charAt(0)+name.substring(1) : name.toLowerCase();
  }

//-----------------------------------------------------------------------------
}  // Extractor
//-----------------------------------------------------------------------------
