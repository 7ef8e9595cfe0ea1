/*
 * Draws a green rectangle the size of a label item's text: the width is the text length times the
 * item's CPI times zoom, and the height is its font size times zoom. One pixel is taken off the
 * height so the bottom edge stays inside the component.
 */
package za.co.galdafen.printing.labeldesigner;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

public class HandledLabelItem extends JComponent
{
    private LabelItem labelItem;

    public HandledLabelItem(LabelItem labelItem)
    {
        super();
        this.labelItem = labelItem;
    }
    
    /**
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    @Override
    public void paintComponent(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(Color.GREEN);
        // The width depends on the item's current text, so the outline follows any text change at
        // the next repaint.
        int length = labelItem.getText().length();
        g2.drawLine(0, (int) (labelItem.fontSize * labelItem.zoom) - 1, (int) (length * labelItem.cpi * labelItem.zoom), (int) (labelItem.fontSize * labelItem.zoom) - 1);
        g2.drawLine(0, 0, (int) (length * labelItem.cpi * labelItem.zoom), 0);
        g2.drawLine(0, 0, 0, (int) (labelItem.fontSize * labelItem.zoom) - 1);
        g2.drawLine((int) (length * labelItem.cpi * labelItem.zoom), 0, (int) (length * labelItem.cpi * labelItem.zoom), (int) (labelItem.fontSize * labelItem.zoom) - 1);

        super.paintComponent(g);
    }
}
