package za.co.galdafen.plaf;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * Colours of the look and feel that tables and lists use.
 */
public final class LafManager {
	private LafManager() {
	}

	/**
	 * The colour that shades alternate table rows, from the current theme.
	 */
	public static Color getCellShadingColor() {
		Color c = UIManager.getColor("cellShading"); //$NON-NLS-1$
		if (c == null) {
			Color secondary = UIManager.getColor("secondary"); //$NON-NLS-1$
			c = secondary == null ? new Color(0xDCE6F5) : MesGraphicsUtils.mixColors(secondary, Color.WHITE);
		}
		// A plain Color copy with the alpha kept, so callers never hold the theme's own
		// ColorUIResource.
		return new Color(c.getRGB(), true);
	}
}
