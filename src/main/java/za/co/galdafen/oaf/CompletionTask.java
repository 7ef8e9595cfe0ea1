package za.co.galdafen.oaf;

import javax.swing.JComponent;

/**
 * A task whose details are shown through a component.
 */
public interface CompletionTask {

	/**
	 * Retrieves the component that presents the details of this task.
	 */
	public JComponent getTaskComponent();
}
