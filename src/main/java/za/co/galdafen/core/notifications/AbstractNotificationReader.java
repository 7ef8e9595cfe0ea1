package za.co.galdafen.core.notifications;

import java.sql.Connection;
import java.sql.SQLException;

import za.co.galdafen.datamanager.ConnectionManager;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Base {@link NotificationReader} that registers itself for a single notification type.
 */
@Copyright("2008 Acme Software. All rights reserved")
public abstract class AbstractNotificationReader implements NotificationReader {
  
  /**
   * {@inheritDoc}
   * @see za.co.galdafen.core.notifications.NotificationReader#deleteNotification(za.co.galdafen.core.notifications.Notification)
   */
  @Override
  public boolean deleteNotification( final Notification notification ) {
    // A failed delete is rolled back and logged, and the method returns false.
    Connection c = null;
    try {
      // open the connection
      c = ConnectionManager.getInstance().createConnection();
      
      // delete the notification
      notification.delete( c );
      
      // end the transaction
      c.commit();
    } catch (SQLException e) {
      LogUtils.logException( e );
      // c stays null if createConnection itself threw, so there is nothing to roll back.
      if (c != null) {
        try {
          // roll back the transaction
          c.rollback();
        } catch (SQLException se) {
          // ignore this exception
          LogUtils.logException( se );
        }
      }
      return false;
    } finally {
      if (c !=  null) {
        try {
          c.close();
        } catch (SQLException e) {
          // ignore this exception
          LogUtils.logException( e );
        }
        c = null;
      }
    }
    // Reached only after a successful delete and commit.
    return true;
  }

  /**
   * Gets the applicable {@link Notification} type.
   * @return the applicable {@link Notification} type
   */
  protected abstract String getType();
  
  /**
   * Register the {@link NotificationReader} with the {@link NotificationReaderRegistry} for the supported type.
   */
  public void register() {
    NotificationReaderRegistry.getInstance().registerTypeReader( getType(), this );
  }
  
  /**
   * Unregister the {@link NotificationReader} from the {@link NotificationReaderRegistry} for the supported type.
   */
  public void unregister() {
    NotificationReaderRegistry.getInstance().unregisterTypeReader( getType(), this );
  }

  /**
   * Sets the notification as read in the database.
   * @param notification the notification to set as read
   * @throws SQLException
   * @throws ValidationException
   */
  protected void markAsRead( final Notification notification ) throws SQLException, ValidationException {
    // Unlike deleteNotification, SQL failures here are not caught and propagate to the caller; no
    // rollback is issued before close.
    Connection c = null;
    try {
      c = ConnectionManager.getInstance().createConnection();
      // The read flag is set on the instance before writing, so it stays true even if the write
      // fails.
      notification.setRead( true );
      notification.write( c );
      c.commit();
    } finally {
      if (c != null) {
        try {
          c.close();
        } catch (SQLException e) {
          // ignore
          LogUtils.logException( e );
        }
        c = null;
      }
    }
  }
 
}
