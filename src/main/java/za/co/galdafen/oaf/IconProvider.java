package za.co.galdafen.oaf;

/**
 * Interface for classes that provide small icons for items in a collection.
 * 
 * @param <T>
 *          The object type.
 */
public interface IconProvider<T>
{
  /**
   * Get the small icon for this object.
   * 
   * @param item
   *          The object.
   * @return The icon.
   */
  IconInfo getTinyIcon(T item);
}
