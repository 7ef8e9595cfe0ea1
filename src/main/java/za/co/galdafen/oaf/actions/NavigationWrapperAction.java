package za.co.galdafen.oaf.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import za.co.galdafen.oaf.Application;

/**
 * Wraps an action so that input to the application frame is blocked while the wrapped action runs.
 */
public class NavigationWrapperAction extends AbstractAction {
	private Action delegate;

	public NavigationWrapperAction(Action action) {
		delegate = action;
		// Only the name is copied, once, at construction; later changes to the delegate's name are
		// not reflected.
		putValue(NAME, delegate.getValue(NAME));
	}

	public void actionPerformed(ActionEvent e) {
		Application.getInstance().getApplicationFrame().blockInput();
		try {
			delegate.actionPerformed(e);
		} finally {
			Application.getInstance().getApplicationFrame().allowInput();
		}
	}

	public Action getDelegate() {
		return delegate;
	}
}
