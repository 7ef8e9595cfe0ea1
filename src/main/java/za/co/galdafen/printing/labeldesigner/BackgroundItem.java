/*
 * A transparent, selectable component for the label background that stores a zoom factor; its own
 * paint method draws nothing.
 */
package za.co.galdafen.printing.labeldesigner;

import java.awt.Graphics;

import javax.swing.JComponent;

public class BackgroundItem extends JComponent
{
	protected double  zoom     = 1;
	private boolean selected = false; 
	
	public BackgroundItem()
	{
		setOpaque(false);
	}
	
	/**
	 * Deliberately empty, so the component paints nothing itself.
	 */
	public void paintComponent(Graphics graphics)
	{
    }
	
	public void setZoom(double zoom)
	{
		this.zoom = zoom;
	}
	
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
	
	public boolean isSelected()
	{
		return selected;
	}
}
