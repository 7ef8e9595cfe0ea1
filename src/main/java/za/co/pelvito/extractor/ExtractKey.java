/*
 * A volatile key for extract nodes. It takes its id and context from the session's next volatile
 * key and can point back to a source key through its referent. It also carries a name, which the
 * encoder uses. clone keeps the id, context, name and referent.
 */
package za.co.pelvito.extractor;

import za.co.pelvito.IKey;
import za.co.pelvito.net.Key;

//-----------------------------------------------------------------------------
public final class ExtractKey extends Key {
//-----------------------------------------------------------------------------

  IKey    referent;
  String  name;
  
  public ExtractKey(Extract extract) {
    this(extract.getSession().nextVolatileKey());
  }

  public ExtractKey(Extract extract, IKey refKey) {
    this(extract.getSession().nextVolatileKey());
    setReferent(refKey);
  }

  /**
   * Copies the id and context from the given key; clone uses this to keep the same identity.
   */
  private ExtractKey(IKey key) {
    super(key.id(), key.context());
  }
  
  @Override
  public boolean isVolatile() { return true; }
  
  public IKey getReferent() {
    return this.referent;
  }

  public void setReferent(IKey key) {
    this.referent = key;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public ExtractKey clone() {
    ExtractKey key = new ExtractKey(this);
    key.setName(this.getName());
    key.setReferent(this.getReferent());
    return key;
  }

//-----------------------------------------------------------------------------
} // ExtractKey
//-----------------------------------------------------------------------------
