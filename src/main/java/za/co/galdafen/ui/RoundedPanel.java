/*
 * Non-opaque panel that paints its own background inside a compound border made of a colourable
 * outer border and a 1-pixel empty inset. The background is either a flat fill or a horizontal
 * gradient from MesGraphicsUtils. The highlight level sets the background and the border colour
 * together: dim uses the "secondary" UI colour mixed with white, normal uses "secondary", and
 * bright uses red. The outer border is kept in a field so later calls can recolour it.
 */
package za.co.galdafen.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;

import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.plaf.MesGraphicsUtils;

/**
 * JPanel with rounded edges.
 */
@SuppressWarnings("serial")
public class RoundedPanel extends JPanel {

	/**
	 * The highlight constants are the values handled by setHighlightColor; any other value leaves
	 * the colours unchanged.
	 */
	public static final int HIGHLIGHT_DIM = 0;
	
	public static final int HIGHLIGHT_NORMAL = 1;
	
	public static final int HIGHLIGHT_BRIGHT = 2;

	private int highlight = HIGHLIGHT_NORMAL;

	private MesBorders.StaticBorder outerBorder;
	
	/**
	 * Changing this does not repaint; the new style shows at the next paint.
	 */
	private volatile boolean drawGradient;
	
	private Color dimBackground;
	
	/**
	 *  Constructor
	 */
	public RoundedPanel(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
		init();
	}

	/**
	 *  Constructor
	 */
	public RoundedPanel(LayoutManager layout) {
		super(layout);
		init();
	}

	/**
	 *  Constructor
	 */
	public RoundedPanel(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
		init();
	}

	/**
	 *  Constructor
	 */
	public RoundedPanel() {
		super();
		init();
	}

	private final void init() {
		setBackground(UIManager.getColor("secondary"));
		// The assignment inside the expression keeps a reference to the outer border for later
		// recolouring.
		setBorder(new CompoundBorder(outerBorder = new MesBorders.StaticBorder(UIManager.getColor("secondary")), BorderFactory
				.createEmptyBorder(1, 1, 1, 1)));
		// Marked non-opaque so whatever lies behind is painted first; paintComponent fills only
		// the area inside the 1-pixel edge.
		setOpaque(false);
	}

	protected void paintComponent(Graphics g) {
		Color origColor = g.getColor();

		g.setColor(getBackground());

		Graphics2D g2 = (Graphics2D)g;
		// The original hints are saved so they can be restored on the shared Graphics after
		// painting.
		Object origAntialiasingHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Object origTextAntialiasingHint = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		if (drawGradient) {
			MesGraphicsUtils.drawHorizDarkGradient(g2, getBackground(),
					1, 1, getWidth() - 2, getHeight() - 2);
		} else {
			// For a 100 by 40 panel this fills a 98 by 38 area starting at (1,1).
			g.fillRect(1, 1, getWidth() - 2, getHeight() - 2);
		}
	
		// Because the panel is non-opaque, the superclass does not fill the background, so the
		// custom fill above stays visible.
		super.paintComponent(g2);

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, origAntialiasingHint);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, origTextAntialiasingHint);
		g.setColor(origColor);
	}

	/**
	 * Changes only the border; the background colour stays as it is.
	 */
	public void setBorderColor(Color borderColor) {
		outerBorder.setBorderColor(borderColor);
		repaint();
	}

	/**
	 * @return the drawGradient
	 */
	public final boolean drawGradient() {
		return drawGradient;
	}

	/**
	 * @param drawGradient the drawGradient to set
	 */
	public final void setDrawGradient(boolean drawGradient) {
		this.drawGradient = drawGradient;
	}

	/**
	 * @return the highlight
	 */
	public int getHighlight() {
		return highlight;
	}

	/**
	 * @param highlight the highlight to set
	 */
	public void setHighlight(int highlight) {
		this.highlight = highlight;
		// The new level is applied and repainted at once.
		setHighlightColor();
	}

	protected void setHighlightColor() {
		switch (highlight) {
		case HIGHLIGHT_DIM:
			setHighlightColor(getDimBackground());
			break;
		case HIGHLIGHT_NORMAL:
			setHighlightColor(UIManager.getColor("secondary"));
			break;
		case HIGHLIGHT_BRIGHT:
			setHighlightColor(Color.RED);
		}
	}

	/**
	 * @param color
	 */
	public void setHighlightColor(Color color) {
		setBackground(color);
		outerBorder.setBorderColor(color);
		repaint();
	}
	
	/**
	 * @return the dimBackground
	 */
	private final Color getDimBackground() {
		// Computed on first use and cached, so a later change to the "secondary" colour does not
		// update the dim colour.
		if (dimBackground == null) {
			dimBackground = MesGraphicsUtils.mixColors(UIManager.getColor("secondary"), Color.WHITE);
		}
		return dimBackground;
	}


}
