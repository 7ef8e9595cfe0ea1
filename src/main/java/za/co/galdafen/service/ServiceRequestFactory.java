/*
 * Resolves a service id to a ServiceProvider contributed by plugins. On each lookup
 * getServiceProvider rebuilds the shared provider list from every extension connected to the core
 * plugin's serviceProvider point. Each extension's class is loaded through its declaring plugin's
 * class loader and obtained by calling its getInstance method. The first provider whose service id
 * equals the requested id is returned, or null if none does.
 */
package za.co.galdafen.service;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.Extension.Parameter;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.oaf.services.ServiceProvider;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;

public class ServiceRequestFactory
{
    /**
     * Created on the first getInstance call, then shared with its provider list by every caller.
     */
    private static ServiceRequestFactory instance;

    public static ServiceRequestFactory getInstance()
    {
        if (instance == null)
        {
            instance = new ServiceRequestFactory();
        }
        return instance;
    }

    /**
     * Each call to loadPluginServiceProviders clears this list before refilling it from the
     * plugins. The first match wins.
     */
    private ArrayList<ServiceProvider> providers = new ArrayList<ServiceProvider>();

    /**
     * Load the service providers from plugins and add them to the list of
     * providers.
     * 
     * @return the list of service providers.
     */
    private ArrayList<ServiceProvider> loadPluginServiceProviders()
    {
        try
        {
            PluginManager manager = GaldaFen.getInstance().getPluginManager();
            ExtensionPoint extensionPoint = manager.getRegistry().getExtensionPoint(
                    "za.co.galdafen.plugin.core", "serviceProvider");

            Collection<Extension> collection = extensionPoint.getConnectedExtensions();
            // The list is emptied only after the extension point is found, so if that lookup
            // throws, the outer catch keeps the previous providers.
            providers.clear();
            for (Extension extension : collection)
            {
                Parameter class_Parameter = extension.getParameter("class");
                // The extension's name parameter, not an id parameter, becomes the provider's
                // service id that getServiceProvider matches.
                Parameter id_Parameter = extension.getParameter("name");

                ServiceProvider serviceProvider = null;
                if (class_Parameter != null)
                {
                    PluginClassLoader classLoader = manager.getPluginClassLoader(extension
                            .getDeclaringPluginDescriptor());

                    try
                    {
                        Class objectClass = classLoader
                                .loadClass(class_Parameter.valueAsString());
                        Method []methods = objectClass.getDeclaredMethods();

                        for(Method method : methods)
                        {
                            // Invoking with a null target works only if this getInstance is static
                            // and takes no arguments; otherwise the exception is logged and this
                            // extension is skipped. Only the first declared method with that name
                            // is tried.
                            if (method.getName().equals("getInstance"))
                            {
                                serviceProvider = (ServiceProvider) method.invoke(null, (Object[]) null);
                                if (id_Parameter != null)
                                {
                                    serviceProvider.setServiceId(id_Parameter
                                            .valueAsString());
                                }
                                break;
                            }
                        }
                        if (serviceProvider != null)
                        {
                            providers.add(serviceProvider);
                        }
                    }
                    catch (Exception e)
                    {
                        LogUtils.logException(e);
                    }
                }
            }
        }
        catch (Exception e)
        {
            LogUtils.logException(e);
        }
        return providers;
    }

    public ServiceProvider getServiceProvider(String id)
    {
        // Providers are reloaded on every lookup, repeating the class loading and getInstance
        // calls; the returned list is ignored because the field holds the same providers.
        loadPluginServiceProviders();
        for(ServiceProvider serviceProvider : providers)
        {
            if (serviceProvider.getServiceId().equals(id))
            {
                return serviceProvider;
            }
        }
        return null;
    }
}
