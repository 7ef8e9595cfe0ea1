package za.co.galdafen.oaf.alerts;

import javax.swing.JComponent;

/**
 * This interface must be implemented to receive alerts
 */
public interface AlertManager {
	/**
	 * Save the alert settings
	 */
	void saveSettings();

	/**
	 * Is the user admin?
	 *
	 * @return True if the user is admin
	 */
	boolean isAlertedUserAdmin();

	/**
	 * Show the dialog for configuring user alerts
	 */
	void showUserAlertConfigDialog();

	/**
	 * Add an alert type
	 *
	 * @param at The alert type to add
	 */
	void addAlertType(AlertType at);

	/**
	 * Get all the alert types
	 *
	 * @return The alert types
	 */
	AlertType[] getAllAlertTypes();

	/**
	 * Get a list of alert methods
	 *
	 * @return The alert methods
	 */
	String[] getAlertMethods();

	/**
	 * Get a list of alert overides
	 *
	 * @return The alert overides
	 */
	String[] getAlertOverides();

	/**
	 * Get the alert count
	 *
	 * @return The alert count
	 */
	int getAlertCount();

	/**
	 * Remove an alert listener
	 *
	 * @param l The alert listener to remove
	 */
	void removeAlertListener(AlertListener l);

	/**
	 * Add an alert listener
	 *
	 * @param al The alert listener to add
	 */
	void addAlertListener(AlertListener al);

	/**
	 * Show an alert message dialog
	 */
	void showAlerts(JComponent owner);

	/**
	 * Get an alert with the specified name
	 *
	 * @param alertName The alert name
	 * @return The alert
	 */
	Alert getAlert(String alertName);

	/**
	 * Get all alerts
	 *
	 * @return All alerts
	 */
	Alert[] getAllAlerts();

	/**
	 * Remove an alert
	 *
	 * @param a The alert to remove
	 */
	void removeAlert(Alert a);

	/**
	 * Add an alert
	 *
	 * @param a The alert to add
	 */
	void addAlert(Alert a);

	/**
	 * Clear all alerts
	 */
	void clearAlerts();

	/**
	 * Show an alert message dialog
	 */
	void showAlerts(JComponent owner, boolean showMessage);

	/**
	 * Uninitialize any resources
	 */
	void uninitialize();

	/**
	 * Get an alert type
	 *
	 * @param name The alert type name
	 * @return The alert type
	 */
	AlertType getAlertType(String name);
}
