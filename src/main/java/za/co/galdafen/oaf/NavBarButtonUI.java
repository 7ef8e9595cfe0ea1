/*
 * Sizes navigation buttons by laying out their icon and text within a view of fixed width. It then
 * adds the button's insets and enforces a minimum height of 30 pixels. The default width is 100,
 * and subclasses may pass another through the protected constructor.
 */
package za.co.galdafen.oaf;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import za.co.galdafen.plaf.MesButtonUI;
import za.co.galdafen.utils.Copyright;

@Copyright("2006 Sample Health Systems")
final class NavBarButtonUI extends MesButtonUI {

    private int minWidth = 100;

    public NavBarButtonUI() {
        this(100);
    }

    protected NavBarButtonUI(int width) {
        super();
        minWidth = width;

    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.plaf.basic.BasicButtonUI#getPreferredSize(javax.swing.JComponent)
     */
    @Override
    public Dimension getPreferredSize(JComponent c) {
        AbstractButton button = (AbstractButton) c;
        // Buttons with child components get null, so the component's layout manager decides their
        // size instead.
        if (button.getComponentCount() > 0) {
            return null;
        }

        Dimension d = null;

        Icon icon = ((AbstractButton) c).getIcon();
        String text = ((AbstractButton) c).getText();
        FontMetrics fm = ((AbstractButton) c).getFontMetrics(button.getFont());

        Rectangle iconR = new Rectangle();
        Rectangle textR = new Rectangle();
        // The width only bounds the label layout, so HTML text wraps at minWidth; the height is
        // effectively unlimited.
        Rectangle viewR = new Rectangle(minWidth, Short.MAX_VALUE);

        SwingUtilities.layoutCompoundLabel(c, fm, text, icon, button.getVerticalAlignment(), button
                .getHorizontalAlignment(), button.getVerticalTextPosition(), button.getHorizontalTextPosition(), viewR,
                iconR, textR, text == null ? 0 : button.getIconTextGap());

        // The icon and text union plus insets gives the size, e.g. an 80×18 union with 4-pixel
        // insets on all sides gives 88×26, and the height is then raised to 30.
        Rectangle r = iconR.union(textR);
        Insets insets = c.getInsets();
        r.width += insets.left + insets.right;
        r.height += insets.top + insets.bottom;

        r.height = Math.max(r.height, 30);

        d = r.getSize();

        return d;
    }
}
