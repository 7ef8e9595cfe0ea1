package za.co.pelvito.cache;

/**
 * The local {@link Cache} lost synchronization with the repository and therefore 
 * does not have the necessary relevant up-to-date information cached to satisfy the
 * requirements of the operation/request.
 */
//Need type system support - 'assertedXXX' throw this.
@SuppressWarnings("serial")
public class CacheOutOfSync extends CacheException{

  /**
   * Thrown by the asserted lookups when the requested data is not held locally.
   */
  public CacheOutOfSync(String string){
    super(string);
  }

  public CacheOutOfSync(String string, Exception nested){
    super(string, nested);
  }

  public CacheOutOfSync(Exception nested){
    super(nested);
  }

}
