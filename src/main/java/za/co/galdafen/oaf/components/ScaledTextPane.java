package za.co.galdafen.oaf.components;

import javax.swing.JTextPane;

/**
 * Text pane that repaints its whole area on every repaint request, so content drawn at another
 * scale is never partly stale.
 */
public class ScaledTextPane extends JTextPane {

	/*
	 * (non-JavaDoc)
	 * 
	 * @see javax.swing.JComponent#repaint(int, int, int, int)
	 */
	@Override
	public void repaint(int x, int y, int width, int height) {
		// Always repaint the whole pane, ignoring the requested region
		super.repaint(0, 0, getWidth(), getHeight());
	}

}
