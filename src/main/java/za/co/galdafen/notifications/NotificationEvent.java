/*
 * Carries either a count of new notifications or one change of a given type for one notification
 * id; change events report a count of 1, and count events leave type and id null.
 */
package za.co.galdafen.notifications;

public class NotificationEvent {
	public enum Type {
		NEW_NOTIFICATIONS, UPDATE, INSERT, DELETE
	}
	
	private int notificationCount;
	private Type type;
	private Long notificationId=null;
	
	public NotificationEvent(Type type, Long notificationID) {
		notificationCount = 1;
		this.type = type;
		this.notificationId = notificationID;
	}
	public NotificationEvent(int numNotifications) {
		this.notificationCount = numNotifications;
	}

	public int getNotificationCount() {
		return notificationCount;
	}

	public Type getType() {
		return type;
	}

	public Long getNotificationId() {
		return notificationId;
	}
}
