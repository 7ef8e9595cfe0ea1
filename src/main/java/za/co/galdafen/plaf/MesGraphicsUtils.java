package za.co.galdafen.plaf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.UIManager;

/**
 * Colour arithmetic and painting helpers of the look and feel.
 */
public final class MesGraphicsUtils {
	private MesGraphicsUtils() {
	}

	/**
	 * The colour with the given alpha (0 transparent to 255 opaque).
	 */
	public static Color makeTranslucent(Color c, int alpha) {
		// Alpha is clamped, so 300 gives 255 and -5 gives 0.
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, alpha)));
	}

	/**
	 * Moves each component of the colour the given fraction of the way to white; a negative
	 * fraction moves it that far towards black instead. The alpha is kept.
	 */
	public static Color lighten(Color c, float fraction) {
		// Example: red 100 at fraction 0.5 becomes 100 + 155 * 0.5 = 177.5, which rounds to 178.
		// Red 200 at -0.2 becomes 160.
		if (fraction >= 0) {
			return new Color(toward(c.getRed(), 255, fraction), toward(c.getGreen(), 255, fraction), toward(
					c.getBlue(), 255, fraction), c.getAlpha());
		}
		return new Color(toward(c.getRed(), 0, -fraction), toward(c.getGreen(), 0, -fraction), toward(c.getBlue(),
				0, -fraction), c.getAlpha());
	}

	private static int toward(int value, int target, float fraction) {
		// A fraction above 1 stops at the target, and the result always stays within 0 to 255.
		float f = Math.min(1f, fraction);
		return Math.max(0, Math.min(255, Math.round(value + (target - value) * f)));
	}

	/**
	 * A clearly lighter tint of the colour (half way to white).
	 */
	public static Color lighter(Color c) {
		return lighten(c, 0.5f);
	}

	/**
	 * The even mix of two colours, alpha included.
	 */
	public static Color mixColors(Color c1, Color c2) {
		// Integer halves round down: 255 and 0 mix to 127.
		return new Color((c1.getRed() + c2.getRed()) / 2, (c1.getGreen() + c2.getGreen()) / 2,
				(c1.getBlue() + c2.getBlue()) / 2, (c1.getAlpha() + c2.getAlpha()) / 2);
	}

	/**
	 * The subdued background of dimmed highlights: the theme's secondary colour mixed with white.
	 */
	public static Color getDimBackground() {
		Color secondary = UIManager.getColor("secondary"); //$NON-NLS-1$
		if (secondary == null)
			secondary = UIManager.getColor("control"); //$NON-NLS-1$
		if (secondary == null)
			secondary = Color.LIGHT_GRAY;
		return mixColors(secondary, Color.WHITE);
	}

	/**
	 * Fills the rectangle with a left-to-right gradient from the colour to a darker shade of it.
	 */
	public static void drawHorizDarkGradient(Graphics2D g2, Color c, int x, int y, int width, int height) {
		Paint oldPaint = g2.getPaint();
		// The gradient runs from the left edge to the right edge, ending 20% darker.
		g2.setPaint(new GradientPaint(x, y, c, x + width, y, lighten(c, -0.2f)));
		g2.fillRect(x, y, width, height);
		g2.setPaint(oldPaint);
	}
}
