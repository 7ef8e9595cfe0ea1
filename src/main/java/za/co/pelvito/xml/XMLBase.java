package za.co.pelvito.xml;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import za.co.pelvito.util.Log;

/**
 * A {@link XMLLoader} which assigns unique full IDs to elements based on the referenced
 * namespaces. The namespace and and relative path (id) to each element are resolved from the unit node 
 * and pre-pended accordingly.
 * <P>
 * It also has methods for retrieving elements and their children from the full IDs and to inspect 
 * the XML meta tree.
 */
public class XMLBase extends XMLLoader implements IXMLBase 
{
  /**
   * Shared by all instances; XMLXPath keeps compiled expressions per thread.
   */
  private static XMLXPath XPath = new XMLXPath();

  /**
   * Counter for generated ids of elements with attributes but none identifying; each call that
   * reaches it consumes a value.
   */
  int anon = 0;
  /**
   * Counter for elements with no attributes at all; produces ids "~0", "~1", ... before the normal
   * precedence runs.
   */
  long anonymous = 0;

  /**
   * @param namespace the namespace to search for matching unit nodes
   * @return the IDs of the unit nodes matching the given namespace, eg "za.co.pelvito"
   */
  public Iterable<String> getNamespaceNodes(String namespace)
  {
    return toStringList(_getNamespaceNodes(namespace));
  }
  
  @Override
  public boolean nodeExists(String suri)
  {
    return getElement(suri) != null;
  }
  
  /**
   * Resolves the unique ID of the argument element.
   * <P>
   * ID Order of precedence:
   * 1. id attribute
   * 2. extends attribute (id)
   * 3. idref attribute
   * 4. alias attribute
   * 5. generate an ID from a running counter
   * Elements without any attributes first get a generated "~" id.
   * @param element the element to id
   * @return the node's ID
   * @throws XMLException on a node identification error
   */
  public String getID(Element element) 
  {
    // Kept for error messages, since the loop walks element up to ancestors.
    Element original = element;
    boolean fail = true;
    String result;
    try
    {
      String id = "";
      Element root = getUnitNode(element);

      // An attribute-less element gets "~n" as id, so it then takes the id branch like any other.
      if(element.getAttributes().getLength() == 0)
        element.setAttribute(ATTR_ID, "~"+(anonymous++));
      
      // Builds the ID from the element upwards, prepending one segment per ancestor until the unit
      // node; eg <meta namespace="a"><x id="b"><y id="c"/></x></meta> gives "a.b.c".
      do { 
        if(element.hasAttribute(ATTR_ID))
          id = DOT + element.getAttribute(ATTR_ID) + id;
        else
        {
          String value;
          if(element.hasAttribute(ATTR_EXTENDS))
            value = element.getAttribute(ATTR_EXTENDS);
          else if(element.hasAttribute(ATTR_IDREF))
            value = element.getAttribute(ATTR_IDREF);
          else if(element.hasAttribute(ATTR_ALIAS))
            value = element.getAttribute(ATTR_ALIAS);
          else
          {
            // Ancestors are renumbered too if they lack identifying attributes; the number is
            // written back as id so later calls agree.
            value = String.valueOf(anon++);
            ToString(element);
          }
            
          
          // Written back so the same element yields the same ID on every call and getDescendant
          // can find it by id.
          element.setAttribute(ATTR_ID, value);
          id = DOT + value + id;
        }
        // Stops at the document level or the unit node; if the element is outside any unit node,
        // root is null and the loop climbs to the document element.
        if(id.length() > 0 && element.getParentNode() instanceof Element)
        {
          element  = (Element) element.getParentNode();
          if(element == root)
            break;
        }          
        else
          break;
      } while(true);
      
      String prefix = null;
      // With a null root this dereferences null and is wrapped as an XMLException.
      if(id.length() > 0)        
        prefix = root.getAttribute(ATTR_NAMESPACE);
      
      fail = false;
      result = id.length() > 0 ? prefix + id : null;
    }
    catch(Exception e)
    {
      throw new XMLException("XMLBase.getID(): "+ToString(original), e);
    }
    if(fail)
      throw new XMLException("XMLBase.getID(): "+ToString(original)+
                             "\nCannot id the node. The node MUST have an id attribute OR an idref attribute and an ancestor with an id attribute."
                            , null);
    return result;
  }

