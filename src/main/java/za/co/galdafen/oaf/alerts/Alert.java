package za.co.galdafen.oaf.alerts;

import javax.swing.Action;

/**
 * A bean representing one alert shown to the user. The alert type id links it to its
 * {@link AlertType}, which decides how (and whether) it is displayed.
 */
public class Alert {
	/**
	 * A plain bean with no checks: strings and the action start null, the flags start false, and
	 * every setter accepts any value.
	 */
	private String id;
	private String title;
	private String description;
	private String notes;
	private Action action;
	/**
	 * Nothing here checks the id against an AlertType; any string or null is accepted.
	 */
	private String alertTypeID;
	/**
	 * Hidden and seen are independent; setting one never changes the other.
	 */
	private boolean hidden;
	private boolean seen;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * The action offered with the alert, or null for none.
	 */
	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public String getAlertTypeID() {
		return alertTypeID;
	}

	public void setAlertTypeID(String alertTypeID) {
		this.alertTypeID = alertTypeID;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isSeen() {
		return seen;
	}

	public void setSeen(boolean seen) {
		this.seen = seen;
	}
}
