package za.co.galdafen.oaf.info;

import javax.swing.JPanel;

/**
 * Content a plug-in puts into an {@link InfoCollapsiblePanel}; it is told of each item the user
 * selects (which may be null) and shows what it knows about it.
 */
public abstract class InfoComponent extends JPanel {
	/**
	 * Implementations must accept null as an item.
	 */
	public abstract void addItem(Object item);
}
