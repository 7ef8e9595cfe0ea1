package za.co.galdafen.oaf.info;

import java.awt.BorderLayout;

import org.jdesktop.swingx.JXCollapsiblePane;

/**
 * A collapsible side or bottom pane holding one {@link InfoComponent}. It stays collapsed until a
 * component is set.
 */
public class InfoCollapsiblePanel extends JXCollapsiblePane {
	private InfoComponent infoComponent;

	public InfoCollapsiblePanel(JXCollapsiblePane.Direction direction) {
		super(direction);
		setLayout(new BorderLayout());
		// Animation is off for the first collapse, so the pane starts closed at once.
		setAnimated(false);
		setCollapsed(true);
		setAnimated(true);
	}

	public void setInfoComponent(InfoComponent infoComponent) {
		if (this.infoComponent != null)
			remove(this.infoComponent);
		this.infoComponent = infoComponent;
		if (infoComponent != null)
			add(infoComponent, BorderLayout.CENTER);
		revalidate();
		repaint();
		// A null component collapses the pane; any other expands it.
		setCollapsed(infoComponent == null);
	}
}
