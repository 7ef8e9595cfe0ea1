/*
 * Starts the shared Scheduler when the OSGi bundle starts, then creates a cached thread pool and
 * registers it in the service registry under the ExecutorService interface name. On stop it shuts
 * the scheduler down, unregisters the pool and shuts the pool down. stop relies on start having
 * run first, since it dereferences the scheduler unconditionally.
 */
package za.co.galdafen.services.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import za.co.galdafen.services.Scheduler;
import za.co.galdafen.utils.Copyright;

@Copyright("2007 Example Vendor")
public class Activator implements BundleActivator {
    private final static Logger LOG = Logger.getLogger(Activator.class.getName());

    private Scheduler scheduler;
    private ServiceRegistration executorReg = null;
    private ExecutorService executor = null;

    @Override
    public void start(BundleContext context) throws Exception {
        scheduler = Scheduler.getInstance();
        scheduler.startup();

        ExecutorService service = Executors.newCachedThreadPool();
        executor = service;
        // The pool is registered under the interface name with no service properties, so consumers
        // find it by looking up ExecutorService.
        executorReg = context.registerService(ExecutorService.class.getName(), service, null);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        scheduler.shutdown();

        // Guards against a second stop, which would otherwise unregister a registration that is
        // already gone.
        if (executorReg != null) {
            executorReg.unregister();
            executorReg = null;
            // Unregistering before shutting down means new lookups stop finding the pool before it
            // begins rejecting work.
            executor.shutdown();
            executor = null;
        }
    }
}
