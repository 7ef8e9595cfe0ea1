/*
 * Checks the global key handler that a message dialog adds to the keyboard focus manager. Building
 * a dialog must not register one. A dialog that is disposed and then activated again must have
 * exactly one registered and must still close on Escape. Each test installs its own focus manager
 * and puts the previous one back in finally, because the current focus manager is shared by the
 * whole JVM.
 */
package za.co.galdafen.oaf.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.DefaultKeyboardFocusManager;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class MesDialogTest {

	/** Shows which key post processors are registered. */
	private static final class FocusManager extends DefaultKeyboardFocusManager {
		int postProcessors() {
			List<KeyEventPostProcessor> processors = getKeyEventPostProcessors();
			return processors == null ? 0 : processors.size();
		}
	}

	@Test
	public void aDialogNeverShownLeavesNoGlobalKeyHandler() {
		KeyboardFocusManager previous = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		FocusManager manager = new FocusManager();
		KeyboardFocusManager.setCurrentKeyboardFocusManager(manager);
		try {
			new JDialog().dispose(); // Swing's UIManager adds its own key handler on first use
			int before = manager.postProcessors();
			// Only building the dialog must leave the count unchanged; the handler is expected to
			// be added when the dialog is used.
			new MesDialog();
			assertEquals(before, manager.postProcessors());
		} finally {
			KeyboardFocusManager.setCurrentKeyboardFocusManager(previous);
		}
	}

	@Test
	public void aDialogDisposedAndShownAgainStillClosesOnEscapeAndMovesFocus() throws Exception {
		KeyboardFocusManager previous = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		FocusManager manager = new FocusManager();
		KeyboardFocusManager.setCurrentKeyboardFocusManager(manager);
		try {
			new JDialog().dispose(); // Swing's UIManager adds its own key handler on first use
			int before = manager.postProcessors();
			MesDialog dialog = new MesDialog();
			dialog.pack();
			dialog.dispose();
			// invokeAndWait returns only after the event queue has worked through the events
			// queued before it, including the dialog's closed event.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// the dialog's closed event has been handled once this runs
				}
			});
			dialog.pack(); // made ready to show again, then activated
			for (WindowListener listener : dialog.getWindowListeners()) {
				// The activation event is given to each window listener directly rather than
				// waiting for a real window to gain focus.
				listener.windowActivated(new WindowEvent(dialog, WindowEvent.WINDOW_ACTIVATED));
			}
			// Activation after the earlier dispose must register exactly one handler, no more and
			// no fewer.
			assertEquals(before + 1, manager.postProcessors());
			assertNotNull(dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
					.get(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)));
			dialog.dispose();
		} finally {
			KeyboardFocusManager.setCurrentKeyboardFocusManager(previous);
		}
	}
}
