/*
 * Serves read-only resource URLs out of the contributing bundle and is configured as a plugin
 * extension. setInitializationData resolves the contributor's bundle. It then builds an ordered
 * list of mappings: one from the element's own path attribute and one for each resource-mapping
 * child. getResource asks each mapping in turn and returns the first URL found, or null if there
 * are no mappings or none matches. Each mapping puts its bundle path before the requested path and
 * looks the entry up with Bundle.findEntries, without recursing.
 */
package za.co.galdafen.oaf.navserver;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExecutableExtension;
import org.osgi.framework.AdminPermission;
import org.osgi.framework.Bundle;

import za.co.galdafen.oaf.OfficeApplicationFramework;
import za.co.galdafen.utils.Copyright;

@Copyright("2008 Example Vendor. All rights reserved")
public class BundleNavigationContext implements NavigationContext,
    IExecutableExtension {
  private static final String RESOURCEMAPPING = "resource-mapping";

  private static final String PATH = "path";

  private static class ResourceMapping {
    private Bundle bundle;

    private String bundlePath;

    public ResourceMapping(Bundle bundle, String bundlePath) {
      this.bundle = bundle;
      // One trailing slash is removed and an empty result becomes null, meaning the bundle root:
      // "/web/" becomes "/web", and "/" becomes null.
      if (bundlePath != null) {
        if (bundlePath.endsWith("/")) {
          bundlePath = bundlePath.substring(0, bundlePath.length() - 1);
        }
        if (bundlePath.length() == 0) {
          bundlePath = null;
        }
      }
      this.bundlePath = bundlePath;
    }

    public URL getResource(String path) {
      if (bundlePath != null) {
        // With bundlePath "/web", "/img/a.png" becomes "/web/img/a.png", which is searched as
        // folder "/web/img" and name "a.png".
        path = bundlePath + path;
      }
      int slashIdx = path.lastIndexOf('/');
      // A path with no slash cannot be split, so it is never found.
      if (slashIdx == -1) {
        return null;
      }
      String localPath = path.substring(0, slashIdx);
      if (localPath.length() == 0) {
        // A root-level file such as "/a.png" gives an empty folder, which is turned into "/".
        localPath = "/";
      }
      String localName = path.substring(slashIdx + 1);
      @SuppressWarnings("unchecked")
      Enumeration<URL> urls = bundle.findEntries(localPath, localName, false);
      if (urls == null || !urls.hasMoreElements()) {
        return null;
      }
      // If more than one entry matches, only the first is returned.
      return urls.nextElement();
    }

    /**
     * Lists the entries directly under path, each given as its URL file part with the mapping
     * prefix cut off; returns null when findEntries returns null.
     */
    public Set<?> getResourcePaths(String path) {
      if (bundlePath != null) {
        path = bundlePath + path;
      }
      @SuppressWarnings("unchecked")
      Enumeration<URL> urls = bundle.findEntries(path, null, false);
      if (urls == null) {
        return null;
      }
      Set<String> ret = new HashSet<String>();
      while (urls.hasMoreElements()) {
        String url = urls.nextElement().getFile();
        if (bundlePath == null) {
          ret.add(url);
        } else {
          ret.add(url.substring(bundlePath.length()));
        }
      }
      return ret;
    }
  }

  private Bundle contributingBundle;

  private List<ResourceMapping> resourceMappings;

  @SuppressWarnings("unchecked")
  public URL getResource(String path) {
    if (resourceMappings == null) {
      return null;
    }
    for (ResourceMapping mapping : resourceMappings) {
      URL result = mapping.getResource(path);
      if (result != null)
        return result;
    }
    return null;
  }

  private void addResourceMapping(Bundle b, String path) {
    if (resourceMappings == null) {
      resourceMappings = new ArrayList<ResourceMapping>();
    }
    resourceMappings.add(new ResourceMapping(b, path));
  }

  /**
   * @see org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement,
   *      java.lang.String, java.lang.Object)
   */
  @SuppressWarnings("unchecked")
  public void setInitializationData(IConfigurationElement config,
      String propertyName, Object data) 
      throws CoreException {
    contributingBundle = getBundle(config.getContributor());
    String path = config.getAttribute(PATH);
    if (path != null) {
      addResourceMapping(contributingBundle, path);
    }
    IConfigurationElement[] initParams = config.getChildren(RESOURCEMAPPING);
    for (int i = 0; i < initParams.length; i++) {
      // A child without a path attribute gives null, which maps it to the bundle root.
      path = initParams[i].getAttribute(PATH);
      // Check for permission to add the resource
      if (System.getSecurityManager() != null) {
        AdminPermission perm = new AdminPermission(contributingBundle,
            "resource");
        if (!contributingBundle.hasPermission(perm)) {
          continue;
        }
      }
      addResourceMapping(contributingBundle, path);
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
      // Only bundles whose state has neither the INSTALLED nor the UNINSTALLED bit qualify; the
      // first such bundle is returned, or null if none.
      if ((bundles[i].getState() & (Bundle.INSTALLED | Bundle.UNINSTALLED)) == 0) {
        return bundles[i];
      }
    }
    return null;
  }
}
