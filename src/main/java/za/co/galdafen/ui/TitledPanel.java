/*
 * A transparent panel that owns a TitledBorder and forwards title, highlight, column and spacer
 * calls to it, keeping it as the outer border when another border is set.
 */
package za.co.galdafen.ui;

import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

public class TitledPanel extends JPanel implements MesUIConstants
{
	private int highlight = HIGHLIGHT_NORMAL;
	private TitledBorder border;
	
	public TitledPanel(){ this("");}
	
	public TitledPanel(String title)
	{
		super();
		setOpaque(false);
		
		super.setBorder(border = new TitledBorder(title));
	}
	
	/**
	 * Null puts the panel's TitledBorder back. Any TitledBorder replaces it as given, and any
	 * other border is nested inside it through a CompoundBorder.
	 */
	public void setBorder(Border b)
	{
		if(b == null)
		{
			b = border;
		}
		else if(!(b instanceof TitledBorder))
		{
			b = new CompoundBorder(border, b);
		}
		super.setBorder(b);
	}
	
	public int getHighlight(){ return this.highlight;}
	/**
	 * The value is stored here and passed to the border so both report the same highlight.
	 */
	public void setHighlight(int highlight)
	{
		this.highlight = highlight;
		border.setHighlight(highlight);
	}
	
	public void addColumn(String label, int w)
	{
		border.addColumn(label, w);
	}
	
	public void addColumn(String label, int alignment, int w)
	{
		border.addColumn(label, alignment, w, TitledBorder.COLUMN_HIGHLIGHT_INHERIT);
	}
	
	public void addColumn(String label, int alignment, int w, int highlight)
	{
		border.addColumn(label, alignment, w, highlight);
	}
	
	public void setEnabled(boolean enabled){ super.setEnabled(enabled);}
	
	public final String getTitle(){ return border.getTitle();}
	public final void setTitle(String title){ border.setTitle(title);}
	
	public void addSpacer(int w)
	{
		border.addSpacer(w);
	}
}
