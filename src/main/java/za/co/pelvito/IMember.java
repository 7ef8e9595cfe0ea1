package za.co.pelvito;

import za.co.pelvito.imeta.IMetaNode;

/**
 *
 * NOTE:
 * Required an IKey ID for the ACC to facilitate field (element) reuse in meta classes:
 * 1) In the COM world, two members (elements) in two meta classes (interfaces) may share the same
 * field ID, were the client passes a member ID to the field, the field
 * would create the ACC based on the provided member ID and return the corresponding instance value to the client object
 * 2) We require the ability to add a single implementation for an interface, across all interfaces that implement
 * the interface. That said, a single field was implemented across all interfaces that implement a single inherited interface.
 * For this to work, the requirement is for field to - for a single instance of the field - support multiple
 * member values, each inheriting the field Java Type. The is dangerous, but facilities a single implementation (code).
 * NOTE a single implementation is not just limited to the field, but also the constants
 *
 */
public interface IMember extends IMetaNode
{
  /**
   * Attribute bit flags; each value is a distinct power of two so they combine with OR.
   */
  public static final int AB_IKEY = 0x00000001;
  
  /**
   * isPrimitive is true when valueClass is number
  */
  public static final int AB_PRIMITIVE = 0x00000002;


  /**
   * Modifier 'Value' applies to an element explicitly created
   * to hold the Value Object value for an IMember.
   * An element with 'Value' bit establishes a one to one to
   * a IMember; which is implicitly declared to have the same
   * valueType data type
   */
  public static final int AB_VALUE   = 0x00000008;
 
  /**
   * Mask for binary member value
   */
  public static final int AB_BINARY  = 0x00000010;


  /**
   * Mask for encoded member value
   */
  public static final int AB_ENCODED = 0x00000020;


  /**
   * Default value, if not found on the supplied instance
   * @return Object
   */
  Object getDefault(IKey eKey);


  /**
   * Used by getDefault when the instance holds no value.
   */
  void setDefault(Object defaultValue);

  /**
   * Volatile values are not persisted on instance store
   */
  public boolean isVolatile();
  
  
  /**
   * Marks the member as not persisted on store.
   */
  public void setVolatile(boolean AB_FLAG);
  

  /**
   * IKey | IMap
   * @return boolean
  */
  boolean isBinary();

  /**
   * Test if the class or one of its ancestors is compliant
   * with List<?>
  */
  public boolean isList();
  
  /**
   * Map<K,V,...T>
   * @return boolean
  */
  boolean isMap();

  /**
   * Test if the class or one of its ancestors is compliant
   * with Set<?>
  */
  public boolean isSet();

  /**
   *
   * @return boolean
   */
  boolean isIKey();

  /**
   * isValue = isBit | isEnum
   * isNumber = isBit | isDouble | isInteger | isLong
   * Test applies to some aspect of a property IValue, for example,
   * if a atom is part of an list it can be boolean (as a delegate for bit field),
   * an enumeration, function, or numeric value == ...
   * @return boolean
  */
  boolean isPrimitive();

  /**
   * Combination object - an object have both member and element, such as OutNode
  */
  public boolean isComposite();
  
  public boolean isReference();

  /**
   * isValue = isBit | isEnum, which maps to the reference class IValue
   * @return boolean
  */
  boolean isValue();
  
  /**
   * Return the implementation Class for the instance member
   * based the supplied Java class; which must declare
   * a supported static empty constructor
   * @return Class
   */
  public Class getValueClass();
  
  /**
   *
   * @param objClass Class
   */
  public void setValueClass(Class objClass);
  
  /**
   * Return the property valueType implementation construct
   *  @see IAtom
   */
  public int getValueType();

  /**
   * Set the property valueType
   * @param valueType int
   */
  public void setValueType(int valueType);
  
  /**
   * Return the XML Schema type (data type)
   * @return String
   */
  public String getXSType();

  /**
   * Return the Interface with META_VALUE_TYPE_COMPOSITE for this element
   * @return Interface
   */
  public Interface getType();
  
  
  /**
   *
   * @param iface Interface
   */
  void setType(Interface iface);

  /**
   * Convert the textValue to an appropriate value
   * @param textValue String
   * @return Object
   */
  public Object parse(String textValue);

  /**
   * Converts a value that is not text into this member's value class.
   */
  public Object parse(Object objValue);

  /**
   * mutable and immutable convert between the editable and shared forms of a value.
   */
  public Object mutable(Object objValue);

  public Object immutable(Object objValue);

  /**
   * Return true if element can be modified
   * @return boolean
   */
  boolean isEditable();

  /**
   * Return true if the object is a valid value for this member
   * @param object Object
   * @return boolean
   */
  boolean isValid(Object object);

}
