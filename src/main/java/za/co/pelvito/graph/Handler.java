/*
 * Abstract serializer that turns graph traversal callbacks into nested elements written through an
 * IEncoder. pushGraph opens a "graph" element, and each node-level push opens an element via
 * serializeNode with a tag naming its role. The matching pop or popGraph closes it. Subclasses
 * supply serializeNode and serializeMember; writeValue and the iterate helpers recurse through
 * arrays, maps and iterables, closing one element after each member.
 */
package za.co.pelvito.graph;

import java.util.Map;

import za.co.pelvito.IKey;
import za.co.pelvito.INode;
import za.co.pelvito.IValue;
import za.co.pelvito.igraph.IHandler;
import za.co.pelvito.igraph.ITraversal;
import za.co.pelvito.imeta.IMetaKey;
import za.co.pelvito.serialize.IEncoder;

public abstract class Handler<T extends ITraversal> extends za.co.pelvito.serialize.Handler<T> implements IHandler<T>{

  protected IEncoder encoder = null;
  
  public Handler(IEncoder encoder) {
    super();
    this.encoder = encoder;
  }

  /**
   * True only when every bit of FULL_META_JACKET is set in getMode(); with a flag value of 4, mode
   * 6 passes and mode 2 fails.
   */
  public boolean getFullMetaJacket() {
    return (getMode() & FULL_META_JACKET) == FULL_META_JACKET;
  }
  
  @Override
  public void pushGraph(T traversal) {
    writeStart("graph");
  }

  @Override
  public void popGraph(T traversal) {
    writeEnd(); // graph 
  }

  @Override
  public void pushVertex(T traversal) {
    serializeNode(traversal, "vertex");
  }

  @Override
  public void pushAspect(T traversal) {
    serializeNode(traversal, "aspect");
  }

  @Override
  public void pushEdge(T traversal) {
     serializeNode(traversal, "edge");
  }
  
  /**
   * Referents use the same "node" tag as plain nodes, so the output does not tell them apart by
   * tag.
   */
  @Override
  public void pushReferent(T traversal) {
    serializeNode(traversal, "node");
  }

  @Override
  public void pushNode(T traversal) {
    serializeNode(traversal, "node");
  }

  @Override
  public void pushAtom(T traversal, Object predicate, Object child) {
    serializeMember(predicate, child);
  }

  /**
   * Closes whatever element the preceding push opened; the encoder relies on pushes and pops
   * staying paired.
   */
  @Override
  public void pop(T traversal) {
    writeEnd(); // node
  }
  
  protected abstract void serializeNode(T traversal, String tag);
  
  protected abstract void serializeMember(Object predicate, Object data);
  
  protected void writeStart(String tag) {
    encoder.writeStartElement(tag);
  }
  
  protected void writeKey(IKey key) {
    encoder.writeAttribute("id", key.toString());
  }
  
  /**
   * The predicate's type picks the attribute name: meta keys become "meta", strings "name",
   * integers "ordinal". A null writes nothing and any other type throws.
   */
  protected void writeMeta(Object predicate) {
    if(predicate instanceof IMetaKey) encoder.writeAttribute("meta", predicate.toString());
    else if (predicate instanceof String) encoder.writeAttribute("name", predicate.toString());
    else if (predicate instanceof Integer) encoder.writeAttribute("ordinal", predicate.toString());
    else if (predicate != null) throw new RuntimeException("Unsupported scalar key type: " + predicate.getClass());
  }
  
  /**
   * When simple is set, data is written as content directly. Otherwise arrays, maps and iterables
   * recurse member by member, an IValue is written as the name of its resolved meta key, and
   * anything else falls back to content.
   */
  protected final void writeValue(Object data, boolean simple) throws Exception {
    if(simple) encoder.writeContent(data);
    else if(data instanceof Object[]) {
      iterate((Object[])data);
    } else if(data instanceof Map) {
      iterate((Map)data);
    } else if(data instanceof Iterable) {
      iterate((Iterable)data);  
    } else if(data instanceof IValue) {
      encoder.writeContent(((IValue)data).getMetaKey().resolve().getName());
    }
    else encoder.writeContent(data);
  }
  
  protected final void iterate(Iterable list) {
    for (Object subData : list) {
      // A member that is an INode is keyed by its face; all other members are passed with a null
      // key, which writeMeta skips.
      if(subData instanceof INode) {
        serializeMember(((INode)subData).getFace(), subData);
      } else serializeMember(null, subData);
      // serializeMember opens one element per member, and it is closed here.
      writeEnd();
    }
  }
  
  protected final void iterate(Object[] array) {
    for (int i=0;i<array.length;i++) {
      // Null slots are skipped but indices keep their positions, so [a, null, c] writes members
      // with ordinals 0 and 2.
      if(array[i] == null) continue;
      Object subData = array[i];
      serializeMember(i, subData);
      writeEnd();
    }
  }
  
  protected final void iterate(Map map) {
    for (Object fact : map.keySet()) {
      // Entries with null values produce no element at all.
      if(map.get(fact) == null) continue;
      Object subData = map.get(fact);
      serializeMember(fact, subData);
      writeEnd();
    }
  }
  
  protected final void writeEnd() {
    encoder.writeEndElement();
  }
  
}
