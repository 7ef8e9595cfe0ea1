package za.co.pelvito.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * A set that keeps its elements in insertion order. An ordered set also answers index access
 * (get, indexOf); an unordered one refuses it, as its order carries no meaning to the caller.
 * A copy made from a collection is ordered when the source is a List or an ordered OrderedSet.
 */
public class OrderedSet<T> extends AbstractSet<T> {

  /**
   * list keeps the order and members answers lookups. Every change must update both so they hold
   * the same elements.
   */
  private final ArrayList<T> list = new ArrayList<T>();
  private final HashSet<T> members = new HashSet<T>();
  private final boolean ordered;

  public OrderedSet() {
    // The default is unordered, so get and indexOf throw on such a set.
    this(false);
  }

  public OrderedSet(boolean ordered) {
    this.ordered = ordered;
  }

  public OrderedSet(Collection<? extends T> coll) {
    // A Set source other than an ordered OrderedSet gives an unordered copy, even if that Set has
    // its own order.
    this.ordered = (coll instanceof List) || (coll instanceof OrderedSet && ((OrderedSet<?>) coll).isOrdered());
    addAll(coll);
  }

  public boolean isOrdered() {
    return ordered;
  }

  @Override
  public boolean add(T element) {
    if (!members.add(element))
      return false;
    list.add(element);
    return true;
  }

  @Override
  public boolean contains(Object o) {
    return members.contains(o);
  }

  @Override
  public boolean remove(Object o) {
    if (!members.remove(o))
      return false;
    // Removing from the list is a linear scan.
    list.remove(o);
    return true;
  }

  @Override
  public void clear() {
    members.clear();
    list.clear();
  }

  @Override
  public int size() {
    return list.size();
  }

  @Override
  public Iterator<T> iterator() {
    final Iterator<T> it = list.iterator();
    return new Iterator<T>() {
      // Holds the element last returned by next, so remove can take it out of members too.
      T last;

      public boolean hasNext() {
        return it.hasNext();
      }

      public T next() {
        return last = it.next();
      }

      public void remove() {
        // it.remove runs first, so a remove that is not allowed throws before members changes.
        it.remove();
        members.remove(last);
      }
    };
  }

  /**
   * Position of the element in the set's order, or -1 when absent.
   */
  public int indexOf(T element) throws UnsupportedOperationException {
    assertOrdered();
    // The hash lookup comes first, so an absent element skips the linear scan.
    return members.contains(element) ? list.indexOf(element) : -1;
  }

  public T get(int index) throws UnsupportedOperationException {
    assertOrdered();
    return list.get(index);
  }

  private void assertOrdered() {
    if (!ordered)
      throw new UnsupportedOperationException("Index access on an unordered set.");
  }
}
