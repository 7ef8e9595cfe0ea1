package za.co.galdafen.notifications;

import java.util.EventListener;

public interface NotificationListener extends EventListener {
    /**
     * Delivered with a count that may be 0 when it is unknown.
     */
    public void newNotifications(NotificationEvent e);
    
    /** Called when a notification is inserted, deleted or modified */
    public void notificationChanged(NotificationEvent e);
}
