package za.co.pelvito.util;

import java.util.Iterator;

/**
 * Iterator view that hands out the elements of another iterator as T. An element that is not a T
 * fails with a ClassCastException where the caller uses it.
 */
public class CastingIterator<T> implements Iterator<T> {

  private final Iterator<?> iterator;

  public CastingIterator(Iterator<?> iterator) {
    this.iterator = iterator;
  }

  public boolean hasNext() {
    return iterator.hasNext();
  }

  /**
   * Erasure leaves nothing to check here, so next itself never throws ClassCastException.
   */
  @SuppressWarnings("unchecked")
  public T next() {
    return (T) iterator.next();
  }

  /**
   * Removal goes to the wrapped iterator.
   */
  public void remove() {
    iterator.remove();
  }
}
