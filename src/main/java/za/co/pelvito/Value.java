package za.co.pelvito;

import za.co.pelvito.meta.MetaNode;

/**
 * Values of enumerated attributes.
 */
public class Value<T> extends MetaNode implements IValue<T> {

  /**
   * Meta keys of the value types, in the same "za.co.pelvito." form as the atom keys.
   */
  public static final String C_BIT_VALUE = "za.co.pelvito.C_BIT_VALUE";
  public static final String C_EID_VALUE = "za.co.pelvito.C_EID_VALUE";
  public static final String C_INT_VALUE = "za.co.pelvito.C_INT_VALUE";
  public static final String C_TXT_VALUE = "za.co.pelvito.C_TXT_VALUE";

  IKey key;

  public IKey getKey() {
    return key;
  }

  public void setKey(IKey key) {
    this.key = key;
  }

  public String getCode() {
    return super.getMetaKey().id();
  }

  public String getLabel() {
    return super.getCaption();
  }

  /**
   * Unchecked cast of the "value" entry; a wrong stored type only fails at the caller.
   */
  public T getValue() {
    return (T)get("value");
  }
}
