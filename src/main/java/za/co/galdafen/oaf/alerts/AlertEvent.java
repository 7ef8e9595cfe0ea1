package za.co.galdafen.oaf.alerts;

import java.util.EventObject;

/**
 * Event used to distribute alert notifications
 */
public class AlertEvent extends EventObject {
	/**
	 * Construct an event for a single alert
	 *
	 * @param alert The alert
	 */
	public AlertEvent(Alert alert) {
		// A single alert is wrapped in a one-element array, so getSource is always an Alert array.
		super(new Alert[] { alert });
	}

	/**
	 * Construct an event for multiple alerts
	 *
	 * @param alert
	 *            The alerts
	 */
	public AlertEvent(Alert[] alert) {
		super(alert);
	}
}
