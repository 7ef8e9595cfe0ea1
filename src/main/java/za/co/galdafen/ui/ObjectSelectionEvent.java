package za.co.galdafen.ui;

import java.util.EventObject;

/**
 * Event announcing that an object has been selected (or the selection cleared, when the selection is null).
 */
public class ObjectSelectionEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Null means the selection was cleared; fixed at construction.
	 */
	private final Object selection;

	public ObjectSelectionEvent(Object source, Object selection) {
		super(source);
		this.selection = selection;
	}

	public Object getSelection() {
		return selection;
	}
}
