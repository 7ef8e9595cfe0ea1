package za.co.galdafen.datacenter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import za.co.galdafen.utils.Utils;

/**
 * Starts the DataCenter: an OSGi framework (Apache Felix) with Declarative Services (Felix SCR),
 * and this program as one bundle, whose OSGI-INF component descriptors register and bind the
 * DataCenter's components. The libraries on the class path are exported by the system bundle.
 * Settings come from the application folder (system property galdafen.home, else the working
 * directory); praclist.cfg is read from the working directory.
 */
public final class Launcher {

    /**
     * The bundles Declarative Services needs, in install order, each found on the class path by a
     * class only it holds.
     */
    private static final String[] DS_BUNDLES = {"org/osgi/util/function/Function.class",
                                                "org/osgi/util/promise/Promise.class",
                                                "org/osgi/service/component/runtime/ServiceComponentRuntime.class",
                                                "org/apache/felix/scr/impl/Activator.class"};

    /**
     * Packages the framework or the bundles above provide, so not exported from the class path.
     */
    private static final String[] OWN_PACKAGES = {"org.osgi.framework", "org.osgi.util.", "org.osgi.service.component",
                                                  "org.osgi.resource", "org.osgi.dto", "org.apache.felix."};

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Framework framework = start(Utils.getApplicationFolder());
        // A timeout of 0 waits without limit. System.exit then ends any threads that would keep
        // the JVM alive.
        framework.waitForStop(0);
        System.exit(0);
    }

    /**
     * Starts the framework with its cache in the given folder, then Declarative Services and the
     * DataCenter bundle.
     */
    public static Framework start(File home) throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, new File(home, "felix-cache").getAbsolutePath());
        // The cache is emptied before the first init in each JVM, so every launch reinstalls the
        // bundles from the current class path.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // The system bundle exports the library packages so that the DataCenter bundle can import
        // them.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, libraryPackages());

        // Uses the first FrameworkFactory listed under META-INF/services. next() throws
        // NoSuchElementException when there is none.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();

        List<Bundle> bundles = new ArrayList<Bundle>();
        ClassLoader loader = Launcher.class.getClassLoader();
        for (String name : DS_BUNDLES) {
            URL url = loader.getResource(name);
            if (url == null) {
                throw new IOException("Not on the class path: " + name);
            }
            // jar:file:/path/x.jar!/name
            String jar = url.toString().substring(4, url.toString().indexOf("!/"));
            bundles.add(context.installBundle(jar));
        }
        // This program itself: its classes folder (holding META-INF/MANIFEST.MF) or its jar
        File self = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // With "reference:", Felix uses the folder in place instead of copying it into the cache.
        bundles.add(context.installBundle((self.isDirectory() ? "reference:" : "") + self.toURI()));

        // Every bundle is installed before any is started, so the resolver can wire them together.
        // They start in list order, with SCR after its dependencies and this program last.
        for (Bundle bundle : bundles) {
            bundle.start();
        }
        return framework;
    }

    /**
     * The packages of the jars on the class path, comma separated.
     */
    private static String libraryPackages() throws IOException {
        // Sorted, and a package that several jars contain is listed once.
        TreeSet<String> packages = new TreeSet<String>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Class-path folders and missing jars are skipped, so their packages are not exported.
            if (!entry.endsWith(".jar") || !new File(entry).isFile()) {
                continue;
            }
            JarFile jar = new JarFile(entry);
            try {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    String name = e.nextElement().getName();
                    int slash = name.lastIndexOf('/');
                    // slash > 0 leaves out default-package classes. META-INF is skipped because it
                    // holds versioned copies of classes, not packages.
                    if (name.endsWith(".class") && slash > 0 && !name.startsWith("META-INF/")) {
                        packages.add(name.substring(0, slash).replace('/', '.'));
                    }
                }
            } finally {
                jar.close();
            }
        }
        StringBuilder result = new StringBuilder();
        for (String p : packages) {
            boolean own = false;
            for (String prefix : OWN_PACKAGES) {
                // Prefix match: "org.osgi.framework" also covers org.osgi.framework.launch.
                own |= p.startsWith(prefix);
            }
            if (!own) {
                // The result reads like "com.a,com.b", with no leading comma.
                result.append(result.length() == 0 ? "" : ",").append(p);
            }
        }
        return result.toString();
    }
}
