package za.co.pelvito.xml;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import za.co.pelvito.util.WeakList;

/**
 * HTML DOM-like XML document loading and reference traversal mechanism
 * <P>
 * Supports the following:<br/>
 * 1. multiple URIs into a common tree<br/>
 * 2. importing URIs<br/>
 * 3. Assigning special namespaces to references<br/>
 * 4. References<br/>
 * <br/>- inner
 * <br/>- named [namespace prefix.]name
 */
public class XMLLoader 
{
  /**
   * Core namespaces tried last when dereferencing a short reference.
   */
  protected static String ZA_CO_REACTOR       = "za.co.pelvito";
  protected static String ZA_CO_REACTOR_ATOMS = "za.co.pelvito.atoms";
  /**
   * Unit node tag shared with XMLBase.TAG_META.
   */
  protected static String TAG_UNITNODE = XMLBase.TAG_META;

  
  
  /**
   * Base path for the meta URI's
   */
  private String baseURI = "";
  
  /**
   * The currently loaded uri's and their respective unit nodes.
   */
  private final HashMap<String, ArrayList<Element>> uriNodes;
  
  /**
   * The tree ordered map of all referable documents' top level unit nodes and their namespaces. 
   * The namespace nodes are ordered by their lengths, longest first.
   */
  private final TreeMap<String, ArrayList<Element>> namespaceNodes;

  /**
   * Cache of resolved references.
   */
  protected final HashMap<Object, Element> referencematches;
  
  /**
   * Cache of resolved xpath results. Multiple entry points can be used so the Element is used for the unique key.
   */
  protected final HashMap<String, ArrayList<Element>> xpathmatches;
  
  private WeakList<IListener> listeners;

  public XMLLoader()
  {
    baseURI = "";
    uriNodes = new HashMap<String, ArrayList<Element>>();
    // Longest key first, ties in reverse lexical order, so prefix matching in extractNamespace
    // prefers the most specific namespace.
    namespaceNodes = new TreeMap<String, ArrayList<Element>>(
      new Comparator<String>()
      {
        @Override
        public int compare(String o1, String o2)
        {
          if(o1.length() > o2.length())
            return -1;
          else if(o1.length() == o2.length())
            return o2.compareTo(o1);
          else
            return 1;
        }
      });
    referencematches = new HashMap<Object, Element>();
    xpathmatches = new HashMap<String, ArrayList<Element>>();
    // Listener list; the flag and add's second argument are passed to WeakList as is.
    listeners = new WeakList<IListener>(true); 
  }
  
  /**
   * @return the default URI
   */
  public String getBaseURI()
  {
    return baseURI;
  }
  
  /**
   * Set the default URI 
   * @param baseURI the default URI
   */
  public void setBaseURI(String baseURI)
  {
    this.baseURI = baseURI;
  }
  
  /**
   * @return all of the currently loaded uri's 
   */
  public List<String> getPathURIs()
  {
    return new ArrayList<String>(uriNodes.keySet());
  }
  
  
  
  
  /***************************************
   * Semantic Tree tracking 
   ***************************************/
  
  /**
   * Identifies the listener interface
   */
  public static interface IListener
  {
    public void addedUnitNodes(XMLLoader me, Iterable<Element> paths);
    public void removedUnitNodes(XMLLoader me, Iterable<Element> paths);
  }
  
  /**
   * Adds the argument listener to the dispatch queue
   * @param listener the listener to add
   */
  public void addListener(IListener listener)
  {
    listeners.add(listener, true);
  }
  
  /**
   * Removes the argument listener from the dispatch queue
   * @param listener the listener to remove
   */
  public void removeListener(IListener listener)
  {
    listeners.remove(listener);
  }
  
  /**
   * Dispatches to all listeners the new unit nodes
   * @param paths the unit nodes to dispatch
   */
  protected void fireAddedUnitNodes(Iterable<Element> paths)
  {
    for(IListener listener : listeners)
      listener.addedUnitNodes(this, paths);
  }
  
  /**
   * Dispatches to all listeners the removed unit nodes
   * @param paths the unit nodes to dispatch
   */
  protected void fireRemovedUnitNodes(Iterable<Element> paths)
  {
    for(IListener listener : listeners)
      listener.removedUnitNodes(this, paths);
  }
  
  /**
   * Load the XML URI and keep it up to date.
   * <P>
   * The URIs can be semicolon separated and/or call the method multiple times with each URI. 
   * The document will be processed accordingly and any namespaces found will be 
   * added to the semantic tree under {@link #getNamespaceNodes()}.
   * @param pathURI the uri to load and keep up to date.
   */
  public void addPathURI(String pathURI)
  {
    List<Element> units = null;
    String       baseURI = null;
    
    if(pathURI != null && pathURI.length() > 0)
    {
      for(String suri : pathURI.split(";"))
      {
        try
        {
          baseURI = getBaseURI();
          // Relative parts resolve against the base URI; the same key form is used by uriNodes
          // lookups.
          suri = resolve(new URI(suri.trim()),
                        baseURI);
          // Checked before loading, so recursive imports of an already loaded URI stop here and
          // cycles end.
          if(!uriNodes.containsKey(suri))
          {
            addURINodes(suri);
            units = (List<Element>) getURINodes(suri);
            
            for(Element unit : units)
            {
              if(unit.hasAttribute(IXMLBase.ATTR_NAMESPACE))
                addNamespaceNode(unit.getAttribute(IXMLBase.ATTR_NAMESPACE), unit);
              // Imports within this unit resolve relative to its document's directory, eg
              // ".../meta/a.xml" gives ".../meta".
              baseURI = unit.getBaseURI().substring(0, unit.getBaseURI().lastIndexOf("/"));

              // Searches all descendants, not just direct children, unlike dereference which uses
              // ./import only.
              NodeList importNodes = unit.getElementsByTagName(IXMLBase.TAG_IMPORT);
              for(int i=0; i < importNodes.getLength(); i++)
              {
                // Reuses the loop variable; safe only because the outer for-each already holds its
                // own reference.
                unit = (Element)importNodes.item(i);
                if(unit.hasAttribute(IXMLBase.ATTR_URI))
                  addPathURI(resolve(new URI(unit.getAttribute(IXMLBase.ATTR_URI)),
                                   baseURI));
              }
            }
            
            // Fired after imports, so listeners of imported units hear first.
            fireAddedUnitNodes(units);
          }
        }
        catch(Exception e)
        {
          // Any failure aborts the remaining semicolon parts.
          throw new XMLException("Loader: Invalid pathURI: "+pathURI+", baseURI: "+baseURI, e);
        }
      }
    }
  }
  
