/*
 * Wraps a UIShortcut as a Swing action for a dialog; its values and enabled flag are copied once
 * here, and firing it closes the dialog.
 */
package za.co.galdafen.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

public class ShortcutAction extends AbstractAction {
	private UIShortcut shortcut;
	private JDialog owner;

	public ShortcutAction(JDialog owner, UIShortcut shortcut) {
		this.owner = owner;
		this.shortcut = shortcut;
		Object[] keys = shortcut.getKeys();
		if (keys != null) {
			for (int i = 0; i < keys.length; i++) {
				putValue(keys[i].toString(), shortcut.getValue(keys[i].toString()));
			}
		}
		setEnabled(shortcut.isEnabled());
	}

	public void actionPerformed(ActionEvent e) {
		shortcut.actionPerformed(e);
		// Runs only after the shortcut handler returns, so the dialog is still open while the
		// handler works.
		owner.dispose();
	}
}
