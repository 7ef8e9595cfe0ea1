/*
 * Border that paints a gradient title strip with rounded top corners, a faint outline around the
 * body and optional clipped title text.
 */
package za.co.galdafen.oaf.components.border;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

import za.co.galdafen.plaf.MesUtils;

public class TitleBorder extends AbstractBorder {

	/**
	 * Height of the gradient strip. The top inset is 2 pixels more than this, giving 20.
	 */
	protected static final int TITLE_HEIGHT = 18;

	private String title;

	public TitleBorder() {
	}

	public TitleBorder(String title) {
		this.title = title;
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		// Fills the caller's Insets object and returns that same object, without allocating a new
		// one.
		insets.top = 2 + TITLE_HEIGHT;
		insets.bottom = 3;
		insets.right = 3;
		insets.left = 3;
		return insets;
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return new Insets(TITLE_HEIGHT + 2, 3, 3, 3);
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Graphics2D g2d = (Graphics2D) g;
		Paint oldPaint = g2d.getPaint();
		// For right-to-left components the two colours swap, which reverses the gradient
		// direction.
		GradientPaint gp = new GradientPaint(
				0,
				width / 2.0f,
				c.getComponentOrientation().isLeftToRight() ? getColor1() : getColor2(),
						width,
						TITLE_HEIGHT,
						c.getComponentOrientation().isLeftToRight() ? getColor2() : getColor1());
		g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setPaint(gp);
		// With a round height of 3, the rounded rectangle is 6 pixels tall with 3-pixel arcs. This
		// rounds only the top corners, because the fillRect below squares off the rest of the
		// strip from y=3 down to y=18.
		g.fillRoundRect(0, 0, width, getRoundHeight() * 2, getRoundHeight(), getRoundHeight());
		g2d.fillRect(0, getRoundHeight(), width, TITLE_HEIGHT - getRoundHeight());
		Composite oldComposite = g2d.getComposite();
		// Draws the body outline at 30% opacity and then restores the previous composite and
		// paint, so later painting is unaffected.
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
		g2d.drawRect(0, TITLE_HEIGHT - 1, width - 1, height - TITLE_HEIGHT);
		g2d.setComposite(oldComposite);
		g2d.setPaint(oldPaint);
		if (title != null) {
			g2d.setFont(UIManager.getFont("TaskPane.titleFont"));
			// The cast requires c to be a JComponent whenever a title is set.
			JComponent jComponent = (JComponent) c;
			FontMetrics fontMetrics = MesUtils.getFontMetrics(jComponent, g);
			// Text box width is the border width less 16. For a width of 200 the box is 184 wide,
			// and layoutCompoundLabel shortens any longer title with an ellipsis to fit.
			Rectangle textRect = new Rectangle(width - (10 + getRoundHeight() * 2),
					TITLE_HEIGHT);
			Rectangle iconRect = new Rectangle();
			Rectangle drawRect = new Rectangle();
			String clippedTitle = SwingUtilities.layoutCompoundLabel(fontMetrics, title, null,
					SwingConstants.CENTER, SwingConstants.LEFT, SwingConstants.CENTER,
					SwingConstants.CENTER, textRect, iconRect, drawRect, 0);
			// Indents the text 13 pixels from the clipped rectangle's left edge. The ascent places
			// the baseline inside the vertically centred text box.
			int x1 = drawRect.x + 10 + getRoundHeight();
			int y1 = drawRect.y + fontMetrics.getAscent();
			g2d.setColor(UIManager.getColor("TaskPane.titleForeground"));
			MesUtils.drawString(jComponent, g, clippedTitle, x1, y1);
		}
	}

	private int getRoundHeight() {
		return 3;
	}

	/**
	 * Colour at the left end in left-to-right orientation, read from UIManager on each paint.
	 */
	protected Color getColor1() {
		return UIManager.getColor("secondary");
	}

	protected Color getColor2() {
		return UIManager.getColor("primary");
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
