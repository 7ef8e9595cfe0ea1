package za.co.galdafen.oaf;

import static org.junit.Assert.assertNotNull;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import org.junit.Test;

/**
 * A quick key whose action has no icon shows its accelerator drawn as a key cap.
 */
public class MesQuickKeyButtonTest {

	@Test
	public void anActionWithoutIconShowsItsKeyCap() {
		Action action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
			}
		};
		// F2 with no modifiers. The action has no icon, so any icon on the button must be the
		// drawn key cap.
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));

		assertNotNull(new MesQuickKeyButton(action).getIcon());
	}
}
