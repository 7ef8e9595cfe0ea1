package za.co.pelvito.ipc;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry of services by name. A name nothing registered is taken as the name of a service
 * class: its static getInstance() (or else its no-argument constructor) supplies the service,
 * which is then registered under that name.
 */
public final class Services {

  private static final Services Instance = new Services();

  private final Map<String, IService> services = new HashMap<String, IService>();

  private Services() {
  }

  public static Services Get() {
    return Instance;
  }

  public synchronized void register(String name, IService service) {
    services.put(name, service);
  }

  public synchronized IService unregister(String name) {
    return services.remove(name);
  }

  /**
   * Lookup and creation happen under one lock, so concurrent callers share one instance per name.
   * A failed creation throws before the put and registers nothing.
   */
  public synchronized IService getService(String name) throws IPCException {
    IService service = services.get(name);
    if (service == null) {
      service = create(name);
      services.put(name, service);
    }
    return service;
  }

  private IService create(String className) throws IPCException {
    try {
      Class<?> clas = Class.forName(className);
      if (!IService.class.isAssignableFrom(clas))
        throw new IPCException("Not a service class: " + className);
      try {
        Method getInstance = clas.getMethod("getInstance");
        // A non-static getInstance, or one that returns something other than a service, falls
        // through to the constructor.
        if (Modifier.isStatic(getInstance.getModifiers())) {
          Object service = getInstance.invoke(null);
          if (service instanceof IService)
            return (IService) service;
        }
      } catch (NoSuchMethodException e) {
        // no singleton accessor: construct one below
      }
      // Needs an accessible no-argument constructor; any failure here is reported as no service by
      // that name.
      return (IService) clas.newInstance();
    } catch (IPCException e) {
      // Rethrown as it is, so the not-a-service message is not wrapped as a missing name.
      throw e;
    } catch (Exception e) {
      throw new IPCException("No service named: " + className, e);
    }
  }
}
