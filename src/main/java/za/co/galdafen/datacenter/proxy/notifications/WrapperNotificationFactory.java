/*
 * A single shared factory that builds WrapperNotification objects holding only the requested type,
 * and adds itself to the shared NotificationFactoryRegistry under chosen type names. Callers get
 * the instance through getInstance, call register once for each type name, and call unregister to
 * remove it.
 */
package za.co.galdafen.datacenter.proxy.notifications;

import za.co.galdafen.core.notifications.Notification;
import za.co.galdafen.core.notifications.NotificationFactory;
import za.co.galdafen.core.notifications.NotificationFactoryRegistry;
import za.co.galdafen.session.ClientSession;
import za.co.galdafen.utils.Copyright;

@Copyright("2007 Acme Widget Co. All rights reserved")
public class WrapperNotificationFactory implements NotificationFactory
{
	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static final WrapperNotificationFactory instance = new WrapperNotificationFactory();


	private WrapperNotificationFactory()
	{
	}


	/**
	 * The session argument is ignored; only the type reaches the new notification.
	 */
	public Notification createNotification(ClientSession session, String type)
	{
		return new WrapperNotification(type);
	}


	public static synchronized WrapperNotificationFactory getInstance()
	{
		return instance;
	}


	public void register(String type)
	{
		NotificationFactoryRegistry.getInstance().registerTypeFactory(type, this);
	}


	public void unregister()
	{
		NotificationFactoryRegistry.getInstance().unregisterTypeFactory(this);
	}


} // end WrapperNotificationFactory
