/*
 * The meta space that maps names to interfaces, atoms, enumerations and values. Its string
 * constants name the attributes and node kinds used in meta definitions. Each lookup comes in a
 * plain get form and an asserted form that declares MetaRuntimeException.
 */
package za.co.pelvito;

import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.IMetaSpace;
import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.meta.MetaRuntimeException;

/**
 * Application system model for the generation of conceptual Java classes
 * declared as iInterfaces
 */
public interface IMeta extends IMetaSpace
{
  /**
   * Attribute names. ATTR_START and ATTR_END hold the same strings as the "start" and "end"
   * attributes Context reads, and ATTR_KEY shares the value "key" with META_KEY.
   */
  public static final String ATTR_KEY = "key";
  public static final String ATTR_CID = "cid";
  public static final String ATTR_START = "start";
  public static final String ATTR_END = "end";
  public static final String ATTR_ENUM = "enum";
  

  /**
   * Names of the structural kinds of meta node.
   */
  public static final String META_ATOMS   = "atoms";
  public static final String META_CLASS   = "class";
  public static final String META_EDGE    = "edge";
  public static final String META_EDGES    = "edges";
  public static final String META_KEY     = "key";
  public static final String META_MEMBER  = "member";
  public static final String META_VALUE   = "value";
  
  /**
   * Value kinds: bit flags, enumerations and sets.
   */
  public static final String META_BIT     = "bit";
  public static final String META_ENUM     = "enum";
  public static final String META_SET     = "set";
  
  /**
   * Atom value types.
   */
  public static final String META_ATOM    = "atom";
  public static final String META_BITS    = "bits";
  public static final String META_BLOB    = "blob";
  public static final String META_BYTES   = "bytes";
  public static final String META_DATE    = "date";
  public static final String META_DOUBLE  = "double";
  public static final String META_EID     = "eid";
  public static final String META_ELEM    = "elem";
  public static final String META_ENCODED = "encoded";
  public static final String META_INT = "int";
  /**
   * META_LABEL, META_REF and META_TEXT are the three tags Clazz.getTextAtoms uses to pick its text
   * atoms.
   */
  public static final String META_LABEL     = "label";
  public static final String META_REF     = "ref";
  public static final String META_TAGS    = "tags";
  public static final String META_TEXT     = "text";
  public static final String META_URI     = "uri";
  public static final String META_URL     = "url";
  public static final String META_UUID    = "uuid";
  
  /**
   * Collection value types.
   */
  public static final String META_LIST    = "list";
  public static final String META_MAP     = "map";
  
  /**
   * Names for query and result shapes.
   */
  public static final String META_CUBE     = "cube";
  public static final String META_DIMENSION     = "dimension";
  public static final String META_SELECT     = "select";
  public static final String META_ORDER     = "order";
  public static final String META_MODEL     = "model";
  
  public static final String META_FILTER = "filter";


  /**
   * Clazz.getImplementations scans every interface returned here.
   */
  Iterable<Interface> getInterfaces();
 
  /**
   * Clazz.forName and Clazz.getInterface both delegate to this asserted lookup.
   */
  Interface assertedInterface(String name) throws MetaRuntimeException;
 
  /**
   * Get the iInterface from the super model
   * @param id String
   * @return Interface
   */
  Interface getInterface(String id);

  Iterable<IAtom> getAtoms();
  
  IAtom getAtom(String id);

  IAtom assertedAtom(String id) throws MetaRuntimeException;

  IEnumeration getEnumeration(String id);

  IEnumeration assertedEnumeration(String id) throws MetaRuntimeException;

  Iterable<IValue> getValues();

  /**
   * Unlike the other lookups, this pair returns the Value class rather than an interface type.
   */
  Value assertedValue(String id) throws MetaRuntimeException;

  Value getValue(String id);

  /**
   * Generic lookup by name that declares the checked MetaException rather than the runtime one.
   */
  IMetaNode getMetaNode(String name) throws MetaException;
}
