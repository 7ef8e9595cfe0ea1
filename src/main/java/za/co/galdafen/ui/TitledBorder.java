/*
 * Paints a strip of column headers across the top of a TitleBorder, right-aligned so the strip
 * stops ScrollBar.width pixels short of the inner right edge. Columns keep the order they were
 * added in, but they are painted from last to first, moving left. Each column is a block filled in
 * its highlight colour with white text, and a separator in the grid colour sits to its left.
 * getColor turns highlight codes into colours, and columns set to COLUMN_HIGHLIGHT_INHERIT follow
 * the border's own highlight.
 */
package za.co.galdafen.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.ArrayList;

import javax.swing.UIManager;
import javax.swing.border.Border;

import za.co.galdafen.oaf.components.border.TitleBorder;
import za.co.galdafen.plaf.MesGraphicsUtils;

public class TitledBorder extends TitleBorder implements Border, MesUIConstants
{
	public static final int COLUMN_HIGHLIGHT_INHERIT = -1;
	
	private static final class Column
	{
		String name;
		int highlight = COLUMN_HIGHLIGHT_INHERIT;
		int width;
		int alignment = 0;
	}
	
	private int highlight = HIGHLIGHT_NORMAL;
	private ArrayList<Column> columns = new ArrayList<Column>(0);
	
	public TitledBorder()
	{
		super();
	}
	
	public TitledBorder(String title)
	{
		super(title);
	}
	
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
	{
		super.paintBorder(c, g, x, y, w, h);
		
		Graphics2D g2 = (Graphics2D)g;
		// Set colours
		Color oldColor = g2.getColor();
		g2.setColor(getColor(highlight));
		
		// Set the anti-aliasing on
		Object oldHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		Insets insets = getBorderInsets(c);
		FontMetrics metrics = c.getFontMetrics(getFont(c));
		
		// Example: w 400, insets 5 and 5 and a ScrollBar.width of 16 give dx 374. A last column of
		// width 80 then fills x 294 to 373, its separator sits at 292, and the next column ends at
		// 290.
		int dx = w - (insets.left + insets.right) - UIManager.getInt("ScrollBar.width");
		int mw = 17;	// Fixed column header height
		// Columns are drawn in inner coordinates. The translate back after the loop keeps later
		// painting on this Graphics from being shifted.
		g2.translate(insets.left, 1);
		for (int i = columns.size() - 1; i >= 0; --i)
		{
			Column c1 = columns.get(i);
			dx -= c1.width;
			drawColumn(c1, g2, metrics, dx, mw);
			dx -= 2;
			drawSeparator(g2, dx--, mw);
		}
		
		g2.translate(-insets.left, -1);
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
		g2.setColor(oldColor);
	}
	
	private void drawSeparator(Graphics2D g2, int x, int height)
	{
		Color oldColor = g2.getColor();
		g2.setColor(UIManager.getColor("Table.gridColor"));
		g2.drawLine(x, 1, x, height - 2);
		g2.setColor(oldColor);
	}
	
	private void drawColumn(Column c, Graphics2D g2, FontMetrics metrics, int dx, int mw)
	{
		Color oldColor = g2.getColor();	// Backup old colour
		g2.setColor(getColor(c.highlight));
		g2.fillRect(dx, 0, c.width, mw);
		
		// Alignment codes follow SwingConstants: 0 centres the text, 4 right-aligns it, and any
		// other value puts it one pixel from the left. A width of 80 with text 40 wide gives ix 21
		// when centred and 39 when right-aligned.
		int ix = 1;	// Default alignment
		int strw = metrics.stringWidth(c.name);
		switch(c.alignment)
		{
		case 0:	// Centre
			ix = (c.width - strw) / 2 + 1;
			break;
		case 4:	// Right
			ix = c.width - strw - 1;
			break;
		}
		g2.setColor(Color.WHITE);
		g2.drawString(c.name, dx + ix, metrics.getMaxAscent() + 1);
		g2.setColor(oldColor);
	}
	
	// Keep methods available to sub-classes
	protected Color getColor1(){ return getColor(highlight);}
	protected Color getColor2(){ return UIManager.getColor("tertiary");}
	
	/**
	 * Unknown codes get the "secondary" colour, the same as normal. Inherit uses the border's
	 * highlight, or normal when that is inherit too, so the recursion stops after one level.
	 */
	private Color getColor(int highlight)
	{
		Color retn = null;
		switch(highlight)
		{
		case HIGHLIGHT_DIM:
			retn = MesGraphicsUtils.getDimBackground();
			break;
		case HIGHLIGHT_BRIGHT:
			retn = Color.RED;
			break;
		case COLUMN_HIGHLIGHT_INHERIT:
			retn = getColor(this.highlight == COLUMN_HIGHLIGHT_INHERIT? HIGHLIGHT_NORMAL : this.highlight);
			break;
		case HIGHLIGHT_NORMAL:
		default:	// Even for default falls thru to "secondary"
			retn = UIManager.getColor("secondary");
		}
		
		return retn;
	}
	
	private Font getFont(Component c){ return UIManager.getFont("boldFont");}
	
	public boolean isBorderOpaque(){ return false;}
	
	public int getHighlight(){ return this.highlight;}
	public void setHighlight(int highlight){ this.highlight = highlight;}
	
	public void addColumn(String name, int w)
	{
		addColumn(name, 0, w, COLUMN_HIGHLIGHT_INHERIT);
	}
	
	public void addColumn(String name, int w, int highlight)
	{
		addColumn(name, 0, w, highlight);
	}
	
	public void addColumn(String name, int align, int w, int highlight)
	{
		Column c = new Column();
		c.name = name;
		c.alignment = align;
		c.width = w;
		c.highlight = highlight;
		columns.add(c);
	}
	
	/**
	 * A spacer is a column with no label and an inherited highlight, and it still takes its width
	 * plus the separator gap.
	 */
	public void addSpacer(int w)
	{
		Column c = new Column();
		c.width = w;
		c.name = "";
		columns.add(c);
	}
}
