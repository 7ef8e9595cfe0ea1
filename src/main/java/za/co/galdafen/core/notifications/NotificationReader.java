package za.co.galdafen.core.notifications;

/**
 * NotificationReader.java
 * <p>
 * Interface definition for a notification reader.
 *
 */
public interface NotificationReader {
  
  /**
   * Perform processing related to the specified notification.
   * @param notification the notification to process
   * @return true if successful, false otherwise.
   */
  boolean readNotification( final Notification notification );
  
  /**
   * Deletes the specified notification.
   * @param n the notification to delete.
   * @return true if successful, false otherwise.
   */
  boolean deleteNotification( final Notification n );
 
}
