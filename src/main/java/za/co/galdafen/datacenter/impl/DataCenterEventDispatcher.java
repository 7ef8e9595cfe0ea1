/*
 * Tracks every registered DataCenterListener service and delivers DataCenter events to them on a
 * background thread. Tracker callbacks add and remove listener services in a copy-on-write
 * identity map. Each fire method wraps its arguments in a DataCenterEvent and hands it to the
 * private dispatchEvent. That method snapshots the current listeners into a ListenerQueue and
 * dispatches asynchronously through the EventManager. The manager then calls the public
 * dispatchEvent once per listener, which unpacks the payload according to the event type and
 * invokes the matching listener method.
 */
package za.co.galdafen.datacenter.impl;

import java.util.logging.Level;

import org.eclipse.osgi.framework.eventmgr.CopyOnWriteIdentityMap;
import org.eclipse.osgi.framework.eventmgr.EventDispatcher;
import org.eclipse.osgi.framework.eventmgr.EventManager;
import org.eclipse.osgi.framework.eventmgr.ListenerQueue;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import za.co.galdafen.datacenter.event.DataCenterEvent;
import za.co.galdafen.datacenter.event.DataCenterListener;
import za.co.galdafen.datacenter.event.DataUpdateData;
import za.co.galdafen.datacenter.event.MessageData;
import za.co.galdafen.datacenter.event.PropertChangeData;
import za.co.pelvito.ipc.IMessage;

final class DataCenterEventDispatcher extends ServiceTracker implements EventDispatcher {

    /**
     * Owns the delivery thread, so listener callbacks never run on the thread that fired the
     * event.
     */
    private EventManager eventManager = new EventManager("DataCenter Event Dispatcher");
    /**
     * Keys are the listener service objects and values are unused; copy-on-write lets a dispatch
     * snapshot the set while tracker callbacks change it.
     */
    private CopyOnWriteIdentityMap listeners = new CopyOnWriteIdentityMap();

    public DataCenterEventDispatcher(BundleContext context) {
        super(context, DataCenterListener.class.getName(), null);
    }

    /**
     * Called by the EventManager on its own thread for each queued listener, with eventAction set
     * to the event's type. A type not matched by any case is silently ignored.
     */
    public void dispatchEvent(Object listener, Object listener_object, int eventAction, Object eventObject) {

        DataCenterListener dcListener = (DataCenterListener) listener;
        DataCenterEvent dataCenterEvent = (DataCenterEvent) eventObject;
        switch (eventAction) {
            case DataCenterEvent.TYPE_PROPERTY_CHANGE:
                PropertChangeData data = dataCenterEvent.getEventData();
                dcListener.propertyChanged(data.propertyName, data.oldValue, data.newValue);
                break;
            case DataCenterEvent.TYPE_MESSAGE:
                MessageData messageData = dataCenterEvent.getEventData();
                dcListener.messagePosted(messageData.severity, messageData.message);
                break;
            case DataCenterEvent.TYPE_DATA_UPDATE:
                DataUpdateData dataUpdateData = dataCenterEvent.getEventData();
                dcListener.dataUpdated(dataUpdateData.dbName, dataUpdateData.message);
                break;
            // This event type has no payload; it is created with null data.
            case DataCenterEvent.TYPE_NEW_NOTIFICATIONS:
                dcListener.newNotificationsArrived();
                break;
        }
    }

    void firePropertyChanged(String property, Object oldValue, Object newValue) {
        DataCenterEvent event = new DataCenterEvent(DataCenterEvent.TYPE_PROPERTY_CHANGE, new PropertChangeData(property, oldValue, newValue));
        dispatchEvent(event);
    }

    public void fireNotify(Level severity, String message) {
        DataCenterEvent event = new DataCenterEvent(DataCenterEvent.TYPE_MESSAGE, new MessageData(severity, message));
        dispatchEvent(event);
    }

    public void fireNewNotifications() {
        DataCenterEvent event = new DataCenterEvent(DataCenterEvent.TYPE_NEW_NOTIFICATIONS, null);
        dispatchEvent(event);
    }

    public void fireDataUpdate(String dbName, IMessage message) {
        DataCenterEvent event = new DataCenterEvent(DataCenterEvent.TYPE_DATA_UPDATE, new DataUpdateData(dbName, message));
        dispatchEvent(event);
    }

    /**
     * A new ListenerQueue is built per event, so each event goes only to the listeners tracked at
     * the moment it is fired.
     */
    private void dispatchEvent(DataCenterEvent event) {
        ListenerQueue queue = new ListenerQueue(eventManager);
        queue.queueListeners(listeners.entrySet(), this);
        // Returns without waiting, and listeners receive events in the order they were queued on
        // the manager's thread.
        queue.dispatchEventAsynchronous(event.getType(), event);
    }

    @Override
    public Object addingService(ServiceReference reference) {
        // The service object returned by the superclass is both tracked and used as the listener
        // key, so removedService can find it again.
        Object service = super.addingService(reference);
        listeners.put(service, null);
        return service;
    }

    @Override
    public void removedService(ServiceReference reference, Object service) {
        // The listener is removed before the superclass releases the service, so later dispatches
        // no longer include it.
        listeners.remove(service);
        super.removedService(reference, service);
    }

    @Override
    public void close() {
        // Closing the tracker first runs removedService for each tracked listener, emptying the
        // map before the event thread is stopped.
        super.close();
        eventManager.close();
        // A fresh manager starts its thread only when an event is next dispatched, so the tracker can be reopened.
        eventManager = new EventManager("DataCenter Event Dispatcher");
    }
}
