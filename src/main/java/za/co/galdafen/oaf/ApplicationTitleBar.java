/*
 * A transparent title strip that paints a diagonal gradient between the look-and-feel colors named
 * tertiary and secondary. A bold title sits in the centre and a smaller user name label sits at
 * the right. Both labels take their text color from secondaryText again whenever the look and feel
 * is updated. The title is stored as plain text but shown wrapped in HTML.
 */
package za.co.galdafen.oaf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public final class ApplicationTitleBar extends JPanel
{
    private static final Font titleFont = new Font("Arial", Font.BOLD, 14);
    private static final Font fieldFont = new Font("Arial", Font.BOLD, 9);
    /**
     * Created lazily by getTitleLabel; the constructor reaches it first through
     * setHorizontalAlignment.
     */
    private JLabel titleLabel;
    private String title;
    private JLabel userField;
    
    public ApplicationTitleBar()
    {
        this(null);
    }
    
    public ApplicationTitleBar(String title)
    {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
        this.title = title;
        this.setOpaque(false);
        // Needs the title label, which getTitleLabel creates here on first use.
        setHorizontalAlignment(SwingConstants.CENTER);
        add(getTitleLabel(), BorderLayout.CENTER);
        // With a null title the label stays empty and getTitle returns null.
        if (title != null)
        {
            setTitle(title);
        }
        
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setOpaque(false);
        // A fixed 140 by 20 preferred size keeps the right-hand area the same width whatever user
        // name is shown.
        panel.setPreferredSize(new Dimension(140, 20));
        
        userField = new JLabel()
        {
            @Override
            public void updateUI()
            {
                super.updateUI();
                // Applied again on every look-and-feel change, so the text color follows the
                // UIManager entry instead of the label's default.
                setForeground(UIManager.getColor("secondaryText"));
            }
        };
        userField.setHorizontalAlignment(SwingConstants.RIGHT);
        userField.setFont(fieldFont);
        panel.add(userField, BorderLayout.EAST);
        
        add(panel, BorderLayout.EAST);
    }
    
    public void setHorizontalAlignment(int alignment)
    {
        getTitleLabel().setHorizontalAlignment(alignment);
    }

    public String getTitle()
    {
        return this.title;
    }

    public void setTitle(String title)
    {
        this.title = title;
        // Wrapping the title in html tags makes the label render it as HTML, so tags or entities
        // inside the title are interpreted rather than shown literally.
        getTitleLabel().setText("<html><body>" + title + "</body></html>");
    }
    
    public void setUserName(String userName)
    {
        this.userField.setText(userName);
    }
    
    @Override
    protected void paintComponent(Graphics g)
    {
        // The color and both rendering hints are saved here and restored at the end, because the
        // Graphics object goes on to paint the rest of the component tree.
        Color c = g.getColor();
        
        g.setColor(getBackground());
        
        Graphics2D g2 = (Graphics2D)g;
        Object antialiasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Object textAntialiasing = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        
        Color start = UIManager.getColor("tertiary");
        Color end = UIManager.getColor("secondary");
        
        Paint paint = g2.getPaint();
        // The gradient runs from the top-left corner to the bottom edge at half the width, and is
        // cyclic. On a bar 400 wide it goes from start to end over the first 200 pixels, then back
        // toward start.
        g2.setPaint(new GradientPaint(0, 0, start, getWidth()/2, getHeight(), end, true));
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.setPaint(paint);
        // The panel is not opaque, so super.paintComponent does not fill a background over the
        // gradient.
        super.paintComponent(g2);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, textAntialiasing);
        g.setColor(c);
    }
    
    private JLabel getTitleLabel()
    {
        if (this.titleLabel == null)
        {
            this.titleLabel = new JLabel(){
                @Override
                public void updateUI()
                {
                    super.updateUI();
                    setForeground(UIManager.getColor("secondaryText"));
                }
            };
            this.titleLabel.setFont(titleFont);
        }
        return this.titleLabel;
    }

}
