/*
 * Keeps a map from alias to NavigationServlet, guarded by the map's own lock. startUp sets the URL
 * protocol handler package property, then fills the map from every extension connected to the core
 * plugin's "navigationServlet" extension point, loading each declared class through its plugin's
 * class loader. getServlet looks servlets up by alias, and shutdown empties the map.
 */
package za.co.galdafen.ui.navigation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;

import za.co.galdafen.ioc.Inject;
import za.co.galdafen.launcher.LauncherService;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.ui.GaldaFen;

public class NavigationService {
  private static final Logger logger = Logger.getLogger(NavigationService.class.getName());

  private LauncherService launcherService;

  private Map<String, NavigationServlet> servlets;

  @Inject
  public NavigationService(LauncherService launcherService) {
    super();
    // The synchronized blocks below lock this same wrapper object, so they share its internal
    // lock.
    this.servlets = Collections.synchronizedMap(new HashMap<String, NavigationServlet>(50));
    this.launcherService = launcherService;
  }

  public void registerServlet(String alias, NavigationServlet servlet) {
    logger.finer("Adding Servlet : " + alias);
    synchronized (servlets) {
      // A second registration under the same alias replaces the earlier servlet.
      servlets.put(alias, servlet);
    }
  }

  public void unregisterServlet(String alias) {
    synchronized (servlets) {
      servlets.remove(alias);
    }
  }

  public NavigationServlet getServlet(String alias) {
    NavigationServlet servlet = null;
    synchronized (servlets) {
      logger.finer("getting servlet " + alias);
      servlet = servlets.get(alias);
    }
    return servlet;
  }

  public void startUp() {
    // URL lookups for unfamiliar protocols then search this package for handlers; it is set before
    // any servlet loads.
    System.getProperties().put("java.protocol.handler.pkgs", "za.co.galdafen.protocols");

    synchronized (servlets) {
      loadServlets();
    }
  }

  public void shutdown() {
    synchronized (servlets) {
      servlets.clear();
    }
  }

  private void loadServlets() {
    logger.fine("Loading Navigation Servlets");

    PluginManager pluginManager = GaldaFen.getInstance().getPluginManager();
    // With no plugin manager the map simply stays empty.
    if (pluginManager != null) {
      loadPluginServlets(pluginManager);
    }
  }

  private void loadPluginServlets(PluginManager pluginManager) {
    Extension extension;
    for (Iterator<?> iter =
        pluginManager.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core",
            "navigationServlet").getConnectedExtensions().iterator(); iter.hasNext();) {
      extension = (Extension) iter.next();

      Extension.Parameter aliasParam = extension.getParameter("alias");
      Extension.Parameter classParam = extension.getParameter("class");

      logger.finest(String.format("alias = '%s', class = '%s'",
          aliasParam == null ? null : aliasParam.valueAsString(), classParam == null ? null
              : classParam.valueAsString()));

      NavigationServlet servlet = null;
      String alias = null;

      if (aliasParam != null) {
        alias = aliasParam.valueAsString();

        // Aliases are normalised to start with a slash, so "help" is stored as "/help".
        if (alias != null && !alias.startsWith("/"))
          alias = "/" + alias;
      }

      if (classParam != null) {
        PluginClassLoader pluginClassLoader = pluginManager.getPluginClassLoader(extension
            .getDeclaringPluginDescriptor());

        try {
          // The class needs an accessible no-argument constructor and must implement
          // NavigationServlet, or the cast fails.
          servlet =
              (NavigationServlet) pluginClassLoader.loadClass(classParam.valueAsString())
                  .newInstance();
        } catch (Throwable e) {
          // Any load failure is reported and only this extension is skipped, so the loop carries
          // on with the rest.
          Application.showThrowable(null, "Failed to load servlet " + alias, e);
        }
      }

      // Extensions lacking an alias or class, or whose class failed to load, are not registered.
      if (servlet != null && alias != null)
        registerServlet(alias, servlet);
    }
  }
}
