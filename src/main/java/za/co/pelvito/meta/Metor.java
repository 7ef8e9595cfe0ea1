package za.co.pelvito.meta;

import java.util.Iterator;
import java.util.List;

import za.co.pelvito.imeta.MetaException;

/**
 * Iterates metadata objects by id, resolving each id lazily through {@link #get(String)} when it
 * is reached. A resolution failure surfaces as a MetaRuntimeException from next().
 */
public abstract class Metor<T> implements Iterable<T> {

  protected final MetaBase metaBase;
  protected final List<String> ids;

  public Metor(MetaBase metaBase, List<String> ids) {
    this.metaBase = metaBase;
    // The list is kept as given, not copied.
    this.ids = ids;
  }

  public abstract T get(String id) throws MetaException;

  @Override
  public Iterator<T> iterator() {
    // Each next() resolves one id when it is reached; hasNext never calls get.
    final Iterator<String> it = ids.iterator();
    return new Iterator<T>() {
      public boolean hasNext() {
        return it.hasNext();
      }

      public T next() {
        String id = it.next();
        try {
          return get(id);
        } catch (MetaException e) {
          throw new MetaRuntimeException("Unable to resolve meta object: " + id, e);
        }
      }

      public void remove() {
        // Removal is refused, so the ids list is never changed through this iterator.
        throw new UnsupportedOperationException();
      }
    };
  }
}
