/*
 * Turns a parser's callbacks into a list of VNode records, each holding the PropertyNodes read for
 * one card. The parser must call startRecord, then for each property startProperty, its name,
 * groups, parameters and values, then endProperty, and finally endRecord. The current record and
 * property are shared between these calls. The property setters dereference property, so they must
 * come after startProperty. A record joins vNodeList as soon as it starts, with parseStatus 1
 * until endRecord sets it to 0.
 */
package za.co.pelvito.vcard;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link VNode} with its {@link PropertyNode}s for every card the parser reports.
 * TYPE parameter values become the property's types; other parameters go to its parameter map.
 */
public class VDataBuilder implements VBuilder {

  public static final String DEFAULT_CHARSET = "UTF-8";

  public List<VNode> vNodeList = new ArrayList<VNode>();

  private VNode current;
  private PropertyNode property;
  private String paramType;

  public void start() {
  }

  public void end() {
  }

  public void startRecord(String type) {
    current = new VNode();
    current.VName = type;
    current.parseStatus = 1;
    vNodeList.add(current);
  }

  public void endRecord() {
    if (current != null)
      current.parseStatus = 0;
    current = null;
  }

  public void startProperty() {
    property = new PropertyNode();
    // Clears the parameter type so that a type left by the previous property cannot label this
    // property's first untyped value.
    paramType = null;
  }

  public void endProperty() {
    // A property that never received a name is dropped rather than added to the record.
    if (current != null && property != null && property.propName != null)
      current.propList.add(property);
    property = null;
  }

  public void propertyGroup(String group) {
    property.propGroupSet.add(group);
  }

  public void propertyName(String name) {
    property.propName = name;
  }

  public void propertyParamType(String type) {
    paramType = type;
  }

  public void propertyParamValue(String value) {
    // A value with no parameter type before it counts as a TYPE value, as does one typed TYPE in
    // any case; other types are keyed in upper case.
    if (paramType == null || "TYPE".equalsIgnoreCase(paramType))
      property.paramMap_TYPE.add(value);
    else
      property.paramMap.put(paramType.toUpperCase(), value);
  }

  public void propertyValues(List<String> valueList) {
    property.setValues(valueList);
  }
}
