/*
 * Stand-in for com.jniwrapper.win32.service.Service, a Windows service opened through JNIWrapper's
 * WinPack ServiceManager (a commercial, Windows-only library that cannot be had here). Written from
 * its callers in this code base, with only the members they call. No instance is handed out on
 * this machine, since ServiceManager finds no installed service.
 */
package com.jniwrapper.win32.service;

public class Service {

    public enum CurrentState {
        STOPPED,
        RUNNING
    }

    /**
     * The rights held on the service.
     */
    public static class AccessRights {

        private final boolean start;

        AccessRights(boolean start) {
            this.start = start;
        }

        public boolean isStart() {
            return start;
        }
    }

    private CurrentState currentState = CurrentState.STOPPED;
    private final AccessRights accessRights;

    Service(AccessRights accessRights) {
        this.accessRights = accessRights;
    }

    public AccessRights getAccessRights() {
        return accessRights;
    }

    public CurrentState getCurrentState() {
        return currentState;
    }

    /**
     * Only sets RUNNING; JNIWrapper instead asks Windows to start the service.
     */
    public void start() {
        currentState = CurrentState.RUNNING;
    }

    public void close() {
    }
}
