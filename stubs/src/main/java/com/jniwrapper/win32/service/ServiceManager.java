/*
 * Stand-in for com.jniwrapper.win32.service.ServiceManager, the Windows service control manager
 * access of JNIWrapper's WinPack (a commercial, Windows-only library that cannot be had here).
 * Written from its callers in this code base, with only the members they call. This machine has
 * no Windows service control manager, so no service is installed: open() reports that the named
 * service does not exist.
 */
package com.jniwrapper.win32.service;

import java.util.Collections;
import java.util.Map;

public class ServiceManager {

    /**
     * The rights held on the service control manager of the computer.
     */
    public static class Access {

        private final boolean connect;

        Access(boolean connect) {
            this.connect = connect;
        }

        public boolean isConnect() {
            return connect;
        }
    }

    /** Installed services by name; there are none on this machine. */
    private final Map<String, Service> services = Collections.emptyMap();
    private String computerName;
    private boolean closed;

    public ServiceManager() {
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public Access getAccess() {
        return new Access(!closed);
    }

    /**
     * Opens the installed service with the given name.
     *
     * @throws IllegalStateException when the manager is closed or no such service is installed.
     */
    public Service open(String serviceName) {
        if (closed) {
            throw new IllegalStateException("The service manager is closed");
        }
        Service service = services.get(serviceName);
        if (service == null) {
            throw new IllegalStateException("The specified service does not exist as an installed service: " + serviceName
                + (computerName == null ? "" : " on " + computerName));
        }
        return service;
    }

    public void close() {
        closed = true;
    }
}
