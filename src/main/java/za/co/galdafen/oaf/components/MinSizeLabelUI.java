/*
 * Computes a label's preferred size and then raises it to a configured minimum. With no text, or
 * with text but no font, the size is the insets alone; with only an icon it is the icon plus
 * insets. Otherwise the inherited layoutCL places icon and text in a view sized by the minimum
 * where positive, and the union of both rectangles plus insets is used. The static rectangles and
 * insets are shared by every instance, so calls must not overlap.
 */
package za.co.galdafen.oaf.components;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

import za.co.galdafen.plaf.MesLabelUI;

final class MinSizeLabelUI extends MesLabelUI {
	/**
	 * Floor for the preferred size; the constructor keeps the caller's object, so later changes to
	 * it take effect, while setMinimumSize stores a copy.
	 */
	private Dimension minimumSize;

	public MinSizeLabelUI(Dimension minimumSize) {
		super();
		this.minimumSize = minimumSize;
	}

	/**
	 * A re-usable rectangle representing the icon's location and size
	 */
	private static final Rectangle iconR = new Rectangle();

	/**
	 * A re-usable rectangle representing the text's location and size
	 */
	private static final Rectangle textR = new Rectangle();

	/**
	 * A re-usable rectangle representing the available space
	 */
	private static final Rectangle viewR = new Rectangle();

	/**
	 * A re-usable insets bean
	 */
	private static final Insets viewInsets = new Insets(0, 0, 0, 0);

	/**
	 * Calculates this component's desired preferred size.
	 * 
	 * @see javax.swing.plaf.ComponentUI#getPreferredSize(javax.swing.JComponent)
	 */
	@Override
	public Dimension getPreferredSize(JComponent c) {
		JLabel label = (JLabel) c;
		String text = label.getText();
		Icon icon = (label.isEnabled()) ? label.getIcon() : label.getDisabledIcon();
		Insets insets = label.getInsets(viewInsets);
		Font font = label.getFont();

		int dx = insets.left + insets.right;
		int dy = insets.top + insets.bottom;

		if (((icon == null) && (text == null)) || ((text != null) && (font == null))) {
			return checkMinimum(new Dimension(dx, dy));
		}
		else if ((text == null) || ((icon != null) && (font == null))) {
			// Reached only when text is null, so the icon is non-null here.
			return checkMinimum(new Dimension(icon.getIconWidth() + dx, icon.getIconHeight() + dy));
		}
		else {
			FontMetrics fm = label.getFontMetrics(font);

			iconR.x = iconR.y = iconR.width = iconR.height = 0;
			textR.x = textR.y = textR.width = textR.height = 0;
			viewR.x = dx;
			viewR.y = dy;
			viewR.width = (minimumSize.width > 0) ? minimumSize.width : Short.MAX_VALUE;
			viewR.height = (minimumSize.height > 0) ? minimumSize.height : Short.MAX_VALUE;

			layoutCL(label, fm, text, icon, viewR, iconR, textR);

			// If the icon spans x 0 to 16 and the text 20 to 60, the width is 60; insets of 4 give
			// 64, and a minimum width of 100 lifts it to 100.
			int minX = Math.min(iconR.x, textR.x);
			int maxX = Math.max((iconR.x + iconR.width), (textR.x + textR.width));
			int minY = Math.min(iconR.y, textR.y);
			int maxY = Math.max((iconR.y + iconR.height), (textR.y + textR.height));

			Dimension rv = new Dimension(maxX - minX, maxY - minY);

			rv.width += dx;
			rv.height += dy;
			return checkMinimum(rv);
		}
	}

	private Dimension checkMinimum(Dimension preferredSize) {
		preferredSize.width = Math.max(preferredSize.width, minimumSize.width);
		preferredSize.height = Math.max(preferredSize.height, minimumSize.height);
		return preferredSize;
	}

	/**
	 * @param minimumSize the minimumSize to set
	 */
	public void setMinimumSize(Dimension minimumSize) {
		this.minimumSize = new Dimension(minimumSize);
	}

}
