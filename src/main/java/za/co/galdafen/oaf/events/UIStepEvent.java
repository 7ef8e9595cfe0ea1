package za.co.galdafen.oaf.events;

import java.util.EventObject;

/**
 * A committing UI step (the source) was accepted or discarded.
 */
public class UIStepEvent extends EventObject {
	/**
	 * The source is the step itself; the event carries nothing else.
	 */
	public UIStepEvent(Object source) {
		super(source);
	}
}
