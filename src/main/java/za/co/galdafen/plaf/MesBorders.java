/*
 * Builds the look and feel's borders, each drawing a line in a colour looked up in UIManager at
 * paint time, so a theme change shows without new borders. Each border uses its own fallback
 * colour when the theme has no key. StandardBorder and ThemeLineBorder draw square lines,
 * RoundedBorder and StaticBorder rounded ones, and RolloverButtonBorder draws only while a button
 * is hovered or pressed. The synchronized getters create one shared instance of each kind on first
 * use, and later calls return that instance; sharing works because no border keeps the colour it
 * last painted.
 */
package za.co.galdafen.plaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.UIResource;

/**
 * The borders of the look and feel, drawn in the current theme's colours.
 */
public final class MesBorders {
	private static Border standardBorder;
	private static Border scrollBorder;
	private static Border textBorder;
	private static Border popupBorder;
	private static Border frameBorder;

	private MesBorders() {
	}

	/**
	 * Returns the fallback whenever the theme defines no colour under the key.
	 */
	private static Color themeColor(String key, Color fallback) {
		Color c = UIManager.getColor(key);
		return c == null ? fallback : c;
	}

	/**
	 * A one pixel line in the theme's tertiary colour (the border colour can be changed by
	 * subclasses).
	 */
	public static class StandardBorder extends AbstractBorder implements UIResource {
		public StandardBorder() {
		}

		protected Color getBorderColor(Component c) {
			return themeColor("tertiary", Color.GRAY); //$NON-NLS-1$
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Color old = g.getColor();
			g.setColor(getBorderColor(c));
			// drawRect covers width+1 pixels, so drawing width-1 keeps the right and bottom edges
			// inside the component.
			g.drawRect(x, y, width - 1, height - 1);
			g.setColor(old);
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return new Insets(1, 1, 1, 1);
		}

		@Override
		public Insets getBorderInsets(Component c, Insets insets) {
			// Fills and returns the caller's Insets instead of allocating new ones.
			insets.top = insets.left = insets.bottom = insets.right = 1;
			return insets;
		}
	}

	/**
	 * A line with rounded corners of the given radius in the theme's tertiary colour.
	 */
	public static class RoundedBorder extends AbstractBorder {
		private final int radius;

		public RoundedBorder(int radius) {
			this.radius = radius;
		}

		protected Color getBorderColor(Component c) {
			return themeColor("tertiary", Color.GRAY); //$NON-NLS-1$
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(getBorderColor(c));
			// The radius is used as both the arc width and the arc height.
			g2.drawRoundRect(x, y, width - 1, height - 1, radius, radius);
			g2.dispose();
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return getBorderInsets(c, new Insets(0, 0, 0, 0));
		}

		@Override
		public Insets getBorderInsets(Component c, Insets insets) {
			// Keeps content clear of the curve: radius 6 gives insets of 2, and radius 2 gives 2/3
			// = 0, raised to 1.
			int inset = Math.max(1, radius / 3);
			insets.top = insets.left = insets.bottom = insets.right = inset;
			return insets;
		}
	}

	/**
	 * A rounded one pixel line in a colour fixed by its owner rather than by the theme.
	 */
	public static class StaticBorder extends RoundedBorder {
		private Color borderColor;

		public StaticBorder(Color borderColor) {
			// The insets override below gives 1 pixel, where RoundedBorder would give 6/3 = 2 for
			// this radius.
			super(6);
			this.borderColor = borderColor;
		}

		public void setBorderColor(Color borderColor) {
			this.borderColor = borderColor;
		}

		public Color getBorderColor() {
			return borderColor;
		}

		@Override
		protected Color getBorderColor(Component c) {
			// A null colour falls back to the theme's tertiary colour.
			return borderColor == null ? super.getBorderColor(c) : borderColor;
		}

		@Override
		public Insets getBorderInsets(Component c, Insets insets) {
			insets.top = insets.left = insets.bottom = insets.right = 1;
			return insets;
		}
	}

	/**
	 * A button border that shows only while the mouse is over (or presses) the button.
	 */
	public static class RolloverButtonBorder extends AbstractBorder implements UIResource {
		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			// A component that is not a button gets no line but still reserves the 2-pixel insets.
			if (!(c instanceof AbstractButton))
				return;
			ButtonModel model = ((AbstractButton) c).getModel();
			if (!model.isRollover() && !model.isPressed())
				return;
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// A pressed button takes the primary colour; a hovered one takes the tertiary colour.
			g2.setColor(model.isPressed() ? themeColor("primary", Color.DARK_GRAY) //$NON-NLS-1$
					: themeColor("tertiary", Color.GRAY)); //$NON-NLS-1$
			g2.drawRoundRect(x, y, width - 1, height - 1, 6, 6);
			g2.dispose();
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return new Insets(2, 2, 2, 2);
		}

		@Override
		public Insets getBorderInsets(Component c, Insets insets) {
			insets.top = insets.left = insets.bottom = insets.right = 2;
			return insets;
		}
	}

	/**
	 * A line of the given thickness in a theme colour.
	 */
	private static final class ThemeLineBorder extends StandardBorder {
		private final String colorKey;
		private final int thickness;

		ThemeLineBorder(String colorKey, int thickness) {
			this.colorKey = colorKey;
			this.thickness = thickness;
		}

		@Override
		protected Color getBorderColor(Component c) {
			return themeColor(colorKey, Color.GRAY);
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Color old = g.getColor();
			g.setColor(getBorderColor(c));
			for (int i = 0; i < thickness; i++)
				g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
			g.setColor(old);
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return new Insets(thickness, thickness, thickness, thickness);
		}

		@Override
		public Insets getBorderInsets(Component c, Insets insets) {
			insets.top = insets.left = insets.bottom = insets.right = thickness;
			return insets;
		}
	}

	/**
	 * Synchronized, so two threads asking at once still receive the same instance.
	 */
	public static synchronized Border getStandardBorder() {
		if (standardBorder == null)
			standardBorder = new StandardBorder();
		return standardBorder;
	}

	public static synchronized Border getScrollBorder() {
		if (scrollBorder == null)
			scrollBorder = new ThemeLineBorder("tertiary", 1); //$NON-NLS-1$
		return scrollBorder;
	}

	public static synchronized Border getTextBorder() {
		if (textBorder == null)
			textBorder = new CompoundBorder(new ThemeLineBorder("tertiary", 1), new EmptyBorder(1, 2, 1, 2)); //$NON-NLS-1$
		return textBorder;
	}

	public static synchronized Border getPopupBorder() {
		if (popupBorder == null)
			popupBorder = new ThemeLineBorder("primary", 1); //$NON-NLS-1$
		return popupBorder;
	}

	public static synchronized Border getFrameBorder() {
		if (frameBorder == null)
			frameBorder = new ThemeLineBorder("primary", 2); //$NON-NLS-1$
		return frameBorder;
	}
}
