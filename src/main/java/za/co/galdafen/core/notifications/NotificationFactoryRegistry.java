package za.co.galdafen.core.notifications;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Logger;

/**
 * NotificationFactoryRegistry.java
 * <p>
 * Registry of supported {@link Notification} types.
 * 
 */
public final class NotificationFactoryRegistry implements NotificationFactoryRegistryMBean {

  private static final Logger LOG = Logger.getLogger( NotificationFactoryRegistry.class.getName() );
  /**
   * Maps each notification type to its factory; a type can have only one factory, and one factory
   * can serve many types.
   */
  private Map<String, NotificationFactory> typeFactories = // the map of
  // notification
  // factories to notification type key is
  // notification type
  Collections.synchronizedMap( new HashMap<String, NotificationFactory>( 5 ) );
  private static NotificationFactoryRegistry instance;

  /**
   * Constructs a new <code>NotificationFactoryRegistry</code>.
   */
  private NotificationFactoryRegistry() {
    super();
  }

  /**
   * Lazily creates the single instance; the method is synchronized so concurrent first calls
   * cannot create two.
   */
  public static final synchronized NotificationFactoryRegistry getInstance() {
    if (instance == null) {
      instance = new NotificationFactoryRegistry();
    }

    return instance;
  }

  /**
   * Registers <code>handler</code> as a <code>NotificationFactory</code> for Notifications of type
   * <code>notificationType</code>.
   * <p>
   * Registering a new factory may override an existing factory for the same type.
   * 
   * @param notificationType the notification type.
   * @param handler the factory to be registered.
   */
  public void registerTypeFactory( final String notificationType, final NotificationFactory handler ) {
    LOG.finest( String.format( "Registering Notification Factory %s for Type %s", handler.getClass().getName(),
        notificationType ) );
    synchronized (typeFactories) {
      // put replaces any factory already registered for this type.
      typeFactories.put( notificationType, handler );
    }
  }

  /**
   * Registers <code>handler</code> as a <code>NotificationFactory</code> for Notifications of types
   * <code>notificationTypes</code>.
   * 
   * @param notificationTypes the notification types.
   * @param handler the factory to be registered.
   */
  public void registerTypeFactory( final String[] notificationTypes, final NotificationFactory handler ) {
    // add the supported types
    for (int i = 0; i < notificationTypes.length; i++) {
      LOG.finest( String.format( "Registering Notification Factory %s for Type %s", handler.getClass().getName(),
          notificationTypes[i] ) );
      synchronized (typeFactories) {
        typeFactories.put( notificationTypes[i], handler );
      }
    }
  }

  /**
   * Unregisters <code>handler</code> as a <code>NotificationFactory</code> from all Notification type
   * registrations.
   * 
   * @param handler the factory to be unregistered.
   */
  public void unregisterTypeFactory( final NotificationFactory handler ) {
    LOG.finest( String.format( "Unregistering Notification Factory %s", handler.getClass().getName() ) );

    // Iterating a synchronized map requires holding the map's own lock, which this block does.
    synchronized (typeFactories) {
      // find all the instances to remove
      HashSet<String> removeTypes = new HashSet<String>();

      // Keys are collected first and removed afterwards, because removing during keySet iteration
      // would throw ConcurrentModificationException.
      for (String type : typeFactories.keySet()) {
        if (typeFactories.get( type ).equals( handler )) {
          removeTypes.add( type );
        }
      }

      // remove them from the map
      for (String type : removeTypes) {
        typeFactories.remove( type );
      }
    }
  }

  /**
   * Unregisters <code>handler</code> as a <code>NotificationFactory</code> for Notifications of type
   * <code>notificationType</code>.
   * <p>
   * If <code>handler</code> is not registered for <code>notificationType</code> then nothing is
   * done.
   * 
   * @param notificationType the notification type.
   * @param handler the factory to be deregistered.
   */
  public void unregisterTypeFactory( final String notificationType, final NotificationFactory handler ) {
    LOG.finest( String.format( "Unregistering Notification Factory %s for Type %s", handler.getClass().getName(),
        notificationType ) );

    synchronized (typeFactories) {
      // remove this instance from the map if its the one
      NotificationFactory factory = typeFactories.get( notificationType );
      // Only removes the entry if it still belongs to handler, so a newer factory that replaced it
      // is kept.
      if (factory != null && factory.equals( handler )) {
        typeFactories.remove( notificationType );
      }
    }
  }

  /**
   * Unregisters <code>handler</code> as a <code>NotificationFactory</code> from Notifications of types
   * <code>notificationTypes</code>.
   * 
   * @param notificationTypes the notification types.
   * @param handler the factory to be unregistered.
   */
  public void unregisterTypeFactory( final String[] notificationTypes, final NotificationFactory handler ) {
    // The whole batch runs under one lock, so other threads see either none or all of the
    // removals.
    synchronized (typeFactories) {
      // remove the supported types
      for (int i = 0; i < notificationTypes.length; i++) {
        LOG.fine( String.format( "Unregistering Notification Factory %s for Type %s", handler.getClass().getName(),
            notificationTypes[i] ) );
        NotificationFactory factory = typeFactories.get( notificationTypes[i] );
        if (factory != null && factory.equals( handler )) {
          typeFactories.remove( notificationTypes[i] );
        }
      }
    }
  }

  /**
   * Gets the {@link NotificationFactory} registered for notifications of type <code>notificationType</code>.
   * 
   * @param notificationType the type of the {@link Notification}.
   * @return the {@link NotificationFactory} registered for notifications of type <code>notificationType</code> or
   *         <code>null</code> if the factory has not been registered.
   */
  NotificationFactory getFactoryForType( final String notificationType ) {
    // Not public; use Notification.createNotification for lookups.
    return typeFactories.get( notificationType );
  }

  /**
   * {@inheritDoc}
   * @see za.co.galdafen.core.notifications.NotificationFactoryRegistryMBean#getRegisteredFactoryNames()
   */
  @Override
  public String[] getRegisteredFactoryNames() {
    String[] rtn;
    // The lock keeps size and iteration consistent, so the array is filled exactly.
    synchronized (typeFactories) {
      rtn = new String[typeFactories.size()];
      int pos = 0;
      for (String notificationType : typeFactories.keySet()) {
        rtn[pos++] = notificationType + " = " + typeFactories.get( notificationType ).getClass().getName();
      }
    }
    return rtn;
  }

}
