/*
 * Carries the step the application has just moved to and the step it left, along with the object
 * that raised the move, to navigation listeners.
 */
package za.co.galdafen.oaf.events;

import java.util.EventObject;

import za.co.galdafen.oaf.UIStep;

/**
 * The application moved from one UI step to another.
 */
public class ApplicationNavigationEvent extends EventObject {
	private final UIStep currentStep;
	private final UIStep previousStep;

	public ApplicationNavigationEvent(Object source, UIStep currentStep, UIStep previousStep) {
		super(source);
		this.currentStep = currentStep;
		this.previousStep = previousStep;
	}

	public UIStep getCurrentStep() {
		return currentStep;
	}

	public UIStep getPreviousStep() {
		return previousStep;
	}
}
