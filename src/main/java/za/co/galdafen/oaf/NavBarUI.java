package za.co.galdafen.oaf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicPanelUI;

/**
 * Panel UI of the navigation bar and the work area panels: the look and feel's "primary" colour
 * fading into its "background" colour from top to bottom.
 */
public class NavBarUI extends BasicPanelUI {

	/**
	 * The "opaque" property is installed through LookAndFeel, so a value the client set with
	 * setOpaque stays in place.
	 */
	@Override
	protected void installDefaults(JPanel p) {
		super.installDefaults(p);
		LookAndFeel.installProperty(p, "opaque", Boolean.TRUE); //$NON-NLS-1$
		Color primary = UIManager.getColor("primary"); //$NON-NLS-1$
		// The panel takes "primary" as its background only when the look and feel defines it;
		// installColors keeps a colour the client set explicitly.
		if (primary != null)
			LookAndFeel.installColors(p, "primary", "Panel.foreground"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void update(Graphics g, JComponent c) {
		if (c.isOpaque()) {
			Color top = c.getBackground();
			Color bottom = UIManager.getColor("background"); //$NON-NLS-1$
			// With no "background" colour, the gradient has the same colour at both ends and
			// becomes a solid fill.
			if (bottom == null)
				bottom = top;
			Graphics2D g2 = (Graphics2D) g;
			// The old paint is restored so later painting with this Graphics does not inherit the
			// gradient.
			Paint oldPaint = g2.getPaint();
			g2.setPaint(new GradientPaint(0, 0, top, 0, c.getHeight(), bottom));
			g2.fillRect(0, 0, c.getWidth(), c.getHeight());
			g2.setPaint(oldPaint);
		}
		// paint is called directly rather than super.update, whose solid background fill would
		// cover the gradient.
		paint(g, c);
	}
}
