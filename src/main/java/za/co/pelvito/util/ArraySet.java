/*
 * A HashSet that can be filled from any Iterable, with duplicates dropped, and whose clone builds
 * a new ArraySet from its elements.
 */
package za.co.pelvito.util;

import java.util.HashSet;
import java.util.Set;

public class ArraySet<T> extends HashSet<T> implements Set<T> {

  public ArraySet() {
    super();
  }

  public ArraySet(Iterable<? extends T> objects) {
    super();
    for (T x : objects)
      add(x);
  }

  @SuppressWarnings("unchecked")
  public Object clone() {
    return new ArraySet(this);
  }

}
