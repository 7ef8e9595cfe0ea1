/*
 * Holds one vCard property in public fields and keeps the whole value text and its ';'-split
 * component list in step. setValue splits the text, setValues joins the components, and the
 * constructor goes through one of them. Parameters, types and groups are copied into new
 * collections on construction and in setTypes. Matching compares name and types without case, and
 * equality compares every field except the component list.
 */
package za.co.pelvito.vcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One vCard property as parsed or built: name, type parameters, other parameters, groups and
 * its value, both as the whole text and as its ';'-separated components.
 */
public class PropertyNode implements IVProperty {

  public String propName;
  public String propValue;
  public List<String> propValue_vector;
  public byte[] propValue_bytes;
  public Map<String, String> paramMap;
  /**
   * Kept as a LinkedHashSet by the constructor and setTypes, so types stay in insertion order,
   * which is the order VCardComposer writes them in.
   */
  public Set<String> paramMap_TYPE;
  public Set<String> propGroupSet;

  public PropertyNode() {
    this(null, null, null, null, null, null, null);
  }

  /**
   * Either value or values may be null: the missing one is derived from the other.
   */
  public PropertyNode(String name, String value, List<String> values, byte[] bytes, Map<String, String> params,
      Set<String> types, Set<String> groups) {
    this.propName = name;
    this.propValue_bytes = bytes;
    this.paramMap = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
    this.paramMap_TYPE = types == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(types);
    this.propGroupSet = groups == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(groups);
    // When both values and value are given, values is used and value is ignored.
    if (values != null)
      setValues(values);
    else
      setValue(value);
  }

  public String getName() {
    return propName;
  }

  public Set<String> getTypes() {
    return paramMap_TYPE;
  }

  public void setTypes(Set<String> types) {
    paramMap_TYPE = types == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(types);
  }

  public void setTypes(String... types) {
    setTypes(types == null ? null : new LinkedHashSet<String>(Arrays.asList(types)));
  }

  public String getValue() {
    return propValue;
  }

  public void setValue(String value) {
    propValue = value;
    propValue_vector = new ArrayList<String>();
    if (value != null)
      propValue_vector.addAll(Arrays.asList(value.split(";", -1)));
  }

  public List<String> getValues() {
    return propValue_vector;
  }

  public void setValues(List<String> values) {
    // Null entries become empty strings in the text but stay null in the list, so ["Doe", "John",
    // null] gives "Doe;John;". A null list leaves propValue null and an empty list.
    propValue_vector = values == null ? new ArrayList<String>() : new ArrayList<String>(values);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < propValue_vector.size(); i++) {
      if (i > 0)
        sb.append(';');
      sb.append(propValue_vector.get(i) == null ? "" : propValue_vector.get(i));
    }
    propValue = values == null ? null : sb.toString();
  }

  public void setValues(String... values) {
    setValues(values == null ? null : Arrays.asList(values));
  }

  public boolean match(String name, String... types) {
    return match(name, types == null ? null : new LinkedHashSet<String>(Arrays.asList(types)));
  }

  /**
   * Names compare without case; every given type must be among this property's types (no types
   * given matches any).
   */
  public boolean match(String name, Set<String> types) {
    // A node without a name never matches. A varargs call with no types passes an empty set, which
    // matches any types.
    if (propName == null || !propName.equalsIgnoreCase(name))
      return false;
    if (types == null)
      return true;
    for (String type : types)
      if (!containsIgnoreCase(paramMap_TYPE, type))
        return false;
    return true;
  }

  private static boolean containsIgnoreCase(Set<String> set, String value) {
    for (String s : set)
      if (s.equalsIgnoreCase(value))
        return true;
    return false;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof PropertyNode))
      return false;
    PropertyNode other = (PropertyNode) obj;
    // propValue_vector is not compared, and the byte arrays compare by content.
    return eq(propName, other.propName) && eq(propValue, other.propValue) && paramMap_TYPE.equals(other.paramMap_TYPE)
        && paramMap.equals(other.paramMap) && propGroupSet.equals(other.propGroupSet)
        && Arrays.equals(propValue_bytes, other.propValue_bytes);
  }

  private static boolean eq(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public int hashCode() {
    // Uses only name and value, both of which take part in equals, so equal nodes hash alike.
    return (propName == null ? 0 : propName.hashCode()) * 31 + (propValue == null ? 0 : propValue.hashCode());
  }

  @Override
  public String toString() {
    // Produces text such as "TEL[CELL]:555", using the type set's own toString.
    return propName + paramMap_TYPE + ":" + propValue;
  }
}
