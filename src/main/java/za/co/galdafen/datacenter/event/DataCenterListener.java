/*
 * Callback contract for services registered under this interface's name; the dispatcher calls one
 * method per event type.
 */
package za.co.galdafen.datacenter.event;

import java.util.logging.Level;

import za.co.pelvito.ipc.IMessage;

public interface DataCenterListener {

    void propertyChanged(String property, Object oldValue, Object newValue);

    void newNotificationsArrived();

    void messagePosted(Level level, String message);

    void dataUpdated(String event, IMessage hl7Message);
}
