package za.co.galdafen.printing.labeldesigner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Class the provides a paper feed holes panel in which the LabelDesignerPanel can be displayed on.
 */
public class PaperFeed extends JComponent {

    @Override
    public Dimension getPreferredSize() {
        // 20*zoom wide; 160*zoom high is room for five holes 30 units apart, starting at 15.
        return new Dimension((int)(20 * zoom), (int)(160 * zoom));
    }

    private int holes;
    private double zoom;
    
    /**
     * Create new PaperFeed.
     */
    public PaperFeed(int holes) {
        this.holes = holes;
        setLayout(new BorderLayout());
        // Zoom is still 0 here, so the width is 0 until setZoom is called.
        setSize((int)(20 * this.zoom), 200);
    }
    
    public void paintComponent(Graphics g){
        Graphics2D g2d = (Graphics2D)g;
        
        // clear the drawing area
        g2d.setColor(getBackground());
        g2d.fill(g.getClip());
        
        // draw the paper holes, 30 units apart
        for (int i = 0; i < this.holes; i++) {
            g2d.setColor(Color.white);
            // Holes are 10*zoom across and 30*zoom apart; the 15-pixel top offset is not scaled by
            // zoom.
            g2d.fillOval((int)(5 * this.zoom), (int)((30*i) * this.zoom + 15), (int)(10 * this.zoom), (int)(10 * this.zoom));
            g2d.setColor(Color.lightGray);
            g2d.drawOval((int)(5 * this.zoom), (int)((30*i) * this.zoom + 15), (int)(10 * this.zoom), (int)(10 * this.zoom));
        }
    }

    /**
     * @param currentZoom double
     */
    public void setZoom(double currentZoom) {
        this.zoom = currentZoom;
        setSize((int)(20 * this.zoom), 200);
    }
}
