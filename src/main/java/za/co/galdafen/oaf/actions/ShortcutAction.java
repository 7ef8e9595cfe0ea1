package za.co.galdafen.oaf.actions;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JDialog;

/**
 * A simple wrapper for an action that disposes of its owner dialog once the wrapped action has been performed
 */
public class ShortcutAction implements Action {
	private Action shortcut;
	private JDialog owner;

	public ShortcutAction(JDialog owner, Action shortcut) {
		this.owner = owner;
		this.shortcut = shortcut;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The owner is disposed only after the wrapped action returns normally; if it throws, the
		// dialog stays open.
		shortcut.actionPerformed(e);
		owner.dispose();
	}

	/**
	 * @see javax.swing.Action#addPropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// All Action state is forwarded, so listeners, values and the enabled flag are shared with
		// the wrapped action, not kept separately.
		shortcut.addPropertyChangeListener(listener);
	}

	/**
	 * @see javax.swing.Action#getValue(java.lang.String)
	 */
	@Override
	public Object getValue(String s) {
		return shortcut.getValue(s);
	}

	/**
	 * @see javax.swing.Action#isEnabled()
	 */
	@Override
	public boolean isEnabled() {
		return shortcut.isEnabled();
	}

	/**
	 * @see javax.swing.Action#putValue(java.lang.String, java.lang.Object)
	 */
	@Override
	public void putValue(String key, Object value) {
		shortcut.putValue(key, value);
	}

	/**
	 * @see javax.swing.Action#removePropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		shortcut.removePropertyChangeListener(listener);
	}

	/**
	 * @see javax.swing.Action#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		shortcut.setEnabled(enabled);
	}
}
