/*
 * Supplies the look and feel's check box icon, a fixed 13-pixel square. It is painted on a copy of
 * the graphics with antialiasing on, in three steps through protected hooks a subclass may
 * replace: the background is filled, the border is drawn, and a tick is added inside a 2-pixel
 * inset when the hook says so. Colours come from UIManager keys, with fixed fallbacks when a key
 * is unset.
 */
package za.co.galdafen.plaf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;

/**
 * Icons of the look and feel.
 */
public final class MesIconFactory {
	private MesIconFactory() {
	}

	/**
	 * A check box drawn as a box (background and border) with a tick when selected. Subclasses
	 * change the parts through the protected methods.
	 */
	public static class CheckBoxIcon implements Icon, UIResource {
		private static final int SIZE = 13;

		public int getIconWidth() {
			return SIZE;
		}

		public int getIconHeight() {
			return SIZE;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			// A component that is not an AbstractButton gives no model, so the tick step is
			// skipped for it.
			ButtonModel model = c instanceof AbstractButton ? ((AbstractButton) c).getModel() : null;
			int w = getIconWidth();
			int h = getIconHeight();
			// The copy keeps the antialiasing hint and colours from reaching the caller's
			// graphics; the finally block disposes it even if a hook throws.
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				drawBackground(c, g2, x, y, w, h);
				drawBorder(c, g2, x, y, w, h);
				if (model != null && shouldDrawTick(c, model))
					paintTick(c, g2, x + 2, y + 2, w - 4, h - 4, model);
			} finally {
				g2.dispose();
			}
		}

		protected void drawBackground(Component component, Graphics2D graphics, int x, int y, int width, int height) {
			Color bg = UIManager.getColor("CheckBox.interiorBackground"); //$NON-NLS-1$
			graphics.setColor(bg != null ? bg : Color.WHITE);
			// Filling width - 1 covers 12 pixels, which lies inside the 13-pixel outline drawRect
			// makes from the same width - 1.
			graphics.fillRect(x, y, width - 1, height - 1);
		}

		protected void drawBorder(Component component, Graphics2D graphics, int x, int y, int width, int height) {
			Color border = UIManager.getColor("tertiary"); //$NON-NLS-1$
			if (border == null)
				border = Color.GRAY;
			// A disabled component gets the border colour moved half way to white.
			graphics.setColor(component.isEnabled() ? border : MesGraphicsUtils.lighten(border, 0.5f));
			graphics.drawRect(x, y, width - 1, height - 1);
		}

		protected boolean shouldDrawTick(Component component, ButtonModel model) {
			return model.isSelected();
		}

		protected Color getTickColor(Component component, ButtonModel model) {
			Color c = UIManager.getColor(model.isEnabled() ? "CheckBox.foreground" : "CheckBox.disabledText"); //$NON-NLS-1$ //$NON-NLS-2$
			return c != null ? c : (model.isEnabled() ? Color.BLACK : Color.GRAY);
		}

		protected void paintTick(Component component, Graphics graphics, int x, int y, int width, int height,
				ButtonModel model) {
			Graphics2D g2 = (Graphics2D) graphics;
			Stroke s = g2.getStroke();
			g2.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2.setColor(getTickColor(component, model));
			// With the 9x9 inner area at (x+2, y+2), the stroke runs from (x+2, y+6) down to (x+5,
			// y+10) and then up to (x+10, y+2).
			int midX = x + width / 3;
			int bottom = y + height - 1;
			g2.drawLine(x, y + height / 2, midX, bottom);
			g2.drawLine(midX, bottom, x + width - 1, y);
			g2.setStroke(s);
		}
	}
}
