/*
 * Creates blank notifications that getNotifications fills from stored rows.
 */
package za.co.galdafen.notifications;

public abstract class PluginNotificationFactory {
    public abstract Notification createNew();
}
