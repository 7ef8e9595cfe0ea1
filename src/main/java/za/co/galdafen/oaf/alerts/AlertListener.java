/*
 * Receives notifications when alerts arrive and when they are removed.
 */
package za.co.galdafen.oaf.alerts;

import java.util.EventListener;

/**
 * Listener for alert notifications
 */
public interface AlertListener extends EventListener {
	void alertReceived(AlertEvent evt);

	void alertRemoved(AlertEvent evt);
}
