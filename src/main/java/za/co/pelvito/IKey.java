package za.co.pelvito;

/**
 * An ID that uniquely identifies the corresponding node instance
 * Represents both the unique identifier and possible context of a data element
 */
public interface IKey
{
  <T> T id();

  <T extends IContext> T context();

  <T> T leaf();

  /**
   * String form of the key, for use in links and lookups by text.
   */
  String uri();

  <T extends IKey> T clone();
  
  /**
   * Volatile keys are not persisted.
   */
  boolean isVolatile();
  
  public boolean isLocal(Object key);


  /**
   * Tests whether this key belongs to the given context.
   */
  boolean isLocal(IKey.IContext context);


  public interface IContext
  {
    /**
     * Resolves the context's node as the given class.
     */
    public <T> T node(Class awareness);
    
    public Object leaf();
    
    public String path();
  }

}
