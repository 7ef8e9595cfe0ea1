/*
 * A notification that holds only a type string, with null passed to the Notification constructor.
 */
package za.co.galdafen.datacenter.proxy.notifications;

import za.co.galdafen.core.notifications.Notification;

public class WrapperNotification extends Notification
{
	public WrapperNotification(String type)
	{
		super(null);
		this.type = type;
	}

	@Override
    public String getType()
    {
        return type;
    }

} // end WrapperNotification
