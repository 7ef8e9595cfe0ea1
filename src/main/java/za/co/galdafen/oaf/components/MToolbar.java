/*
 * Toolbar that can also hold toggle buttons bound to actions. addToggle builds the button, then
 * setAction wires it, which calls the overridden listener factory. Subclasses may return their own
 * listener from createActionChangeListener, and a null return falls back to the button's standard
 * one.
 */
package za.co.galdafen.oaf.components;

import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class MToolbar extends JToolBar {

	public MToolbar() {
		super();
	}

	public MToolbar(int orientation) {
		super(orientation);
	}

	public MToolbar(String name, int orientation) {
		super(name, orientation);
	}

	public MToolbar(String name) {
		super(name);
	}

	public JToggleButton addToggle(Action action) {
		JToggleButton button = createToggleActionComponent(action);
		button.setAction(action);
		add(button);
		return button;
	}

	protected JToggleButton createToggleActionComponent(Action action) {
		Object button = new JToggleButton() {
			protected PropertyChangeListener createActionPropertyChangeListener(
					Action action) {
				PropertyChangeListener listener = MToolbar.this
						.createActionChangeListener(this);
				if (listener == null) {
					listener = super
							.createActionPropertyChangeListener(action);
				}
				return listener;
			}
		};
		// When the action supplies a small or large icon the button shows only the icon; text,
		// when shown, sits centred below it.
		if (action != null
				&& ((action.getValue(Action.SMALL_ICON) != null) || (action
						.getValue(Action.LARGE_ICON_KEY) != null))) {
			((JToggleButton) button).setHideActionText(true);
		}
		((JToggleButton) button).setHorizontalTextPosition(SwingConstants.CENTER);
		((JToggleButton) button).setVerticalTextPosition(SwingConstants.BOTTOM);
		return (JToggleButton) button;
	}

	protected PropertyChangeListener createActionChangeListener(
			JToggleButton button) {
		return null;
	}

}
