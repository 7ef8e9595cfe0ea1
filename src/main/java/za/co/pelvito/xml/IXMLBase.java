package za.co.pelvito.xml;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Assigns unique full IDs to elements based on the referenced namespaces.
 * <P>
 * It also has methods for retrieving elements and their children from the full IDs and to inspect 
 * the XML meta tree.
 */
public interface IXMLBase 
{
  /**
   * String form used where a value is absent; getID yields "null"+id when the unit node has no
   * namespace attribute, since the prefix then stays null.
   */
  public static final String NULL                = "null"                 ;
  /**
   * Separator joining namespace and path segments in full IDs, eg "za.co.pelvito" + "." + "view";
   * also used in cache keys.
   */
  public static final String DOT                 = "."                    ;
  /**
   * Highest-precedence identity attribute; getID writes a value here on every element it ids, so
   * later calls read it back unchanged.
   */
  public static final String ATTR_ID             = "id"                   ;    
  public static final String ATTR_IDREF          = "idref"                ;    
  /**
   * Second in ID precedence; also followed first when resolving a referable attribute.
   */
  public static final String ATTR_EXTENDS        = "extends"              ;    
  public static final String ATTR_ALIAS          = "alias"                ; 
  /**
   * Read only from the unit node; it becomes the prefix of every full ID under that unit.
   */
  public static final String ATTR_NAMESPACE      = "namespace"            ;    
  public static final String ATTR_MIXIN          = "mixin"                ;    
  public static final String ATTR_URI            = "uri"                  ;    
  /**
   * Tag of the unit node that scopes a namespace; getID stops climbing when it reaches this
   * element.
   */
  public static final String  TAG_META           = "meta"                 ;
  public static final String  TAG_IMPORT         = "import"               ;
  public static final String  TAG_EXTENSION      = "extension"            ;
  /**
   * Relative XPath; also used as a cache key suffix by getMembers.
   */
  public static final String XP_CHILDREN         = "./*"                  ;
  /**
   * Matches any descendant carrying a mixin attribute, at any depth below the context node.
   */
  public static final String XP_MIXINS           = ".//*[@"+ATTR_MIXIN+"]";
  
  
  /**
   * Get the base URI
   */
  public String getBaseURI();
  
  /**
   * Set the base URI
   */
  public void setBaseURI(String suri);
  
  /**
   * Load the XML URI and keep it up to date.
   * <P>
   * The URIs can be semicolon separated and/or call the method multiple times with each URI. 
   * The document will be processed accordingly and any namespaces found will be 
   * added to the semantic tree.
   *
   * @param suri the uri to load and keep up to date
   */
  public void addPathURI(String suri);
  
  /**
   * @return All the namespaces found
   */
  public Iterable<String> getNamespaces();
    
  /**
   * Handy little method that executes the xpath and returns result if any.
   * @param xpath an XPath expression to run against the document
   * @param suri the document root element (for recall)
   * @return the ID's of the matching elements 
   */
  public List<String> getNodes(String xpath, String suri);
  
  /**
   * @param  suri the document root element (for recall)
   * @return the actual child nodes
   */
  public List<Node> getRawNodes(String suri);
  
  /**
   * Return the prepared mixin compatible ID's. Note that the argument nodes must
   * be a mixin compatible structure like Alias and Prototype.
   * Note the semantics here, if we were to create etc.prototype.mixin, etc.property.mixin, etc.alias would return both 
   * @param suri the scope prefix (or null), eg "etc.prototype"
   * @param suriancestor the mixin type prefix "etc.property"
   * @return the mixin compatible ID's if any eg etc.property.alias
   */
  public List<String> getMixins(String suri, String suriancestor);

  /**
   * Dynamically generate the mixin ID through the specified stateless model anchor node
   * Note the semantics here, if we were to create etc.property.mixin we need to reference etc.property.alias
   * @param suri a mixinable etc.prototype or etc.property or proto.etc.property
   * @param suriancestor the intended mixin etc.property
   * @return the mixin or extended ID eg etc.property.alias
   */
  public String createMixin(String suri, String suriancestor);
  
  /**
   * @param suri the id to lookup
   * @return true if there is an element with this ID, false otherwise
   */
  public boolean nodeExists(String suri);
  
  /**
   * @param suri an XML Element
   * @return the namespace index after the given XML element
   */
  public String getNamespace(String suri);

  /**
   * Resolves a reference - same ids encountered on subsequent calls are resolved to the same href
   * 
   * @param sproto a known element possibly an XML node resolveable via getElementByXXX
   * @param name a possibly unknown element
   * @return the full id of the referenced node
   */
  public String getReference(String sproto, String name);

  /**
   * @param suri the element to check
   * @return the tag of the XML element - or null
   */
  public String getTag(String suri);

  /**
   * @param suri the element to check
   * @return the prefix if any
   */
  public String getPrefix(String suri);

  /**
   * @param suri the element to check
   * @return the content of the node
   */
  public String getContent(String suri);

  /**
   * @return the names of the element's attributes
   */
  public List<String> getAttributes(String suri);

  /**
   * @param suri the element to check
   * @param name the name of the attribute
   * @param referable whether to follow any referable value (inherits type and constrained values etc)
   * @return the value of the XML attribute - or null if not set
   */
  public String getAttribute(String suri, String name, boolean referable);

  /**
   * @return access to all the children nodes - all are children are also XML nodes
   */
  public List<String> getMembers(String suri);
  
  /**
   * If this node belongs to a group, eg member of &lt;tree&gt;, the tag of the parent
   * @param suri the element to get the prefix for
   * @return the name of the prefix - or null;
   */
  public String getGroup(String suri);

  
  /***************************************************************************
   * Utility methods for inspecting the XML Element 
   **************************************************************************/
  
  /**
   * @param suri the element to print as a String
   * @return the string - null if the element is null
   */
  public String toString(String suri);

  /**
   * @param suri the element to print as a String. This is better suited to printing a single node
   * @return the string - null if the element is null
   */
  public String toStringMinimal(String suri);

  /**
   * @param suri the element to print as a String. This is better suited to printing a node and its children
   * @param sindent the indentation to use, eg "  "
   * @return the string - null if the element is null
   */
  public String toStringDeep(String suri, String sindent);

}
