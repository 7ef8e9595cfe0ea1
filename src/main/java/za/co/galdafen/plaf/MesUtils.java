package za.co.galdafen.plaf;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Text painting helpers of the look and feel: text is drawn with the desktop's font smoothing
 * settings where the toolkit gives them.
 */
public final class MesUtils {
	private MesUtils() {
	}

	/**
	 * Metrics of the font currently set on the graphics (the component's font when none is set).
	 */
	public static FontMetrics getFontMetrics(JComponent c, Graphics g) {
		// Uses the component's font only when the graphics has none.
		Font font = g.getFont() != null ? g.getFont() : c.getFont();
		return g.getFontMetrics(font);
	}

	/**
	 * Draws the string at the baseline point in the graphics' colour and font, smoothed as the
	 * desktop smooths text; the graphics' hints are left as they were.
	 */
	public static void drawString(JComponent c, Graphics g, String text, int x, int y) {
		// Null or empty text draws nothing.
		if (text == null || text.length() == 0)
			return;
		// Null when the toolkit gives no desktop hints; the text is then drawn with the graphics
		// as it is.
		RenderingHints desktopHints = (RenderingHints) Toolkit.getDefaultToolkit().getDesktopProperty(
				"awt.font.desktophints"); //$NON-NLS-1$
		if (desktopHints != null && g instanceof Graphics2D) {
			Graphics2D g2 = (Graphics2D) g;
			// Only the keys about to change are saved and put back; a key with no value on the
			// graphics is not saved and keeps the desktop value.
			RenderingHints old = getRenderingHints(g2, desktopHints, null);
			g2.addRenderingHints(desktopHints);
			g2.drawString(text, x, y);
			g2.addRenderingHints(old);
		} else {
			g.drawString(text, x, y);
		}
	}

	/**
	 * The values the graphics now holds for each hint key of hintsOfInterest, put into savedHints
	 * (a new set when null), so they can be put back after drawing with other values.
	 */
	public static RenderingHints getRenderingHints(Graphics2D g2, Map<?, ?> hintsOfInterest, RenderingHints savedHints) {
		// A reused set is cleared first, so stale values from an earlier call are never restored.
		if (savedHints == null)
			savedHints = new RenderingHints(null);
		else
			savedHints.clear();
		if (hintsOfInterest == null || hintsOfInterest.isEmpty())
			return savedHints;
		for (Object key : hintsOfInterest.keySet()) {
			// Entries whose key is not a RenderingHints.Key are ignored.
			if (key instanceof RenderingHints.Key) {
				Object value = g2.getRenderingHint((RenderingHints.Key) key);
				if (value != null)
					savedHints.put(key, value);
			}
		}
		return savedHints;
	}
}
