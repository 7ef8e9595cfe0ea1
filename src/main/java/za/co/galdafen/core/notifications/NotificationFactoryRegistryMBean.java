package za.co.galdafen.core.notifications;

import za.co.galdafen.utils.Copyright;

/**
 * NotificationFactoryRegistryMBean.java
 * <p>
 * The interface definition of a {@link NotificationFactoryRegistry} management bean.
 *
 */
@Copyright("2007 Acme Software")
public interface NotificationFactoryRegistryMBean {

  /**
   * Gets the class names of the {@link NotificationFactory} implementations registered with this manager.
   * @return the class names of the {@link NotificationFactory} implementations registered with this manager.
   */
  public String[] getRegisteredFactoryNames();
  
}
