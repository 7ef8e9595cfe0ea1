/*
 * Base for UI steps that work on one practice: it keeps the practice given at construction in a
 * protected field for subclasses and passes the rest to AbstractUIStep.
 */
package za.co.galdafen.practice.ui;

import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.AbstractUIStep;

/**
 * Abstract class to simplify adding practice to UISteps 
 */
public abstract class PracticeUIStep extends AbstractUIStep {

	protected Practice practice;
	
	public PracticeUIStep(String name, Task task, UIStep previousStep, Practice practice) {
		// Leaves the next step null.
		this(name, task, previousStep, null, practice);
	}
	
	public PracticeUIStep(String name, Task task, UIStep previousStep, UIStep nextStep, Practice practice) {
		super(name, task, previousStep, nextStep);
		this.practice = practice;
	}

}
