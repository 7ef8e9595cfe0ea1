package za.co.pelvito;

import java.sql.Timestamp;

import za.co.pelvito.meta.MetaRuntimeException;

/**
 * Interface to Instance (Node, Aspect, Context)
 */
public interface IInstance
{
  /**
   * Get the CubeNode's IKey
   * @return IKey
   */
  IKey getKey();

  /**
   * Set the CubeNode's IKey
   * @param iKey IKey
   */
  void setKey(IKey iKey);

  /**
   *
   * @return ICache
   */
  ICache getCache();

  /**
   *
   * @param base ICache
   */
  void setCache(ICache base);

  /**
   * Declaring (or identifiedInterface) Interface
    * @return Interface
   */
  Interface getFace();

  /**
   * Set the identifiedInterface Interface
   * @param iFace Interface
   */
  void setFace(Interface iFace);

  /**
   *
   * @return IMeta
   */
  IMeta meta();
  
  /**
   * Test the Node invalidated state
   * @return boolean
   */
  boolean isValid();
  
  // Accessor and Mutator methods

  /**
   * Get the value of a single instance iACC
   * @param atom IAtom
   * @return Object
   */
  public Object getValue(IAtom atom);

  /**
   * Set the value of a single instance iACC
   * @param atom IAtom
   * @param value Object
   */
  public void setValue(IAtom atom, Object value);

  /**
   * Get the bit values as a long
   * @param atom IAtom
   * @return long
   */
  public long getBits(IAtom atom);

  /**
   * Get the bit values as a long
   * @param atom IAtom
   * @param defaultValue long
   * @return long
   */
  public long getBits(IAtom atom, long defaultValue);

  /**
   * Set the bit values for a long
   * @param atom IAtom
   * @param flags long
   * @param mask long
   */
  public void setBits(IAtom atom, long flags, long mask);

  /**
   * Get the value as a Double
   * @param atom IAtom
   * @return Double
   */
  public Double getDouble(IAtom atom);

  /**
   * Get the value as a Timestamp
   * @param atom IAtom
   * @return Timestamp
   */
  public Timestamp getHorizon(IAtom atom);


  /**
   * Get the enumerated value for the iACC
   * @param atom IAtom
   * @return IValue
   */
  public IValue getEnum(IAtom atom);

  /**
    * Get the value as an Integer
    * @param atom IAtom
    * @return Integer
    */
  public Integer getInteger(IAtom atom);

  /**
   * Get the value as an IKey enumerated to a valid IKey
   * @param atom IAtom
   * @return IKey
   */
  public IKey getKey(IAtom atom);

  /**
   * Get the value as a Long
   * @param atom IAtom
   * @return Long
   */
  public Long getLong(IAtom atom);

  /**
   * Get the value as a String
   * @param atom IAtom
   * @return String
   */
  public String getString(IAtom atom);

  /**
   * Get the object value of atom identifiedInterface by name
   * @param atomName String
   * @return Object
   * @throws MetaRuntimeException
   */
  public <T> T getValue(String atomName) throws MetaRuntimeException;

  /**
   * Set the object value of atom identifiedInterface by name
   * @param atomName String
   * @param value Object
   * @throws MetaRuntimeException
   */
  public void setValue(String atomName, Object value) throws MetaRuntimeException;

  /**
   * Get the enumerated bit flags for the ACC
   * @param atomName String
   * @return long
   */
  public long getBits(String atomName);

  /**
   * Get the enumerated bit flags for a atomName enforcing defaultValue
   * @param atomName String
   * @param defaultBits long
   * @return long
   */
  public long getBits(String atomName, long defaultBits);

  /**
   * Set the flags on atomName
   * @param atomName String
   * @param flags long
   * @param mask long
   */
  public void setBits(String atomName, long flags, long mask);

  /**
   * Get a atomName Double value
   * @param atomName String
   * @return Double
   */
  public Double getDouble(String atomName);

  /**
   * Return the default enumerated value
   * @param atomName String
   * @return IValue
   */
  public IValue getEnum(String atomName);

  /**
   * Get a atomName Timestamp value
   * @param atomName String
   * @return Timestamp
   */
  public Timestamp getHorizon(String atomName);

  /**
   * Get a atomName Integer value
   * @param atomName String
   * @return Integer
   */
  public Integer getInteger(String atomName);

  /**
   * Get a atomName Key value
   * @param atomName String
   * @return IKey
   */
  public IKey getKey(String atomName);

  /**
   * Get a atomName Long value
   * @param atomName String
   * @return Long
   */
  public Long getLong(String atomName);

  /**
   * Get a atomName String value
   * @param atomName String
   * @return String
   */
  public String getString(String atomName);

  /**
   * Attributes are per-instance annotations kept apart from atom values.
   */
  public <T> T getAttribute(String name);

  /**
   * defaultValue is returned when the attribute is absent.
   */
  public <T> T getAttribute(String name, T defaultValue);

  public void setAttribute(String name, Object value);

  /**
   * Return the result of calling getString(atomName).equals(value)
   * @param atomName String
   * @param value String
   * @return boolean
   * @throws MetaRuntimeException
   */
  public boolean metaEquals(String atomName, String value) throws MetaRuntimeException;

  /**
   *
   * @param iAtom IAtom
   * @param value String
   * @return boolean
   * @throws MetaRuntimeException
   */
  public boolean metaEquals(IAtom iAtom, String value) throws MetaRuntimeException;

  /**
   * Get the String for the Instance
   * @return String
   */
  public String getText();

  /**
   * Clone the instance
   * @return Object
   */
  public <T extends IInstance> T clone(ICache cache) throws CloneNotSupportedException;

  /**
   * Compared against the interface, following its super chain.
   */
  public boolean isInstanceOf(Interface expect);

  public boolean isInstanceOf(String id);

}
