package za.co.pelvito;

/**
 * Factories are grouped by context class, then by dotted path.
 */
public interface IFactories
{
  /**
   * Get a the factory for this class and reference
   * @param context Class
   * @param path String
   * @return IFactory
   */
  public IFactory getFactory(Class context, String path);

  /**
   * Create a new Factory against the context and reference
   * @param context Class
   * @param path String
   * @param value IFactory
   * @return IFactory the previous mapping or null
   */
  public IFactory setFactory(Class context, String path, IFactory value);

  /**
   * Remove a the factory for this class and reference if found
   * @param context Class
   * @param path String
   * @return IFactory
   */
  public IFactory removeFactory(Class context, String path);
}