  /**
   * Resolves the argument uri: absolute uris are kept, uris starting with "/" are appended
   * to the base URI, others to the argument baseURI
   * @param uri the uri to resolve with respect to the argument baseURI
   * @param baseURI the current base (local) uri
   */
  protected String resolve(URI uri, String baseURI)
  {
    if(uri.isAbsolute())
      return uri.toString();
    if(uri.toString().startsWith("/"))
      return getBaseURI()+uri.toString();
    return baseURI+"/"+uri.toString(); 
  }
  
  /**
   * Loads the document from the given URI and stores its unit nodes under that URI.
   * <P>
   * This method does not post process the document for references.
   * @param pathURI the remote URI to load the document from
   * @throws Exception on error
   * @see {@link #resolve(URI, String)}
   */
  public void addURINodes(String pathURI) throws Exception
  {
    ArrayList<Element> result = new ArrayList<Element>();    
    Document document = null;
    
    URI suri = new URI(pathURI);
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // external entities and DTDs are never resolved
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    // Loaded URI is stored as the document URI so imports can be resolved against it later.
    document = factory.newDocumentBuilder().parse(suri.toURL().openStream());
    document.setDocumentURI(suri.toString());
      
    NodeList units = document.getElementsByTagName(TAG_UNITNODE);
    if(units != null)
      for(int i=0; i < units.getLength(); i++)
        result.add((Element)units.item(i));
      
    // clearCache does nothing in these classes.
    clearCache();
    uriNodes.put(pathURI, result);
  }

  /**
   * @param suri the URI whose loaded unit nodes are returned
   * @return the loaded unit nodes for the argument uri
   * @throws Exception on error
   */
  public Iterable<Element> getURINodes(String suri) throws Exception
  {
    return uriNodes.get(suri);
  }

  /**
   * Adds the unit node and namespace to the semantic tree, replacing unit nodes with the same id
   * @param namespace the namespace of the unit
   * @param unit the document unit node to add to the semantic tree
   */
  public void addNamespaceNode(String namespace, Element unit)
  {
    clearCache();
    if(!namespaceNodes.containsKey(namespace))
      namespaceNodes.put(namespace, new ArrayList<Element>());
    
    // A unit with the same id in this namespace is replaced; units without an id share "" and
    // replace each other.
    for(Iterator<Element> replace = namespaceNodes.get(namespace).iterator(); replace.hasNext(); )
      if(replace.next().getAttribute("id").equals(unit.getAttribute("id")))
        replace.remove();
    
    if(!namespaceNodes.get(namespace).contains(unit))
      namespaceNodes.get(namespace).add(unit);
  }

  /**
   * @return all of the currently registered unit nodes
   */
  public Iterable<Element> getNamespaceNodes()
  {
    ArrayList<Element> result = new ArrayList<Element>();
    for(List<Element> value : namespaceNodes.values())
      result.addAll(value);
    return result;
  }

  /**
   * @param namespace the namespace to search for matching unit nodes
   * @return the unit nodes matching matching the given namespace, eg "za.co.pelvito"
   */
  public Iterable<Element> _getNamespaceNodes(String namespace)
  {
    // Null for an unknown namespace; callers iterating it would throw.
    return namespaceNodes.get(namespace);
  }

  public Iterable<String> getNamespaces()
  {
    return namespaceNodes.keySet();
  }

  /**
   * @param suri the uri to inspect, if this uri is empty then an
   * empty list is returned. Ensure that you've registered the suri with addPathURI().
   * @return the root XML documents under a URI
   */
  public Iterable<Element> getUnitNodes(String suri)
  {
    // Returns null, not an empty list, for a URI never loaded.
    if(suri != null && suri.length() > 0) try
    { 
      suri = resolve(new URI(suri), getBaseURI());
      return uriNodes.get(suri);
    }
    catch(Exception e)
    {
      throw new XMLException("Loader: Invalid suri: "+suri+", baseURI: "+getBaseURI(), e);

    }
    return new ArrayList<Element>();
  }

  /**
   * @return all unit nodes in the semantic tree
   */
  public Iterable<Element> _getUnitNodes()
  {
    ArrayList<Element> result = new ArrayList<Element>();
    for(List<Element> value : uriNodes.values())
      result.addAll(value);
    return result;
  }
  
  protected void clearCache() { };

}
