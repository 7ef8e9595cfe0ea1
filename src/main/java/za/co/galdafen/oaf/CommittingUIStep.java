/*
 * Declares a UI step whose edits can be validated, then committed or discarded, and which notifies
 * registered step listeners.
 */
package za.co.galdafen.oaf;

import com.jgoodies.validation.ValidationResult;

import java.io.IOException;

import za.co.galdafen.oaf.events.UIStepListener;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.validation.ValidationException;

@Copyright("2007 Sample Software Corp. All rights reserved")
public interface CommittingUIStep extends UIStep {
	public ValidationResult validate();
	/**
	 * Committing can fail with a validation or I/O exception, as well as through its boolean
	 * result.
	 */
	public boolean accept() throws ValidationException, IOException;
	public boolean discardChanges();
	public void addStepListener(UIStepListener listener);
	public void removeStepListener(UIStepListener listener);
}
