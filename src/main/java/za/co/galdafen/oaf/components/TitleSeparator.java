/*
 * Draws a section heading: a bold HTML title on the left followed by a one-pixel horizontal line
 * that fades from the foreground colour towards the background colour. setForeground passes the
 * colour on to both the label and the line.
 */
package za.co.galdafen.oaf.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import za.co.galdafen.utils.Copyright;

/**
 * Provides a separator with a title inlaid into the bar.
 * 
*/

@Copyright("2007 Example Corp. All rights reserved")

public class TitleSeparator extends JPanel {

	private static final class HorizontalLine extends JComponent {

		private boolean halfWidth = false;
		
		public HorizontalLine() {
			super();
			setOpaque(false);
		}

		protected void paintComponent(Graphics g) {
			Color old = g.getColor();
			g.setColor(getBackground());

			Graphics2D g2d = (Graphics2D) g;

			// Draw the line using the foreground color and gradient

			Object oldAA = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Object OldTAA = g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			
			Color foreground = getForeground();
			Color background = getBackground();
			Paint oldPaint = g2d.getPaint();
			// The gradient runs from the foreground at the left edge to the background at the full
			// width or at half of it. For example, at width 200 with halfWidth set, the colour
			// reaches the background at x = 100, and the rest of the line is drawn in that
			// background colour.
			GradientPaint p = new GradientPaint(0,0, foreground, halfWidth ? (float) (getWidth() / 2) : (float) getWidth(),
			getHeight(), background);
			// The line is a single pixel row at the vertical middle: at height 9 it is drawn at y
			// = 4.
			int y = getHeight() / 2;
			g2d.setPaint(p);
			g2d.fillRect(0, y, getWidth(), 1);
			g2d.setPaint(oldPaint);

			super.paintComponent(g2d);
			// The antialiasing hints are put back so later painting with this Graphics is not
			// affected.
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAA);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, OldTAA);
			g.setColor(old);
		}

		public void setHalfWidth(boolean halfWidth) {
			this.halfWidth = halfWidth;
		}
	}

	private final JLabel titleLabel;
	private String title;

	private HorizontalLine horizontalLine;

	/**
	 * Empty Constructor
	 */
	public TitleSeparator() {
		this(null);
	}

	/**
	 * Constructor
	 * <p>
	 * 
	 * @param title
	 *            - string
	 */
	public TitleSeparator(String title) {
		super();
		this.titleLabel = new JLabel();
		setLayout(new BorderLayout(3,3));
		setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
		this.title = title;
		setOpaque(false);

		titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
		if (title != null)
			setTitle(title);
		add(titleLabel, BorderLayout.WEST);
		horizontalLine = new HorizontalLine();
		add(horizontalLine, BorderLayout.CENTER);
		setForeground(UIManager.getColor("primaryText"));

	}

	@Override
	public final void setForeground(Color fg) {
		super.setForeground(fg);
		// The null checks cover calls made while the JPanel constructor is still running, before
		// titleLabel and horizontalLine are assigned.
		if (titleLabel != null)
			titleLabel.setForeground(fg);
		if (horizontalLine != null)
			horizontalLine.setForeground(fg);
	}

	/**
	 * Get the title text.
	 * 
	 * @return the title text
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Set the title text.
	 * 
	 * @param title
	 *            the title text.
	 */
	public void setTitle(String title) {
		this.title = title;
		// The text is wrapped in HTML bold tags, so any markup characters in the title are
		// interpreted by the label.
		titleLabel.setText("<html><b>" + title + "</b></html>");
	}

	public void setHalfWidth(boolean halfWidth) {
		// Only the line's gradient changes; the title label is not affected.
		if (horizontalLine != null)
			horizontalLine.setHalfWidth(halfWidth);
	}

}
