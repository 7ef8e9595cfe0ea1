package za.co.pelvito;

import java.util.List;
import java.util.Map;

import za.co.pelvito.base.IKeySet;
import za.co.pelvito.meta.MetaRuntimeException;
import za.co.pelvito.model.ModelException;

/**
 * Represent statement of existence (or proposal) for a business
 *  form (or object).
 */
public interface INode extends IInstance, IAspect, IX
{
  /**
   * Return a collection of Aspects for this Node
   * @return List<IAspect>
   */
  List<IAspect> aspects();

  /**
   * Get the Aspect for interfaceId
   * @param name String
   * @return IAspect
   */
  IAspect aspect(String name);

  /**
   * Get the Aspect for interface
   * @param iface Interface
   * @return IAspect
   */
  IAspect aspect(Interface iface);

  /**
   * Every outgoing edge, unfiltered.
   */
  List<INode> edges();

  /**
   * Returns a list of edges whose from parameter is the invoking Node and where the iInterface
   * element identifiedInterface by the name parameter is not null
   * @param name String
   * @return List<INode>
   */
  List<INode> edges(String name);

  /**
   * Returns a list of edges whose from parameter is the invoking Node and where the iInterface
   * element identifiedInterface by the interfaceId parameter is not null
   * @param iface Interface
   * @return List<INode>
   */
  List<INode> edges(Interface iface);

  /**
   * Returns a list of edges whose from parameter is the invoking Node and where the iInterface
   * element identifiedInterface by the interfaceId parameter is not null
   * @param name String
   * @param context String
   * @return List<INode>
   */
  List<INode> edges(String name, String context);

  /**
   * Returns a list of edges whose from parameter is the invoking Node and where the iInterface
   * element identifiedInterface by the interfaceId parameter is not null
   * @param iface Interface
   * @param context Interface
   * @return List<INode>
   */
  List<INode> edges(Interface iface, Interface context);

  /**
   * Returns the from value of the referers to this instance
   * @return IKey
   */
  @Deprecated
  IKey start();


  /**
   * Return the end referent (={@link Interface#getEnd()}) of
  * any Edge whose start parameter iKey identifiedInterface by iACC
  * @return INode
  */
  INode end();

  /**
   * Returns the to value of the Edge node whose from parameter is the 
   * invoking node's iKey and where the iInterface element named by the interfaceId parameter
   * is not null
   * @return INode
   * @deprecated
   */
  @Deprecated
  INode getStart();

  /**
   * Returns the to value of the Edge node whose from parameter is the
   * invoking node's iKey and where the iInterface element named by the interfaceId parameter
   * is not null
   * @return INode
   * @deprecated
   */
  @Deprecated
  INode getEnd();

  /**
   * Find the referent to this Node
   * @param name String
   * @return INode
   * @throws ModelException
   */
   INode getReferent(String name) throws ModelException;

   /**
    * Edges whose end is this node.
    */
   List<INode> inEdges();

  /**
   * Invokes outEdges(start, end)
   * @return List<INode>
  */
  List<INode> outEdges();
 
  /**
   * Returns the to value of the Edge node whose from parameter is the effective iKey
   * and where the iNode element named by the interfaceId parameter is not null
   * @param name String
   * @return INode
   * @throws ModelException
   * @deprecated
   */
  @Deprecated INode getEdge(String name) throws ModelException;

  /**
   * Returns the to value of the Edge node whose from parameter is the effective iKey
   * and where the iNode element named by the interfaceId parameter is not null
   * @param iEdge Interface
   * @return INode
   * @throws ModelException
   * @deprecated
   */
  @Deprecated INode getEdge(Interface iEdge) throws ModelException;

  /**
   * Invokes getEdges(from, to)
   * @param name String
   * @return List<INode>
   * @deprecated
   */
  @Deprecated
  List<INode> getEdges(String name);

  /**
   * Deprecated; edges(Interface) replaces it.
   */
  @Deprecated
  List<INode> getEdges(Interface iEdge);
  
   /**
    * Return a select list from INode that is a member of, or related by specified IContext interface, with instances that
    * have identifiedInterface with the iInterface name parameter
    * @param name String
    * @return List<INode>
    */
   List<INode> members(String name);

  /**
   * Return a select list from INode that is a member of, or related by specified IContext interface, with instances that
   * have identifiedInterface with the iInterface name parameter
   * @param iEdge Interface
   * @return List<INode>
   */
  List<INode> members(Interface iEdge);

  /**
   * Return the first member identifiedInterface with IinstanceOf iACC
   * @param name String
   * @return INode
   */
  INode member(String name);

  /**
   * Return the first member identifiedInterface with IinstanceOf iACC
   * @param iEdge Interface
   * @return INode
   */
  INode member(Interface iEdge);

  /**
   *
   * @return List<INode>
   */
  List<INode> adjacent();

  /**
   * Return collection of Nodes adjacent to edges of iinterface iid
   * @param iid String
   * @return List<INode>
   */
  List<INode> adjacent(String iid);

  /**
   * Return collection of Nodes adjacent to edges of iinterface
   * @param iinterface Interface
   * @return List<INode>
   */
  List<INode> adjacent(Interface iinterface);
  
  /**
   * Return collection of Nodes adjacent to edges of iinterface iid
   * @param iid String
   * @param side String
   * @return List<INode>
   */
  List<INode> adjacent(String iid, String side);
  
  /**
   * Return a list for all Nodes adjacent to the iinterface, if side is supplied then limit
   * the result to edges lined identifiedInterface by side. The starting association is either
   * the Node, null, or not null, based on the supplied parameters
   * @param iEdge Interface
   * @param side Interface
   * @return List
   */
  List<INode> adjacent(Interface iEdge, Interface side);

  /**
   * Set the values passed to the iInterface Elements named by the element names
   * @param values Map<String,Object>
   * @return INode
   * @throws MetaRuntimeException
   */
  <T extends INode> T setValues(Map<String,Object> values) throws MetaRuntimeException;

  /**
   * Add an aspect to the Node for the iInterface
   * @param iInterface String
   * @return IAspect
   */
  IAspect addAspect(String iInterface);

  /**
   * Adds an aspect for the given interface.
   */
  IAspect addAspect(Interface iinterface);

  /**
   * Returns an edge identifiedInterface from Node with those referenced
   * @param name String
   * @param eInstance INode[]
   * @return INode
   */
  INode addEdge(String name, INode ... eInstance);

  /**
   * Add an edge from this node to edges of iinterface interface
   * @param iinterface Interface
   * @param nodes INode[]
   * @return INode
   */
  INode addEdge(Interface iinterface, INode ... nodes);
  
  /**
   * Overwrite the state of currentObject with values from candidates
   * @param currentObject INode
   * @param candidates INode[]
   * @return INode
   */
  INode assign(INode currentObject, INode ... candidates);
  
  /**
   * Returns this node so calls can be chained.
   */
  INode setSuper(INode node);

  /**
   * Sets the nodes an edge links, in order; returns this node.
   */
  INode setVerteces(INode ... verteces);

  /**
   * Removes the node from its cache.
   */
  void delete();

  /**
   * Removes this node's outgoing edges.
   */
  void deleteEdges();

  /**
   * Keys for the node and the nodes it links.
   */
  IKeySet keySet();

  /**
   * Compares state rather than identity.
   */
  public boolean equivalent(INode subject);
  
  /**
   * True when this node is equivalent to any node in the list.
   */
  public boolean equivalentIn(List<INode> subjects);
}