  /**
   * A robust index cannot be assumed if the node has not been added to the document.
   * @param element the element to find the index of
   * @return the child index of the node as it appears in the XML document
   * @throws XMLException on error
   */
  private int childIndex(Element element) throws XMLException
  {
    // Compares by equals on the parent's direct children; a detached element has no parent and
    // fails before the loop.
    NodeList cc = element.getParentNode().getChildNodes();
    for(int i=0; i < cc.getLength(); i++)
      if(cc.item(i).equals(element))
        return i; 
    
    throw new XMLException("XMLBase.childIndex: Cannot find this element: "+ToString(element)+
                           " as a child in its parent node: "+ToString(element.getParentNode()), null);
  }

  /**
   * @param node the element to id, can be null
   * @return null for a null element, otherwise its ID
   */
  private  String getNullIfID(Element  node)
  {
    if(node == null)
      return null;
    return getID(node);
  }
  

  /**
   * @param suri the element to check
   * @return the tag of the XML element - or null
   */
  public String getTag(String suri)
  {
    // Throws NullPointerException when suri matches no element, as do the other lookups below that
    // dereference getElement directly.
    return getElement(suri).getTagName();
  }

  /**
   * @param suri the element to check
   * @return the prefix if any
   */
  public String getPrefix(String suri)
  {
    return getElement(suri).getPrefix();
  }

  /**
   * @param node the element to check
   * @return the text content of the node's first child
   */
  public String getContent(String node)
  {
    return getContent(getElement(node));
  }

  /**
   * @param node the element to check
   * @return the text content of the node's first child, or null if that is not text
   */
  protected String getContent(Element node)
  {
    try 
    {
      // Only a leading text node counts; content after a first child element is not returned.
      if(!(node.getFirstChild() instanceof Text))
        return null;
      // getWholeText joins adjacent text nodes, so split text reads back as one string.
      return ((Text)node.getFirstChild()).getWholeText();
    }
    catch(Exception e)
    {
      throw new XMLException("XMLBase.getElementValue() "+ToString(node), e);
    }
  }

  /**
   * @param suri the element to check
   * @return the names of the element's attributes
   */
  public List<String> getAttributes(String suri)
  {
    return getAttributes(getElement(suri));
  }

  /**
   * @param node the element to check
   * @return the names of the element's attributes
   */
  protected List<String> getAttributes(Element node)
  {
    List<String> result = new ArrayList<String>();
    NamedNodeMap nodes = node.getAttributes();
    for (int i = 0; i < nodes.getLength(); i++) 
      if(!result.contains(nodes.item(i).getNodeName()))
        result.add(nodes.item(i).getNodeName());
    
    return result;
  }

  /**
   * @param suri the element to check
   * @param name the name of the attribute
   * @param referable whether to follow any referable value (inherits type and constrained values etc)
   * @return the value of the XML attribute - or null if not set
   */
  public String getAttribute(String suri, String name, boolean referable)
  {
    return getAttribute(getElement(suri), name, referable);
  }

  /**
   * @param node the element to check. Can be null - we return null;
   * @param name the name of the attribute
   * @param referable whether to follow any referable value (inherits type and constrained values etc)
   * @return the first found value of the XML attribute - or null if not set
   */
  protected String getAttribute(Element node, String name, boolean referable)
  {
    if(node == null)
      return null;
    try 
    {
      // A local attribute always wins over one inherited through a reference.
      if(node.hasAttribute(name))
        return node.getAttribute(name);
      else if(referable)
      {
        Element referenceNode = null;
        // We follow the extend or idref attribute
        if((referenceNode = getReference(node)) != null)
          return getAttribute(referenceNode, name, referable);
        
        return null;
      }
      else
        return null;
    }
    catch(Exception e)
    {
      throw new XMLException("XMLBase.getAttribute("+name+", "+node+")", e);
    }
  }

