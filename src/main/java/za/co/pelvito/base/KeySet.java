/*
 * Implements IKeySet on an OrderedSet of keys, delegating every query step to the shared cache.
 * Navigation methods turn a class key into an Interface through the meta model, and an Interface
 * into a ClassFilter. The filter then goes to select, which applies it to a list copy of the keys
 * and wraps the result in a new KeySet on the same cache. Edge, reference and referent methods
 * instead read the cache per key, and adjacent chains edges, startWith and end. Nodes are loaded
 * through the cache only when requested.
 */
package za.co.pelvito.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import za.co.pelvito.ICache;
import za.co.pelvito.IKey;
import za.co.pelvito.IMeta;
import za.co.pelvito.INode;
import za.co.pelvito.Interface;
import za.co.pelvito.cache.Cache;
import za.co.pelvito.cache.NodeIterator;
import za.co.pelvito.iquery.IFilter;
import za.co.pelvito.iquery.IOrder;
import za.co.pelvito.model.ModelException;
import za.co.pelvito.query.Adjacent;
import za.co.pelvito.query.ClassFilter;
import za.co.pelvito.query.KeyFilter;
import za.co.pelvito.query.Query;
import za.co.pelvito.util.OrderedSet;

public class KeySet extends OrderedSet<IKey> implements IKeySet
{
/**
 * Every derived set is built on this same cache, so later queries and node lookups see the same
 * data.
 */
final ICache cache;



public KeySet(ICache cache)
   {
   super();
   this.cache = cache;
   }

@Deprecated
public KeySet(INode node)
   {
   this(node.getCache());
   this.add(node.getKey());
   }


@Deprecated
public KeySet(ICache cache, IKey... keys)
   {
   super(Arrays.asList(keys));
   this.cache = cache;
   }

@Deprecated
public KeySet(ICache cache, IFilter filter)
   {
   this(cache);
   this.add(filter);
   }


public KeySet(ICache cache, boolean ordered)
   {
   super(ordered);
   this.cache = cache;
   }


/**
 * Used by subset, union and select to build a set on the same cache from an existing collection.
 */
private KeySet(ICache cache, Collection<IKey> coll)
   {
   super(coll);
   this.cache = cache;
   }


public IKeySet add(IKey... keys)
   {
   for (IKey key : keys)
      this.add(key);
   return this;
   }

public IKeySet add(Collection<IKey> coll)
   {
   super.addAll(coll);
   return this;
   }

public IKeySet add(IFilter filter)
   {
   // Builds a query from the filter, loads it into a KeyCube and adds only its primary key column.
   this.add(new KeyCube(this.cache, new Query(filter, null)).getPrimaryKeys());
   return this;
   }

public IKeySet add(INode... nodes)
   {
   for (INode node : nodes)
      this.add(node.getKey());
   return this;
   }

public IKeySet addNodes(Collection<INode> nodes)
   {
   for (INode node : nodes)
      this.add(node.getKey());
   return this;
   }


public ICache cache()
   {
   return this.cache;
   }

public IMeta meta()
   {
   return this.cache.meta();
   }


public final IKeySet subset() throws ModelException
   {
   // Wraps this set's keys in a new KeySet on the same cache.
   return new KeySet(this.cache, this);
   }


public final IKeySet subset(String interfaceKey) throws ModelException
   {
   // assertedInterface resolves the class key through the meta model before filtering.
   return this.subset(this.meta().assertedInterface(interfaceKey));
   }


public final IKeySet subset(Interface interface_) throws ModelException
   {
   return this.subset(new ClassFilter(interface_));
   }


public final IKeySet subset(IFilter filter) throws ModelException
   {
   return this.select(filter);
   }


public final IKeySet supers() throws ModelException
   {
   // The cast is needed to pick the IFilter overload; the null filter is passed on into the
   // Adjacent query.
   return this.supers((IFilter) null);
   }


public final IKeySet supers(String interfaceKey) throws ModelException
   {
   return this.supers(this.meta().assertedInterface(interfaceKey));
   }


public final IKeySet supers(Interface interface_) throws ModelException
   {
   return this.supers(new ClassFilter(interface_));
   }


public final IKeySet supers(IFilter filter) throws ModelException
   {
   return this.select(new Adjacent().hasSuper(filter).supers());
   }


public final IKeySet start() throws ModelException
   {
   return this.start((IFilter) null);
   }


public final IKeySet start(String interfaceKey) throws ModelException
   {
   return this.start(this.meta().assertedInterface(interfaceKey));
   }


public final IKeySet start(Interface interface_) throws ModelException
   {
   return this.start(new ClassFilter(interface_));
   }


public final IKeySet start(IFilter filter) throws ModelException
   {
   // start and end differ from startWith and endWith only by the final start() or end() call on
   // the Adjacent filter.
   return this.select(new Adjacent().startsWith(filter).start());
   }


public final IKeySet end() throws ModelException
   {
   return this.end((IFilter) null);
   }


public final IKeySet end(String interfaceKey) throws ModelException
   {
   return this.end(this.meta().assertedInterface(interfaceKey));
   }


public final IKeySet end(Interface interface_) throws ModelException
   {
   return this.end(new ClassFilter(interface_));
   }


public final IKeySet end(IFilter filter) throws ModelException
   {
   return this.select(new Adjacent().endsWith(filter).end());
   }


public final IKeySet startWith(String interfaceKey) throws ModelException
   {
   return this.startWith(this.meta().assertedInterface(interfaceKey));
   }


public IKeySet startWith(Interface interface_) throws ModelException
   {
   return this.startWith(new ClassFilter(interface_));
   }


public IKeySet startWith(IKey... keys) throws ModelException
   {
   return this.startWith(new KeyFilter(keys));
   }


public IKeySet startWith(IFilter filter) throws ModelException
   {
   // Same Adjacent filter as start(IFilter), but without the final start() call.
   return this.select(new Adjacent().startsWith(filter));
   }


public final IKeySet endWith(String interfaceKey) throws ModelException
   {
   return this.endWith(this.meta().assertedInterface(interfaceKey));
   }


public IKeySet endWith(Interface interface_) throws ModelException
   {
   return this.endWith(new ClassFilter(interface_));
   }


public IKeySet endWith(IKey... keys) throws ModelException
   {
   return this.endWith(new KeyFilter(keys));
   }


public IKeySet endWith(IFilter filter) throws ModelException
   {
   return this.select(new Adjacent().endsWith(filter));
   }


public final IKeySet edges()
   {
   return this.edges((IFilter) null);
   }


public final IKeySet edges(String interfaceKey)
   {
   return this.edges(this.cache.meta().assertedInterface(interfaceKey));
   }


public final IKeySet edges(Interface interface_)
   {
   return this.edges(new ClassFilter(interface_));
   }


public final IKeySet edges(IFilter filter)
   {
   KeySet edges = new KeySet(this.cache);
   ((Cache) this.cache).loadEdges(this.toArray(new IKey[this.size()]));
   for (IKey key : this)
      if (cache.getEdges(key) != null)
         edges.addAll(Arrays.asList(cache.getEdges(key)));
   // A null filter returns every edge found; otherwise the edges are narrowed by subset.
   return (filter == null) ? edges : edges.subset(filter);
   }

public IKeySet adjacent() throws ModelException
   {
   // Takes the edges of this set, keeps those that startWith matches against these keys, and
   // returns what end() yields for them.
   return this.edges().startWith(this.toArray(new IKey[this.size()])).end();
   }

public IKeySet adjacent(String endKey) throws ModelException
   {
   return this.edges().startWith(this.toArray(new IKey[this.size()])).end(endKey);
   }

public IKeySet adjacent(Interface endClass) throws ModelException
   {
   return this.edges().startWith(this.toArray(new IKey[this.size()])).end(endClass);
   }

public IKeySet adjacent(IFilter endFilter) throws ModelException
   {
   return this.edges().startWith(this.toArray(new IKey[this.size()])).end(endFilter);
   }

public IKeySet adjacent(String edgeKey, String endKey) throws ModelException
   {
   // The edge class key narrows the edges before the start filter, and the end key narrows the
   // result.
   return this.edges(edgeKey).startWith(this.toArray(new IKey[this.size()])).end(endKey);
   }

public IKeySet adjacent(Interface edgeClass, Interface endClass) throws ModelException
   {
   return this.edges(edgeClass).startWith(this.toArray(new IKey[this.size()])).end(endClass);
   }


public final IKeySet references()
   {
   return this.references((IFilter) null);
   }


public final IKeySet references(String interfaceKey) throws ModelException
   {
   return this.references(this.meta().assertedInterface(interfaceKey));
   }


public final IKeySet references(Interface interface_)
   {
   return this.references(new ClassFilter(interface_));
   }


public final IKeySet references(IFilter filter)
   {
   KeySet related = new KeySet(this.cache);
   // Each key's reference array is merged in whole; a null array from the cache would make
   // Arrays.asList throw NullPointerException.
   for (IKey key : this)
      related.addAll(Arrays.asList(cache.getReferences(key)));
   return (filter == null) ? related : related.subset(filter);
   }


public final IKeySet referents()
   {
   return this.referents((IFilter) null);
   }


public final IKeySet referents(String interfaceKey) throws ModelException
   {
   return this.referents(this.meta().assertedInterface(interfaceKey));
   }


public final IKeySet referents(Interface interface_)
   {
   return this.referents(new ClassFilter(interface_));
   }


public final IKeySet referents(IFilter filter)
   {
   KeySet related = new KeySet(this.cache);
   for (IKey key : this)
      related.addAll(Arrays.asList(cache.getReferents(key)));
   return (filter == null) ? related : related.subset(filter);
   }


public IKeySet union(IKeySet... keySet)
   {
   // Starts from this set's keys and adds every key of each argument; duplicates collapse because
   // the result is a set.
   IKeySet union = new KeySet(this.cache, this);
   for (IKeySet keys : keySet)
      union.addAll(keys);
   return union;
   }


public IKeySet intersection(IKeySet... keySet)
   {
   IKeySet intersection = new KeySet(this.cache);
   int i = 0;
   for (IKey key : this)
      {
      int j = 0;
      // The loop has no body: j stops at the first set lacking the key, so reaching keySet.length
      // means every set has it, and with no arguments every key of this set is kept.
      for (j = 0; (j < keySet.length) && keySet[j].contains(key); j++);
      if (j >= keySet.length)
         intersection.add(key);
      }
   return intersection;
   }


public IKeySet select(IFilter filter) throws ModelException
   {
   // The filter receives a fresh ArrayList of the keys, so changing that list does not change this
   // set.
   return new KeySet(this.cache, filter.apply(this.cache, new ArrayList<IKey>(this)));
   }

public <T extends INode> List<T> nodes()
   {
   ArrayList<T> nodes = new ArrayList<T>();
   // Skips the cache call for an empty set; the cast to T is unchecked, so a wrong T fails only
   // when an element is used.
   if (this.size() > 0)
      for (INode node : this.cache.getNodes(this.toArray(new IKey[this.size()])))
         nodes.add((T) node);
   return nodes;
   }

public <T extends INode> NodeIterator<T> getNoderator()
   {
   // The iterator is given an array of the keys taken at call time.
   return new NodeIterator<T>(this.cache, this.toArray(new IKey[this.size()]));
   }

public <T extends INode> T getNode() throws ModelException
   {
   // Zero keys gives null, one key gives its node, and more throws ModelException carrying the
   // count, e.g. "multiple (3)".
   if (this.isEmpty())
      return null;
   else if (this.size() == 1)
      return (T) this.cache.getNode((IKey) this.toArray()[0]);
   else
      throw new ModelException
         (
         "KeySet: This keyset contains multiple (" + this.size()
            + ") nodes, when at most a single node is expected by this method! ",
         null
         );
   }

public IKeySet sort()
   {
   // Copies the keys into a set created with ordered set to true; the resulting order comes from
   // OrderedSet.
   KeySet sorted = new KeySet(this.cache, true);
   sorted.add(this);
   return sorted;
   }

public IKeySet sort(final IOrder order)
   {
   KeySet sorted = new KeySet(this.cache, true);
   IKey[] keys = this.toArray(new IKey[this.size()]);
   // Keys are sorted by the IOrder against the cache, then added in that order to an ordered set.
   Arrays.sort(
      keys,
      new Comparator()
         {
         public int compare(Object key1, Object key2)
            {
            return order.compare(cache, (IKey) key1, (IKey) key2);
            }
         });
   sorted.add(keys);
   return sorted;
   }

public IKeySet limit(long n)
   {
   KeySet newSet = new KeySet(this.cache, true);
   // n-- > 0 is tested first, so n of zero or less yields an empty set; for example, n = 2 on {a,
   // b, c} keeps a and b in iteration order.
   for (Iterator<IKey> iterator = this.iterator(); n-- > 0 && iterator.hasNext();)
      newSet.add(iterator.next());
   return newSet;
   }


public void store()
   {
   try
      {
      // All keys go to the cache in one call, and any exception is rethrown as ModelException with
      // the cause kept.
      this.cache.assertedStore(this.toArray(new IKey[this.size()]));
      }
   catch (Exception e)
      {
      throw new ModelException("KeySet: Failure while storing atoms.", e);
      }
   }

public void delete()
   {
   try
      {
      // Keys are deleted one at a time; the first failure stops the loop, and deletions already
      // done stay in place.
      for (IKey key : this)
         this.cache.deleteNode(key);
      }
   catch (Exception e)
      {
      throw new ModelException("KeySet: Failure while deleting keys.", e);
      }
   }

public <T extends INode> T getNode(int index) throws UnsupportedOperationException
   {
   // The position comes from get, which may throw UnsupportedOperationException as declared.
   return (T) this.cache.getNode(this.get(index));
   }

}
