package za.co.galdafen.billing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Timer;

/**
 * Answers a modal dialog of the program as the user would, from the event thread while the dialog
 * shows (the tests need an X display, as .ci/run gives them).
 */
public final class ModalDialogs {

	private ModalDialogs() {
	}

	/** Once a dialog of the type shows, presses its button of the text, once. */
	public static void pressWhenShown(final Class<? extends Window> type, final String text) {
		// The timer fires on the event thread every 20 ms. Polling is needed because showing a
		// modal dialog blocks the code that showed it. The listener is added after construction so
		// it can refer to the timer and stop it.
		final Timer timer = new Timer(20, null);
		timer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (Window window : Window.getWindows()) {
					// Windows not yet showing, or already disposed, are skipped, so only a dialog
					// the user could see is answered.
					if (type.isInstance(window) && window.isShowing()) {
						// The timer stops before the click so the dialog is pressed only once.
						// This holds even if the click's action shows another modal dialog, whose
						// nested event loop would keep firing the timer.
						timer.stop();
						// With no button of the text this throws NullPointerException on the event
						// thread. The timer is already stopped, so nothing retries and the test
						// runs to its timeout.
						button(window, text).doClick();
						return;
					}
				}
			}
		});
		timer.start();
	}

	/** The first button of the text in the container, at any depth; null if there is none. */
	public static AbstractButton button(Container container, String text) {
		// The search is depth first in component order. A matching button inside an earlier child
		// container wins over a later direct child. Text must match exactly, case included.
		for (Component c : container.getComponents()) {
			if ((c instanceof AbstractButton) && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
			AbstractButton found = (c instanceof Container) ? button((Container) c, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
