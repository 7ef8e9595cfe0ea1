package za.co.galdafen.utils;

/**
 * Compares an item with a value of one of its attributes, so that an array of items sorted by that
 * attribute can be searched for the value (see {@link Utils#binarySearch}).
 *
 * @param <T> the item type
 * @param <A> the attribute type
 */
public interface AttributeComparator<T, A>
{
    /**
     * @return a negative number, zero or a positive number as the item's attribute is less than,
     *         equal to or greater than the given value.
     */
    int compare(T item, A attribute);
}
