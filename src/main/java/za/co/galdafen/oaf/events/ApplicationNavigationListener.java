package za.co.galdafen.oaf.events;

import java.util.EventListener;

/**
 * Told each time the application moves to another UI step.
 */
public interface ApplicationNavigationListener extends EventListener {
	/**
	 * The event carries both the step now current and the one before it.
	 */
	void currentStepChanged(ApplicationNavigationEvent evt);
}
