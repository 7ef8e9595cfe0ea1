package za.co.galdafen.dispensing;

import java.util.Collection;
import java.util.Map;

/**
 * An object interface whose implementations can provide misc information for a
 * given object of the supplied class
 * 
 * @param <T>
 *          The class type that the extra implementation can provide extras for
 */
public interface ExtrasProvider<T> {

  /**
   * A call-back interface for any implementations providing extra information
   * for a given object
   * 
   * @param <T>
   *          the class type that this call-back interface will accept
   */
  public static interface Callback<T> {
    /**
     * Called once for each input object, with the extras found for that object.
     */
    public void call(T t, Map<String, Object> extras);
  }

  /**
   * Get the extras information for the supplied objects, provided
   * through the call back for each supplied object.
   * 
   * @param input
   *          list of object to find information for
   * @param callback
   *          called when information is ready
   */
  public void getExtras(Collection<T> input, Callback<T> callback);

  /**
   * Get the extras information for the supplied object and synchronous result.
   * 
   * @param input
   *          a single object to find extras for
   * @return
   *          map of extras
   */
  public Map<String, Object> getExtras(T input);


}
