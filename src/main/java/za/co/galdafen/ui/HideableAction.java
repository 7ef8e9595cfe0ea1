package za.co.galdafen.ui;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * A hiding action to enable the action listener engine to present hiding 
 */
public abstract class HideableAction extends AbstractAction { 
	
	
	/**
	 * Creates an instance with the default visibility
	 */
	public HideableAction() {
		super();
	}

	/**
	 * Creates an instance with the default visibility and name
 	 * 
	 * @param name
	 */
	public HideableAction(String name) {
		super(name);
	}

	/**
	 * Creates an instance with the default visibility
	 * 
	 * @param name
	 * @param icon
	 */
	public HideableAction(String name, Icon icon) {
		super(name, icon);
	}

	public boolean isVisible() {
		// An action with no "visible" value counts as visible; a non-Boolean value throws
		// ClassCastException.
		return getValue("visible") == null ? true : ((Boolean) getValue("visible")).booleanValue();
	}

	public void setVisible(boolean visible) {
		// Stored through putValue so listeners get a property change event.
		putValue("visible", visible);
	}
}
