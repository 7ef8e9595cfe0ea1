package za.co.galdafen.core.notifications;

import za.co.galdafen.session.ClientSession;
import za.co.galdafen.utils.Copyright;

/**
 * Factory for {@link InfoNotification} instances.
 */
@Copyright("2007 Acme Software. All rights reserved")
public class InfoNotificationFactory implements NotificationFactory {

  private static final InfoNotificationFactory instance;
  
  /**
   * The only type this factory registers for; createNotification returns null for any other type.
   */
  private static final String[] types = new String[] { InfoNotification.TYPE };
  
  static {
    instance = new InfoNotificationFactory();
  }
  
  /**
   * Constructs a new <code>InfoNotificationFactory</code>.
   */
  private InfoNotificationFactory() {
    // empty
  }

  /**
   * {@inheritDoc}
   * @see za.co.galdafen.core.notifications.NotificationFactory#createNotification(za.co.galdafen.session.ClientSession, java.lang.String)
   */
  @Override
  public Notification createNotification( final ClientSession session, final String type ) {
    Notification n = null;
    // Throws NullPointerException when type is null.
    if (type.equals( InfoNotification.TYPE )) {
      n = createInfoNotification( session );
    }
    return n;
  }
  
  /**
   * Creates a new {@link InfoNotification}.
   * @param session the related client session
   * @return the new notification
   */
  private Notification createInfoNotification( final ClientSession session ) {
    return new InfoNotification( session );
  }

  public static synchronized InfoNotificationFactory getInstance() {
    return instance;
  }

  /**
   * Register the {@link NotificationFactory} with the {@link NotificationFactoryRegistry} for the supported types.
   */
  public void register() {
    // Registers for every entry of types, replacing any factory already registered for those
    // types.
    NotificationFactoryRegistry.getInstance().registerTypeFactory( types, this );
  }
  
  /**
   * Unregister the {@link NotificationFactory} from the {@link NotificationFactoryRegistry} for the supported types.
   */  
  public void unregister() {
    // Removes this factory from every type it is registered for, not only the types listed in
    // types.
    NotificationFactoryRegistry.getInstance().unregisterTypeFactory( this );
  }

}
