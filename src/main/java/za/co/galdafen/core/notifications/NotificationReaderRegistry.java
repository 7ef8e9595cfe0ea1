package za.co.galdafen.core.notifications;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Logger;

/**
 * NotificationReaderRegistry.java
 * <p>
 * Registry of {@link NotificationReader} instances by {@link Notification} type.
 * 
 */
public final class NotificationReaderRegistry {

  private static final Logger LOG = Logger.getLogger( NotificationReaderRegistry.class.getName() );
  /**
   * Maps each notification type to its reader; a later registration for the same type replaces the
   * earlier one.
   */
  private Map<String, NotificationReader> typeReaders = // the map of notification readers to notification type key is notification type
                                                        Collections.synchronizedMap( new HashMap<String, NotificationReader>( 5 ) );
  private static NotificationReaderRegistry instance;

  /**
   * Constructs a new <code>NotificationReaderRegistry</code>.
   */
  private NotificationReaderRegistry() {
    super();
  }

  /**
   * Lazily creates the single instance; the method is synchronized so concurrent first calls
   * cannot create two.
   */
  public static final synchronized NotificationReaderRegistry getInstance() {
    if (instance == null) {
      instance = new NotificationReaderRegistry();
    }

    return instance;
  }

  /**
   * Registers <code>handler</code> as a <code>NotificationReader</code> for Notifications of type
   * <code>notificationType</code>.
   * <p>
   * Registering a new reader may override an existing reader for the same type.
   * 
   * @param notificationType the notification type.
   * @param handler the reader to be registered.
   */
  public void registerTypeReader( final String notificationType, final NotificationReader handler ) {
    LOG.finest( String.format( "Registering Notification Reader %s for Type %s", handler.getClass().getName(),
        notificationType ) );
    synchronized (typeReaders) {
      typeReaders.put( notificationType, handler );
    }
  }

  /**
   * Registers <code>handler</code> as a <code>NotificationReader</code> for Notifications of types
   * <code>notificationTypes</code>.
   * 
   * @param notificationTypes the notification types.
   * @param handler the reader to be registered.
   */
  public void registerTypeReader( final String[] notificationTypes, final NotificationReader handler ) {
    // add the supported types
    for (int i = 0; i < notificationTypes.length; i++) {
      LOG.finest( String.format( "Registering Notification Reader %s for Type %s", handler.getClass().getName(),
        notificationTypes[i] ) );
        synchronized (typeReaders) {
        typeReaders.put( notificationTypes[i], handler );
      }
    }
  }

  /**
   * Unregisters <code>handler</code> as a <code>NotificationReader</code> from all Notification type
   * registrations.
   * 
   * @param handler the reader to be unregistered.
   */
  public void unregisterTypeReader( final NotificationReader handler ) {
    LOG.finest( String.format( "Unregistering Notification Reader %s", handler.getClass().getName() ) );
    
    // Iterating a synchronized map requires holding the map's own lock; keys are collected before
    // removal so the iteration does not fail.
    synchronized (typeReaders) {
      // find all the instances to remove
      HashSet<String> removeTypes = new HashSet<String>();

      for (String type : typeReaders.keySet()) {
        if (typeReaders.get( type ).equals( handler )) {
          removeTypes.add( type );
        }
      }

      // remove them from the map
      for (String type : removeTypes) {
        typeReaders.remove( type );
      }
    }
  }

  /**
   * Unregisters <code>handler</code> as a <code>NotificationReader</code> for Notifications of type
   * <code>notificationType</code>.
   * <p>
   * If <code>handler</code> is not registered for <code>notificationType</code> then nothing is
   * done.
   * 
   * @param notificationType the notification type.
   * @param handler the reader to be deregistered.
   */
  public void unregisterTypeReader( final String notificationType, final NotificationReader handler ) {
    LOG.finest( String.format( "Unregistering Notification Reader %s for Type %s", handler.getClass().getName(),
        notificationType ) );
    
    synchronized (typeReaders) {
      // remove this instance from the map if its the one
      NotificationReader reader = typeReaders.get( notificationType );
      // Only removes the entry if it still belongs to handler, so a newer reader registered for
      // the type is kept.
      if (reader != null && reader.equals( handler )) {
        typeReaders.remove( notificationType );
      }
    }
  }

  /**
   * Unregisters <code>handler</code> as a <code>NotificationReader</code> from Notifications of types
   * <code>notificationTypes</code>.
   * 
   * @param notificationTypes the notification types.
   * @param handler the reader to be unregistered.
   */
  public void unregisterTypeReader( final String[] notificationTypes, final NotificationReader handler ) {
    // The whole batch runs under one lock, so other threads see either none or all of the
    // removals.
    synchronized (typeReaders) {
      // remove the supported types
      for (int i = 0; i < notificationTypes.length; i++) {
        LOG.fine( String.format( "Unregistering Notification Reader %s for Type %s", handler.getClass().getName(),
            notificationTypes[i] ) );
        NotificationReader reader = typeReaders.get( notificationTypes[i] );
        if (reader != null && reader.equals( handler )) {
          typeReaders.remove( notificationTypes[i] );
        }
      }
    }
  }

  /**
   * Gets the {@link NotificationReader} registered for notifications of type <code>notificationType</code>.
   * 
   * @param notificationType the type of the {@link Notification}.
   * @return the {@link NotificationReader} registered for notifications of type <code>notificationType</code> or
   *         <code>null</code> if the reader has not been registered.
   */
  public NotificationReader getReaderForType( final String notificationType ) {
    // Returns null when no reader is registered; Notification.action then reports false.
    return typeReaders.get( notificationType );
  }

}
