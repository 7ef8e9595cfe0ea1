/*
 * Runs a Swing Action class named in plugin extension configuration when navigation is requested.
 * setInitializationData must run first. It records the contributor's bundle and the class name
 * from the init-param called "action". execute loads that class through the bundle once, keeps the
 * Class, and creates a new Action instance on every call. A NavigationAction gets the current UI
 * step and the arguments before actionPerformed runs, and load or creation failures are rethrown
 * as IOException.
 */
package za.co.galdafen.oaf.navserver;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Dictionary;

import javax.swing.Action;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExecutableExtension;
import org.osgi.framework.Bundle;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.OfficeApplicationFramework;

public class ActionNavigationServlet implements NavigationServlet,
    IExecutableExtension {
  private Bundle contributingBundle;

  private static final String INIT_PARAM = "init-param";

  private Action action = null;

  private String className = null;

  private Class<?> actionClass;

  public void execute(Dictionary<String, String> args) throws IOException {
    if (actionClass == null) {
      try {
        actionClass = contributingBundle.loadClass(className);
      } catch (ClassNotFoundException cnfex) {
        throw new IOException(cnfex);
      }
    }
    try {
      // A new instance for every request, so no action state carries over from one request to the
      // next.
      action = (Action) actionClass.newInstance();
      if (action instanceof NavigationAction) {
        ((NavigationAction) action).initialize(Application.getInstance()
            .getCurrentStep(), args);
      }
      // The servlet itself is the event source and the command string is null.
      action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
          null));
    } catch (InstantiationException e) {
      throw new IOException(e);
    } catch (IllegalAccessException e) {
      throw new IOException(e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement,
   *      java.lang.String, java.lang.Object)
   */
  @SuppressWarnings("unchecked")
  public void setInitializationData(IConfigurationElement config,
      String propertyName, Object data) throws CoreException {
    contributingBundle = getBundle(config.getContributor());
    IConfigurationElement[] initParams = config.getChildren(INIT_PARAM);
    for (int i = 0; i < initParams.length; i++) {
      IConfigurationElement param = initParams[i];
      String name = param.getAttribute("name");
      String value = param.getAttribute("value");
      // Other init-params are ignored; if "action" appears more than once, the last one wins.
      if (name.equals("action")) {
        className = value;
      }
    }
  }

  public Bundle getBundle(IContributor contributor) {
    return getBundle(contributor.getName());
  }

  public Bundle getBundle(String symbolicName) {
    Bundle[] bundles = OfficeApplicationFramework.getPackageAdmin().getBundles(
        symbolicName, null);
    if (bundles == null) {
      return null;
    }
    //  Return the first bundle that is not installed or uninstalled
    for (int i = 0; i < bundles.length; i++) {
      // INSTALLED and UNINSTALLED are state bits; a RESOLVED or ACTIVE bundle has neither, so it
      // is returned.
      if ((bundles[i].getState() & (Bundle.INSTALLED | Bundle.UNINSTALLED)) == 0) {
        return bundles[i];
      }
    }
    return null;
  }
}