  /**
   * @return access to all the children nodes - all are children are also XML nodes
   */
  public List<String> getMembers(String suri)
  {
    Element node = getElement(suri);
    // Cached per node, keyed by hashCode; colliding hashes share an entry.
    ArrayList<Element> result = xpathmatches.get(getUniqueKey(node)+DOT+XP_CHILDREN);
    if(result != null)
      return toStringList(result);

    result = new ArrayList<Element>();
    NodeList nodes = node.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) 
    {
      if((nodes.item(i) instanceof Element) &&
          !result.contains((Element)nodes.item(i)))
        result.add((Element)nodes.item(i));
    }
    // The cache is not invalidated here; clearCache in this class does nothing.
    xpathmatches.put(getUniqueKey(node)+DOT+XP_CHILDREN, result);

    return toStringList(result);
  }
  
  /**
   * @param xpath an XPath expression to run against the document
   * @param suri the document root element (for recall)
   * @return the ID's of the matching elements 
   */
  public ArrayList<String> getNodes(String xpath, String suri)
  {
    return toStringList(getNodes(getElement(suri), xpath));
  }
  
  /**
   * Handy little method that executes the xpath and returns result if any.
   * @param node the document root element (for recall)
   * @param xpath an XPath expression evaluated against node
   * @return the resulting element nodes (XPath type NODESET) if any
   */
  protected ArrayList<Element> getNodes(Element node, String xpath)
  {
    ArrayList<Element> result = xpathmatches.get(getUniqueKey(node)+DOT+xpath);
    if(result != null)
      return result;
    
    try
    {
      result = new ArrayList<Element>();
      // Every result is cast to Element, so an expression selecting text or attributes throws and
      // is reported as XMLException.
      NodeList nodes = (NodeList) (XPath.get(xpath)).evaluate(
          node, 
          XPathConstants.NODESET);
      for (int i = 0; i < nodes.getLength(); i++) 
        if(!result.contains((Element)nodes.item(i)))
          result.add((Element)nodes.item(i));
    }
    catch(Exception e)
    {
      throw new XMLException("XMLBase.getNodes() <"+xpath+">, "+ToString(node), e);
    }

    xpathmatches.put(getUniqueKey(node)+DOT+xpath, result);
    return result;
  }

  @Override
  public List<Node> getRawNodes(String suri)
  {
    List<Node> result = new ArrayList<Node>();
    NodeList nodes = getElement(suri).getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
      result.add(nodes.item(i));
    return result;
  }
  
  /**
   * Return the prepared mixin compatible ID's. Note that the argument nodes must
   * be a mixin compatible structure like Alias and Prototype.
   * Note the semantics here, if we were to create etc.prototype.mixin, etc.property.mixin, etc.alias would return both 
   * @param suri the scope prefix (or null), eg "etc.prototype"
   * @param suriancestor the mixin type prefix "etc.property"
   * @return the mixin compatible ID's if any eg etc.property.alias
   */
  public ArrayList<String> getMixins(String suri, String suriancestor)
  {
    return toStringList(getMixins(getElement(suri), getElement(suriancestor)));
  }
  
  /**
   * Return the prepared mixin compatible ID's. Note that the argument nodes must
   * be a mixin compatible structure like Alias and Prototype.
   * Note the semantics here, if we were to create etc.prototype.mixin, etc.property.mixin, etc.alias would return both 
   * @param scope the scope prefix (or null)
   * @param ancestor the mixin type
   * @return the mixin compatible ID's if any eg etc.property.alias
   */
  protected ArrayList<Element> getMixins(Element scope, Element ancestor)
  {
    // Keyed by both scope and ancestor; a null scope or ancestor throws NullPointerException when
    // building the key.
    ArrayList<Element> result = xpathmatches.get(getUniqueKey(scope)+DOT+getUniqueKey(ancestor)+DOT+ATTR_MIXIN);
    if(result != null)
      return result;

    result = new ArrayList<Element>();
    // The expression runs against the ancestor's document root, so the result does not depend on
    // scope.
    for(Element node : getNodes(ancestor.getOwnerDocument().getDocumentElement(), XP_MIXINS))
      result.add(node);
    xpathmatches.put(getUniqueKey(scope)+DOT+getUniqueKey(ancestor)+DOT+ATTR_MIXIN, result);
    return result;
  }
  
  /**
   * Dynamically generate the mixin ID through the specified stateless model anchor node
   * Note the semantics here, if we were to create etc.property.mixin we need to reference etc.property.alias
   * @param suri a mixinable etc.prototype or etc.property or proto.etc.property
   * @param suriancestor the intended mixin etc.property
   * @return the mixin or extended ID eg etc.property.alias
   */
  public String createMixin(String suri, String suriancestor)
  {
    return createMixin(getElement(suri), getElement(suriancestor));
  }
  
  /**
   * Creates an element referencing scope, with a child referencing ancestor, and ids the child.
   * @param scope a mixinable etc.prototype or etc.property or proto.etc.property
   * @param ancestor the intended etc.property ancestor
   * @return the mixin or extended ID eg etc.property.alias
   */
  protected String createMixin(Element scope, Element ancestor)
  {
     // Both new elements take scope's tag; the outer one is never inserted in the document, so the
     // child's ID starts at the outer element.
     Element intermediate = ancestor.getOwnerDocument().createElement(scope.getTagName());
     intermediate.setAttribute(ATTR_IDREF, getID(scope));
     intermediate = (Element) intermediate.appendChild(ancestor.getOwnerDocument().createElement(scope.getTagName()));
     // The child's id comes from its idref, the ancestor's full ID; the outer element's idref
     // gives the next segment.
     intermediate.setAttribute(ATTR_IDREF, getID(ancestor));
    
    // Neither element has a unit node, so getID reads the namespace of a null root and throws
    // XMLException.
    return getID(intermediate);
  }
  
  /**
   * Identifiable elements
   * @param node the ndoe to check
   * @return true if the node has id, idref, extends or alias attribute. false otherwise
   */
  private boolean isIdentifiable(Element node)
  {
    // Elements without these are treated as group wrappers by getGroup and skipped by getAncestor.
    return node.hasAttribute(ATTR_ID     ) ||
           node.hasAttribute(ATTR_IDREF  ) ||
           node.hasAttribute(ATTR_EXTENDS) ||
           node.hasAttribute(ATTR_ALIAS  );
  }

  
  /**
   * @param suri an XML Element, can be part of a namespace, id or alias attribute.
   * @return the namespace index after the given XML element
   */
  public String getNamespace(String suri)
  {
    return getNamespace(getElement(suri));
  }

  /**
   * @param node the element to check
   * @return the namespace of the XML Element
   */
  protected String getNamespace(Element node)
  {
    return getUnitNode(node).getAttribute(ATTR_NAMESPACE);
  }

  /**
   * If this node belongs to a group, eg member of &lt;tree&gt;, the tag of the parent
   * @param suri the element to get the prefix for
   * @return the name of the prefix - or null;
   */
  public String getGroup(String suri)
  {
    Element node = getElement(suri);
    String result = null;
    // Groups are parents lacking every identifying attribute, eg a plain <tree> wrapping members.
    if((node.getParentNode() instanceof Element) && 
       !isIdentifiable((Element) node.getParentNode()))
      result = ((Element)node.getParentNode()).getTagName();
    return result;
  }
  

  
  
  /***************************************************************************
   * Methods for retrieving an element based on its id, path or object reference
   **************************************************************************/
  
  /**
   * <B>This is the core of the whole model - this method needs to be efficient. </B>
   * @param suri of the element to retrieve, eg za.co.pelvito.aliases.view
   * @return an Element XMLLoader reference or null if not found. {@link #getID(Element)} can be used 
   *         to map this to an ID string.
   * @throws XMLException on error. 
   */
  protected Element getElement(String suri) throws XMLException
  {
    // Namespaces are tried longest first, so "za.co.pelvito.atoms.x" picks the atoms namespace
    // over "za.co.pelvito".
    String namespace = extractNamespace(suri);
    Element result = null;

    if(namespace != null)
    {
      for(Element e : _getNamespaceNodes(namespace))
      {
        // Skips the namespace plus its dot; the rest is matched one segment per level.
        Element node = getDescendant(e, suri.substring(namespace.length()+1));
        if(node != null)
        {
          // Two unit nodes of the same namespace each holding the path is an error, not a
          // first-match.
          if(result != null)
            throw new XMLException("XMLBase.getElement("+suri+") - multiple nodes match!", null);
          result = node;
        }
      }
    
      // Null when no unit node of the namespace holds the path; only the longest matching
      // namespace is tried.
      return result;
    }
    
    return null;
  }


  /**
   * @param unit a unit node to start searching from
   * @param spath the path to resolve eg other.person.name
   * @return the element at the end of the path spath for this node. Each path element
   * is matched against direct children only.
   */
  protected Element getDescendant(Element unit, String spath)
  {
    Element result    = null;
    Element child     = null;
    NodeList cc       = unit.getChildNodes();
    String  sid       = spath;

    // Resolve the next path element
    if(spath.indexOf(DOT) != -1)
      sid = spath.substring(0, 
                            spath.indexOf(DOT));
    
    // Match the direct children, then recurse with the rest of the path.
    for(int i=0; i < cc.getLength(); i++)
      if(cc.item(i) instanceof Element)
      {
        child = (Element) cc.item(i);
        // A child matches by id or alias; duplicates at one level throw.
        if(match(child, sid, false))
        {
          if(result != null)
            throw new XMLException("XMLBase.resolvePath("+getID(unit)+DOT+
                                   sid+") - multiple nodes match!", null);
          result = child;
        }
      }
    // Reference comparison is enough: sid is the same object as spath only when there was no dot.
    if(spath != sid && result != null)
      result = getDescendant(result,
                             spath.substring(sid.length()+1));
    
    return result;
  }

  /**
   * Resolves the node's extends or idref attribute to the referenced element. Results are cached.
   * @param node the node whose reference is resolved
   * @return the referenced element, or null if there is none
   */
  protected Element getReference(Element node)
  {
    Element result = null;
    // containsKey lets a cached null mean "no reference" without resolving again.
    if(referencematches.containsKey(node))
    {
      result = referencematches.get(node);
    }
    else
    {
      if(node.hasAttribute(ATTR_EXTENDS))
        result = dereference(node, node.getAttribute(ATTR_EXTENDS));
      else if(node.hasAttribute(ATTR_IDREF))
        result = dereference(node, node.getAttribute(ATTR_IDREF));
      
      // Cached for the node's lifetime; entries are not removed here.
      referencematches.put(node, result);
    }
    
    return result;
  }

  /**
   * Resolves a reference - same ids encountered on subsequent calls are resolved to the same href
   * The reference can be a fully qualfied href or just the id alias
   * @param suri a known element possibly an XML node resolveable via getElementByXXX
   * @param reference a possibly unknown element
   * @return the full id of the referenced node
   */
  public final String getReference(String suri, String reference)
  {
    // we make the assumption here that references without a dot are referencable and with a dot are id's.
    String result    = reference.indexOf(DOT) != -1 ? 
                         getNullIfID(getElement(reference)) :
                         getNullIfID(dereference(getElement(suri), reference));
    if(result == null)
      Log.Warning("XMLBase.getReference("+suri+", "+reference+") - could not be resolved.");
    return result;
  }
  
  /**
   * An element can be referenced through an ID ("etc.Window.Signal"), idref and extends attribute ("&lt;signal extends='WINDOW'/&gt;")
   * alias attribute ("&lt;signal alias='Window.Signal'/&gt;") 
   * 
   * Utility function which resolves the reference within the given context: first in the namespace of relative,
   * then in the namespaces of its imports, then in the core namespaces.
   * @param relative the base to resolve the reference within
   * @param reference a fully qualified etc.Prototype or same namespace shortcut *.Prototype (or invalid relative suri, or its directly referencable ID).
   * @return the resolved reference, or null
   */
  private Element dereference(Element relative, String reference)
  {
    Element result = null;
    
    
    // 1. Check to see whether the argument ref is fully qualified under the node's namespace
    if((result = getElement(getNamespace(relative)+DOT+reference)) != null)
      return result;
    
    // 2. Check to see whether the argument ref exists under any of the argument namespace's imports
    for(Element unit : getNodes(getUnitNode(relative), TAG_IMPORT))
    {
      try
      {
        String uri = relative.getOwnerDocument().getDocumentURI();
        uri = unit.getAttribute(ATTR_URI);
        // Import URIs are resolved against the importing document's URI; the two previous
        // assignments are overwritten.
        uri = new URI(relative.getOwnerDocument().getDocumentURI()).resolve(unit.getAttribute(ATTR_URI)).toString();
        // getUnitNodes resolves the string again against the base URI; an absolute string is kept
        // as it is.
        for(Element node : getUnitNodes(uri))
          if((result = getElement(node.getAttribute(ATTR_NAMESPACE)+DOT+reference)) != null)
              return result;
      }
      catch(Exception e)
      {
          throw new XMLException("Cannot dereference: "+ToString(relative)+", "+reference, e);
      }
    }
    
    
    // 3. Try referencing within default core namespace directly
    if((result = getElement(ZA_CO_REACTOR+DOT+reference)) != null)
      return result;
    if((result = getElement(ZA_CO_REACTOR_ATOMS+DOT+reference)) != null)
      return result;
    
    return null;
  }
  
  


  /**
   * @param path the path to check for a namespace
   * @return the prefix (namespace) or null
   */
  private String extractNamespace(String path)
  {
    // Iteration order is longest first; the test is a plain prefix, so "ab" also matches a path
    // starting "abc.x".
    for(String prefix : getNamespaces())
      if(path.startsWith(prefix))
        return prefix;
    return null;
  }


  /**
   * @param referer the element being tested for a match
   * @param suri the expected id of the matching element
   * @param proto unused
   * @return true if the referer's id or alias matches, false otherwise  
   */
  private boolean match(Element referer, String suri, boolean proto)
  {
    // getAttribute returns an empty string when absent, so an empty sid never matches a missing
    // attribute.
    return  suri.equals(referer.getAttribute(ATTR_ID  )) ||
            suri.equals(referer.getAttribute(ATTR_ALIAS)) ;
  }
  
  /**
   * @param node the node to start from, the node itself inclusive
   * @return null if no top level node is found otherwise the the top Node XML Element
   */
  private Element getUnitNode(Node node)
  {
    // Inclusive of node itself; returns null for nodes outside any unit node.
    do
    {
      if((node instanceof Element) &&
         TAG_UNITNODE.equals(((Element) node).getTagName()))
        return (Element) node;
    } while((node = node.getParentNode()) != null);
    
    return null;
  }

  /**
   * @param node the node to navigate from
   * @return the nearest identifiable ancestor of node, or null if there is none or it is the unit node
   */
  protected Element getAncestor(Element node)
  {
    do
    {
      node = (node.getParentNode() instanceof Element ?
              (Element) node.getParentNode() : null);
    } while(node != null && !isIdentifiable(node));
    // The unit node is never returned as an ancestor.
    if(node != null && TAG_UNITNODE.equals(node.getNodeName()))
      node = null;
    return node;
  }


  
  
  
  private Object getUniqueKey(Element node)
  {
    // Keys on identity hash unless the DOM overrides hashCode; distinct elements can collide.
    return new Integer(node.hashCode());
  }

  private ArrayList<String> toStringList(Iterable<Element> nodes)
  {
    ArrayList<String> result = new ArrayList<String>();
    // Duplicate IDs are dropped while order is kept; getID may assign ids as a side effect.
    for(Element e : nodes)
      if(!result.contains(getID(e)))
        result.add(getID(e));
    return new ArrayList<String>(result);
  }
  
  
  
  /***************************************************************************
   * Utility methods for inspecting the XML Element 
   **************************************************************************/
  
  /**
   * @param suri the element to print as a String
   * @return the string - null if the element is null
   */
  public String toString(String suri)
  {
    return ToString(getElement(suri));
  }
  
  /**
   * @param suri the element to print as a String. This is better suited to printing a single node
   * @return the string - null if the element is null
   */
  public String toStringMinimal(String suri)
  {
    return ToStringMinimal(getElement(suri));
  }
  
  /**
   * @param suri the element to print as a String. This is better suited to printing a node and its children
   * @param sindent the indentation to use, eg "  "
   * @return the string - null if the element is null
   */
  public String toStringDeep(String suri, String sindent)
  {
    return ToStringDeep(getElement(suri), sindent);
  }
  
  
  /**
   * @param node the element to print as a String, prefixed by its element ancestors
   * @return the string - null if the element is null
   */
  public static String ToString(Node node)
  {
    if(node != null)
    {
      Node parent = node;
      String result = null;
      
      // find the nearest element ancestor
      while(parent != null && 
            !((parent = parent.getParentNode()) instanceof Element))
      {
      }
        
      if(parent != null)
        result = ToString(((Element)parent));
      else
        result = "DOM: "+node.getOwnerDocument().getDocumentURI();
      
      if(node instanceof Element)
      {
        Element element = (Element) node;
        result = result+
                  "\n\t<"+element.getTagName();
        if(element.hasAttribute(ATTR_ID     )) result += " "+ATTR_ID     +"='"+element.getAttribute(ATTR_ID     )+"'"; 
        if(element.hasAttribute(ATTR_ALIAS  )) result += " "+ATTR_ALIAS  +"='"+element.getAttribute(ATTR_ALIAS  )+"'"; 
        if(element.hasAttribute(ATTR_IDREF  )) result += " "+ATTR_IDREF  +"='"+element.getAttribute(ATTR_IDREF  )+"'"; 
        if(element.hasAttribute(ATTR_EXTENDS)) result += " "+ATTR_EXTENDS+"='"+element.getAttribute(ATTR_EXTENDS)+"'"; 
        result += ">";
          
      }
      else
        result += node.toString();
      
      return result;
    }
    return null;
  }
  
  /**
   * @param node the element to print as a String. This is better suited to printing a single node
   * @return the string - null if the element is null
   */
  public static String ToStringMinimal(Element node)
  {
    if(node != null)
    {
      String result = (""+
                       "<"+node.getTagName());
      NamedNodeMap nodes = node.getAttributes();
      for (int i = 0; i < nodes.getLength(); i++)
        result = result +" "+nodes.item(i).getNodeName()+"='"+nodes.item(i).getNodeValue()+"'";
      // Counts descendants at any depth; only elements with no child elements print as
      // self-closing.
      result += (node.getElementsByTagName("*").getLength() == 0  ? "/>" : ">");

      return result;
    }
    return null;
  }
  
  /**
   * @param node the element to print as a String. This is better suited to printing a node and its children
   * @param sindent the indentation to use, eg "  "
   * @return the string - empty if the element is null
   */
  public static String ToStringDeep(Element node, String sindent)
  {
    String result = (""+
                     "");
    if(node != null)
    {
      result += sindent + ToStringMinimal(node);
      NodeList nodes = node.getChildNodes();
      for(int i=0; i < nodes.getLength(); i++)
        if(nodes.item(i) instanceof Element)
          result += "\n"+sindent+
                    ToStringDeep(((Element)nodes.item(i)), sindent+"  ");
      // Any child node, text included, adds a closing tag, even after a self-closing start.
      if(nodes.getLength() > 0)
        result += "\n"+sindent+"</"+node.getTagName()+">";
    }
    return result;
  }
}
