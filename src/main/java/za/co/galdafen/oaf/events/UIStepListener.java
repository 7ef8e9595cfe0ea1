package za.co.galdafen.oaf.events;

import java.util.EventListener;

/**
 * Told when a committing UI step is accepted or discarded.
 */
public interface UIStepListener extends EventListener {
	/**
	 * The committing step is the event source in both calls.
	 */
	void stepAccepted(UIStepEvent evt);

	void stepDiscarded(UIStepEvent evt);
}
