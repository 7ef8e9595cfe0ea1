package za.co.galdafen.core.notifications;

import za.co.galdafen.session.ClientSession;

/**
 * 
 * NotificationFactory.java
 * <p>
 * Interface definition for a notification factory.
 *
 */
public interface NotificationFactory {

  /**
   * Creates a <code>Notification</code> of type <code>type</code>.
   * @param session the related client session.
   * @param type the text representation of the <code>Notification</code> type.
   * @return a reference to the new <code>Notification</code> of type <code>type</code> or <code>null</code> if
   *    the <code>NotificationFactory</code> does not support the requested type. 
   */
  public Notification createNotification( ClientSession session, String type );
 
}
