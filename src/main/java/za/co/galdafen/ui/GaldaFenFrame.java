/*
 * Abstract application frame whose subclasses must set and report the current UI step and show a
 * busy state, optionally with a message; getNavBar only returns the superclass's bar.
 */
package za.co.galdafen.ui;

import za.co.galdafen.oaf.DefaultApplicationFrame;
import za.co.galdafen.oaf.NavBar;
import za.co.galdafen.oaf.UIStep;

public abstract class GaldaFenFrame extends DefaultApplicationFrame {

	protected GaldaFenFrame() {
		super();
	}

	public abstract void setUiStep(UIStep step);

	public abstract UIStep getUiStep();

	public abstract void setBusy(boolean busy);

	public abstract void setBusy(boolean busy, String message);

	@Override
	public NavBar getNavBar() {
		return super.getNavBar();
	}
	
}
