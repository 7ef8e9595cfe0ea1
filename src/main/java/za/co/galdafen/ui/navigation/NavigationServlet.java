package za.co.galdafen.ui.navigation;

import java.io.IOException;
import java.util.Dictionary;

/**
 * A navigation target that is registered with {@link NavigationService} under an alias.
 */
public abstract interface NavigationServlet {
  /**
   * Executes the servlet.
   * 
   * @param parms name/value parameters passed as a Dictionary.
   */
  public void execute(Dictionary<String, String> parms) throws IOException;
}
