/*
 * Handler run for a navigation request with its name-value string arguments; a failure surfaces as
 * IOException.
 */
package za.co.galdafen.oaf.navserver;

import java.io.IOException;
import java.util.Dictionary;

import za.co.galdafen.utils.Copyright;

@Copyright("2007 Example Vendor") 
public interface NavigationServlet {
  void execute( Dictionary<String, String> args ) throws IOException;
}
