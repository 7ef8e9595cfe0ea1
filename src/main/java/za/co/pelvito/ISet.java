/*
 * Declares a typed set whose elements come back as IValue wrappers.
 */
package za.co.pelvito;

import java.util.List;

/**
 * Type-safe Set.
 */
public interface ISet<T> {
    List<IValue<T>> getElements();
}
