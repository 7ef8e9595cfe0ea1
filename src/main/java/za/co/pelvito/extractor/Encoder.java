/*
 * Writes an extract graph to an IEncoder while a Traversal walks it. Each node opens an element
 * named after its ExtractKey, then writes its key and its class meta. Each member opens an element
 * named after its meta node, then writes its meta and its value. writeMeta adds a meta attribute
 * only when the full meta jacket is enabled.
 */
package za.co.pelvito.extractor;

import za.co.pelvito.IKey;
import za.co.pelvito.IMember;
import za.co.pelvito.Interface;
import za.co.pelvito.atoms.EIDAtom;
import za.co.pelvito.graph.Handler;
import za.co.pelvito.imeta.IMetaKey;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.meta.MetaBase;
import za.co.pelvito.serialize.IEncoder;

//-----------------------------------------------------------------------------
public class Encoder extends Handler<Traversal> {
//-----------------------------------------------------------------------------

  public Encoder(IEncoder encoder) {
    super(encoder);
  }

  @Override
  protected void serializeNode(Traversal t, String parentName) {
    try {
      Extract tree = (Extract) t.getGraph();
      IKey key = t.peek();
      // The traversal's current key must be an ExtractKey, because its name becomes the element
      // name.
      writeStart(((ExtractKey) key).getName());
      writeKey(key);
      writeMeta(tree.getNode(key).getFace().getMetaKey()); 
    } 
    catch (Exception e) {
      throw new RuntimeException("Encoder: serializeNode " + t.peek() + " failure!", e);
    }
  }

  @Override
  protected void serializeMember(Object meta, Object val) {
    try {
      // A meta key is resolved to its registered meta node so the node's name can label the
      // element; any other meta object is labelled by toString.
      if (meta instanceof IMetaKey)
        meta = ((MetaBase) ((IMetaKey) meta).context()).getMetaNodes().get(((IMetaKey) meta));
      if (meta instanceof IMetaNode)
        writeStart(((IMetaNode) meta).getName());
      else writeStart(meta.toString());
      // A key value is written as a key only when the meta is an EID atom.
      if (val instanceof IKey && meta instanceof EIDAtom)
        writeKey((IKey) val);
      writeMeta(meta);
      writeValue(val, false);
    }
    catch (Exception e) {
      throw new RuntimeException("Marshaller: serializeMember(" + meta + ", " + val + ") failure!", e);
    }
  }

  @Override
  protected void writeMeta(Object meta) {
    if (getFullMetaJacket()) {
      if (meta instanceof IMetaKey)
        meta = ((MetaBase) ((IMetaKey) meta).context()).getMetaNodes().get(((IMetaKey) meta));
      // A member contributes the meta key of its type, so an atom is tagged with its type
      // interface rather than with itself.
      if (meta instanceof IMember)
        meta = ((IMember) meta).getType();
      if (meta instanceof Interface) {
        encoder.writeAttribute("meta", ((Interface) meta).getMetaKey());
      }
    }
  }

//-----------------------------------------------------------------------------
} // Encoder
//-----------------------------------------------------------------------------
