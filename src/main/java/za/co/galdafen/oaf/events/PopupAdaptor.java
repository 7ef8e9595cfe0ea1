package za.co.galdafen.oaf.events;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Shows a popup menu where the platform's popup trigger (pressed or released, depending on the
 * platform) happens.
 */
public class PopupAdaptor extends MouseAdapter {
	protected JPopupMenu popupMenu;

	public PopupAdaptor(JPopupMenu popupMenu) {
		this.popupMenu = popupMenu;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		checkPopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		checkPopup(e);
	}

	protected void checkPopup(MouseEvent e) {
		if (e.isPopupTrigger())
			showPopup(e);
	}

	protected void showPopup(MouseEvent e) {
		// A missing or empty menu is never shown; the menu opens at the mouse point in the event's
		// source, which must be a Component.
		if (popupMenu != null && popupMenu.getComponentCount() > 0)
			popupMenu.show((Component) e.getSource(), e.getX(), e.getY());
	}
}
