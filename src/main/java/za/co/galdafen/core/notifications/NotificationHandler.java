package za.co.galdafen.core.notifications;

import java.sql.Connection;

/**
 * Interface definition for a notification handler.
 */
public interface NotificationHandler {
  
  /**
   * Perform processing related to the specified notification
   * @param notification the notification to process
   * @param conn the database connection
   * @return true if successful, false otherwise.
   * @throws Exception
   */
  boolean handleNotification( final Notification notification, final Connection conn ) throws Exception;

}
