/*
 * Holds a vCard either as encoded text or as a parsed VNode, and turns one into the other only
 * when needed: the text is parsed on the first node access, and the node is composed back into
 * text when no matching cached text exists. Each add, set or remove works on the node and clears
 * the cached text, so later encoding reflects the change. The version comes from judging the text,
 * or defaults to the 2.1 constant for a card built from a node.
 */
package za.co.pelvito.vcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VCard implements IVCard {
  public static final int VERSION_VCARD21_INT = 1;
  public static final int VERSION_VCARD30_INT = 2;

  /**
   * Version of the cached text; getEncodedVCard returns that text unchanged only when the
   * requested version equals this one.
   */
  private int version;
  private String encoding = VDataBuilder.DEFAULT_CHARSET;
  private VNode vcardNode;
  /**
   * Cached encoded form; null after any property change, so encoding then recomposes from the
   * node.
   */
  private String vcardString;

  public VCard() {
    this(new VNode());
  }
  
  public VCard(VNode vcardNode) {
    this.vcardNode = vcardNode;
    this.version = VERSION_VCARD21_INT;
  }
  
  /**
   * The node stays null until getVCardNode parses this string.
   */
  public VCard(String vcardString) {
    this.vcardString = vcardString;
    this.version = VCardParser.JudgeVersion(vcardString);
  }

  public VCard(List<String> properties) {
    this(properties.toArray(new String[properties.size()]));
  }
  
  public VCard(String[] properties) {
    // Overwritten two lines below by the version judged from the composed text.
    this.version = VERSION_VCARD21_INT;
    this.vcardString = VCardComposer.createVCard(properties);
    this.version = VCardParser.JudgeVersion(vcardString);
  }
  
  @Override
  public VNode getVCardNode() {
    // Parses once; if parse returns false, the node stays null and a later call parses again.
    if (vcardNode == null && vcardString != null) {
      try {
        VDataBuilder builder = new VDataBuilder();
        VCardParser vCardParser = new VCardParser();
        if (vCardParser.parse(vcardString, getEncoding(), builder)) {
          // Only the first node built is kept, so any further cards in the text are ignored.
          vcardNode = builder.vNodeList.get(0);
        }
      } catch (Exception e) {
        // Checked parser failures are rethrown unchecked, so callers of this accessor need no
        // throws clause.
        throw new RuntimeException(e);
      }
    }
    return vcardNode;
  }

  @Override
  public String getEncodedVCard() {
    return getEncodedVCard(getVersion());
  }  
  
  @Override
  public String getEncodedVCard(int version) {
    // Example: a card read from text judged as 2.1 and asked for VERSION_VCARD30_INT skips the
    // cache and is composed from the node.
    if (this.version == version && vcardString != null) {
      return vcardString;
    } else if (getVCardNode() != null) {
      try {
        return new VCardComposer().createVCard(getVCardNode(), version);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    } else {
      return null;
    }
  }  
  
  @Override
  public List<String> getEncodedProperties() {
    return getEncodedProperties(getVersion());
  }

  @Override
  public List<String> getEncodedProperties(int version) {
    VCardComposer composer = new VCardComposer();
    List<String> encodedProperties = new ArrayList<String>();
    // One encoded line per property, in list order; this needs a non-null node, so a card whose
    // text failed to parse cannot get here.
    for (IVProperty vProperty : getVCardNode().propList) {
      encodedProperties.add(composer.encodePropertyNode(vProperty, version));
    }
    return encodedProperties;
  }

  @Override
  public String toString() {
    return getEncodedVCard(getVersion());
  }
  
  @Override
  public int getVersion() {
    return version;
  }

  @Override
  public String getEncoding() {
    return encoding;
  }
  
  @Override
  public String getAdrHome() {
    return getValue("ADR", "HOME");
  }

  @Override
  public void setAdrHome(String propertyValue) {
    setProperty("ADR", new String[] { "HOME" }, propertyValue, null);
  }
  
  @Override
  public String getAdrWork() {
    return getValue("ADR", "WORK");
  }

  @Override
  public void setAdrWork(String propertyValue) {
    setProperty("ADR", new String[] { "WORK" }, propertyValue, null);
  }
  
  @Override
  public String getAdrPostal() {
    return getValue("ADR", "POSTAL");
  }

  @Override
  public void setAdrPostal(String propertyValue) {
    setProperty("ADR", new String[] { "POSTAL" }, propertyValue, null);
  }

  @Override
  public String getTelFax() {
    return getValue("TEL", "FAX");
  }

  @Override
  public void setTelFax(String propertyValue) {
    setProperty("TEL", new String[] { "FAX" }, propertyValue, null);
  }
  
  @Override
  public String getTelCell() {
    return getValue("TEL", "CELL");
  }

  @Override
  public void setTelCell(String propertyValue) {
    setProperty("TEL", new String[] { "CELL" }, propertyValue, null);
  }
  
  @Override
  public String getTelHome() {
    return getValue("TEL", "HOME");
  }

  @Override
  public void setTelHome(String propertyValue) {
    setProperty("TEL", new String[] { "HOME" }, propertyValue, null);
  }
  
  @Override
  public String getTelWork() {
    return getValue("TEL", "WORK");
  }

  @Override
  public void setTelWork(String propertyValue) {
    setProperty("TEL", new String[] { "WORK" }, propertyValue, null);
  }
  
  @Override
  public String getEMail() {
    return getValue("EMAIL");
  }

  @Override
  public void setEmail(String propertyValue) {
    // A null array is passed on as a null set, the same way the other array overloads convert it.
    setProperty("EMAIL", (String[]) null, propertyValue, null);
  }

  /**
   * Returns the value of the first match that getProperties yields, which is a PREF-typed one when
   * any exists.
   */
  protected String getValue(String contactMethod, String... methodTypes) {
    IVProperty property = getProperty(contactMethod, methodTypes);
    return property == null ? null : property.getValue();
  }
  
  protected List<String> getValues(String contactMethod, String... methodTypes) {
    IVProperty property = getProperty(contactMethod, methodTypes);
    return property == null ? null : property.getValues();
  }
  
  @Override
  public IVProperty getProperty(String propertyName, Set<String> parameterValues) {
    List<IVProperty> vProperties = getProperties(propertyName, parameterValues);
    // An empty match list yields null, not an exception.
    return vProperties.size() > 0 ? vProperties.get(0) : null;
  }

  @Override
  public IVProperty getProperty(String propertyName, String... parameterValues) {
    return getProperty(propertyName, parameterValues == null ? null : new HashSet<String>(Arrays.asList(parameterValues))); 
  }
  
  @Override
  public IVProperty setProperty(String propertyName, Set<String> parameterValues, String propertyValue, List<String> propertyValueList) {
    // Every matching property is removed before one new one is appended, so the name and
    // parameters end up with a single value; for example setTelCell drops all TEL properties that
    // match CELL, PREF ones included.
    removeProperties(getProperties(propertyName, parameterValues));
    return addProperty(propertyName, parameterValues, propertyValue, propertyValueList);
  }

  public IVProperty setProperty(String propertyName, String[] parameterValues, String propertyValue, List<String> propertyValueList) {
    return setProperty(propertyName, parameterValues == null ? null : new HashSet<String>(Arrays.asList(parameterValues)), propertyValue, propertyValueList);
  }
  
  @Override
  public List<IVProperty> getProperties(String propertyName, Set<String> parameterValues) {
    List<IVProperty> vProperties = new ArrayList<IVProperty>();
    for (IVProperty vProperty : getVCardNode().propList) {
      if (vProperty.match(propertyName, parameterValues)) {
        // PREF matches are pushed to the front one by one, so the last PREF found comes first.
        // Example: matches a, PREF b, PREF c in list order come back as c, b, a.
        if (vProperty.getTypes().contains("PREF")) {
          vProperties.add(0, vProperty);
        } else {
          vProperties.add(vProperty);
        }
      }
    }
    return vProperties;
  }

  @Override
  public List<IVProperty> getProperties(String propertyName, String... parameterValues) {
    return getProperties(propertyName, parameterValues == null ? null : new HashSet<String>(Arrays.asList(parameterValues)));
  }  
  
  @Override
  public IVProperty addProperty(String propertyName, Set<String> parameterValues, String propertyValue, List<String> propertyValueList) {
    IVProperty propertyNode = new PropertyNode(propertyName, propertyValue, propertyValueList, null, null, parameterValues, null);
    // Clearing the cached text keeps getEncodedVCard from returning text that lacks the new
    // property.
    vcardString = null;
    getVCardNode().propList.add((PropertyNode) propertyNode);
    return propertyNode;
  }

  public IVProperty addProperty(String propertyName, String[] parameterValues, String propertyValue, List<String> propertyValueList) {
    return addProperty(propertyName, parameterValues == null ? null : new HashSet<String>(Arrays.asList(parameterValues)), propertyValue, propertyValueList);
  }

  @Override
  public List<IVProperty> addProperties(List<IVProperty> vProperties) {
    List<IVProperty> newVProperties = new ArrayList<IVProperty>(vProperties.size());
    IVProperty newVProperty;
    vcardString = null;
    for (IVProperty vProperty : vProperties) {
      // A new PropertyNode is built from each source's name, value, values and types, so the
      // returned list holds the new nodes, not the arguments; the other constructor fields are
      // left null.
      newVProperty = new PropertyNode(vProperty.getName(), vProperty.getValue(), vProperty.getValues(), null, null, vProperty.getTypes(), null);
      newVProperties.add(newVProperty);
      getVCardNode().propList.add((PropertyNode) newVProperty);
    }
    return newVProperties;
  }
  
  @Override
  public List<IVProperty> addProperties(IVProperty... vProperties) {
    return addProperties(Arrays.asList(vProperties));
  }

  @Override
  public void removeProperties(List<IVProperty> vProperties) {
    vcardString = null;
    // removeAll drops every list element equal to any given property, so the objects returned by
    // getProperties can be passed straight in.
    getVCardNode().propList.removeAll(vProperties);
  }

  @Override
  public void removeProperties(IVProperty... vProperties) {
    removeProperties(Arrays.asList(vProperties));
  }

}
