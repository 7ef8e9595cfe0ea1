package za.co.galdafen.oaf.progress;

import javax.swing.JComponent;

import za.co.galdafen.oaf.AbstractBackgroundTask;

/**
 * A background task run by a {@link ProgressDialog}, which may supply an
 * extra component to show above the progress bar.
 */
public abstract class ProgressWorker extends AbstractBackgroundTask {

	/**
	 * Set by ProgressDialog just before the thread starts; null until then.
	 */
	protected Thread thread;

	public abstract String getDescription();

	/**
	 * Returns null by default, so no extra component is shown.
	 */
	public JComponent getComponent() {
		return null;
	}

}
