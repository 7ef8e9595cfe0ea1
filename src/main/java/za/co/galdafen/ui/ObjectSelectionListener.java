/*
 * Callback notified through objectSelected when an object is selected.
 */
package za.co.galdafen.ui;

import java.util.EventListener;

public interface ObjectSelectionListener extends EventListener {

	public void objectSelected( ObjectSelectionEvent e );
}
