/*
 * Drives UpdateDialog without showing it: the first record is answered with the update button, new
 * data is set, and the window is closed. getUpdate must then be false, so the earlier answer does
 * not carry over.
 */
package za.co.galdafen.administration;

import static org.junit.Assert.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;

import javax.swing.JButton;

import org.junit.Test;

/**
 * The duplicate-record prompt: closing it with the close box skips the record.
 */
public class UpdateDialogTest {

	@Test
	public void closingAfterAnEarlierUpdateIgnoresTheRecord() {
		UpdateDialog dialog = new UpdateDialog(null);
		dialog.setData(new Object[][] { { "A" } }, new String[] { "B" }, new String[] { "Code" });
		button(dialog.getContentPane(), "Update this record").doClick();
		dialog.setData(new Object[][] { { "C" } }, new String[] { "D" }, new String[] { "Code" });
		dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
		assertFalse(dialog.getUpdate());
	}

	/**
	 * Searches depth first through nested containers and returns null when no button has that
	 * text.
	 */
	private static JButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof JButton && text.equals(((JButton) c).getText()))
				return (JButton) c;
			if (c instanceof Container && button((Container) c, text) != null)
				return button((Container) c, text);
		}
		return null;
	}
}
