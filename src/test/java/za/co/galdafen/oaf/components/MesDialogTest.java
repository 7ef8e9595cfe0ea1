package za.co.galdafen.oaf.components;

import static org.junit.Assert.assertEquals;

import java.awt.DefaultKeyboardFocusManager;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.util.List;

import javax.swing.JDialog;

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
			new MesDialog();
			assertEquals(before, manager.postProcessors());
		} finally {
			KeyboardFocusManager.setCurrentKeyboardFocusManager(previous);
		}
	}
}
