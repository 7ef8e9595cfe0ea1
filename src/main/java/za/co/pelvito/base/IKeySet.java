/*
 * Declares a set of node keys tied to a cache and its meta model and used as a chainable query
 * handle. The add overloads fill it from keys, nodes or a filter. The navigation families (subset,
 * supers, references, referents, edges, start, end, startWith, endWith, adjacent) each yield
 * another IKeySet. Results can then be combined, sorted, limited, turned into nodes, stored or
 * deleted.
 */
package za.co.pelvito.base;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import za.co.pelvito.ICache;
import za.co.pelvito.IKey;
import za.co.pelvito.IMeta;
import za.co.pelvito.INode;
import za.co.pelvito.Interface;
import za.co.pelvito.iquery.IFilter;
import za.co.pelvito.iquery.IOrder;
import za.co.pelvito.model.ModelException;

public interface IKeySet extends Set<IKey>
{
   /**
    * Each add overload returns an IKeySet, so further calls can be chained on the result.
    */
   IKeySet add(IKey... keys);

   IKeySet add(Collection<IKey> keys);

   IKeySet add(IFilter filter);

   IKeySet add(INode... nodes);

   IKeySet addNodes(Collection<INode> nodes);

   ICache cache();

   IMeta meta();

   /**
    * Each navigation family is declared with no argument, a class key, an Interface or an IFilter,
    * and every form taking a class key may throw ModelException.
    */
   IKeySet subset() throws ModelException;
   
   IKeySet subset(String classKey) throws ModelException;

   IKeySet subset(Interface class_) throws ModelException;

   IKeySet subset(IFilter filter) throws ModelException;

   IKeySet supers() throws ModelException;

   IKeySet supers(String classKey) throws ModelException;

   IKeySet supers(Interface class_) throws ModelException;

   IKeySet supers(IFilter filter) throws ModelException;

   IKeySet references();

   IKeySet references(String classKey) throws ModelException;

   IKeySet references(Interface class_);

   IKeySet references(IFilter filter);

   IKeySet referents();

   IKeySet referents(String classKey) throws ModelException;

   IKeySet referents(Interface class_);

   IKeySet referents(IFilter filter);

   IKeySet edges() throws ModelException;

   IKeySet edges(String classKey) throws ModelException;

   IKeySet edges(Interface class_) throws ModelException;

   IKeySet edges(IFilter filter) throws ModelException;

   IKeySet start() throws ModelException;

   IKeySet start(String classKey) throws ModelException;

   IKeySet start(Interface class_) throws ModelException;

   IKeySet start(IFilter filter) throws ModelException;

   IKeySet end() throws ModelException;

   IKeySet end(String classKey) throws ModelException;

   IKeySet end(Interface class_) throws ModelException;

   IKeySet end(IFilter filter) throws ModelException;

   IKeySet startWith(IFilter filter) throws ModelException;
   
   IKeySet startWith(String classKey) throws ModelException;
   
   IKeySet startWith(Interface class_) throws ModelException;
   
   /**
    * Besides a filter, class key or interface, startWith and endWith also accept explicit keys.
    */
   IKeySet startWith(IKey... keys) throws ModelException;
   
   IKeySet endWith(IFilter filter) throws ModelException;
   
   IKeySet endWith(String classKey) throws ModelException;
   
   IKeySet endWith(Interface class_) throws ModelException;
   
   IKeySet endWith(IKey... keys) throws ModelException;
   
   IKeySet adjacent() throws ModelException;
   
   IKeySet adjacent(String endKey) throws ModelException;
   
   IKeySet adjacent(Interface endClass) throws ModelException;
   
   IKeySet adjacent(IFilter endFilter) throws ModelException;
   
   /**
    * The two-argument adjacent forms constrain both the connecting edge and the far end.
    */
   IKeySet adjacent(String edgeKey, String endKey) throws ModelException;
   
   IKeySet adjacent(Interface edgeClass, Interface endClass) throws ModelException;

   IKeySet select(IFilter filter) throws ModelException;

   IKeySet union(IKeySet... keySet);

   IKeySet intersection(IKeySet... keySet);

   /**
    * indexOf, get and getNode(int) below declare UnsupportedOperationException for sets where
    * positional access is not available.
    */
   boolean isOrdered();

   IKeySet sort();

   IKeySet sort(IOrder order);

   IKeySet limit(long n);
   
   <T extends INode> T getNode() throws ModelException;

   <T extends INode> List<T> nodes();

   <T extends INode> Iterable<T> getNoderator();

   int indexOf(IKey key) throws UnsupportedOperationException;

   IKey get(int index) throws UnsupportedOperationException;

   <T extends INode> T getNode(int index) throws UnsupportedOperationException;
   
   /**
    * store and delete act on the nodes behind the keys and report failure as ModelException.
    */
   void store() throws ModelException;
   
   void delete() throws ModelException;


}
