/*
 * Panel that lines up its children from the left with no horizontal or vertical gaps, and takes
 * its background from the look-and-feel colour registered under the key tertiary.
 */
package za.co.galdafen.oaf;

import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.UIManager;

class ShortcutBar extends JPanel {
    private static final long serialVersionUID = 1L;
    public ShortcutBar() {
        super();
        initialize();
    }
    private void initialize() {
        FlowLayout layout = new FlowLayout();
        layout.setAlignment(FlowLayout.LEFT);
        layout.setHgap(0);
        layout.setVgap(0);
        setLayout(layout);
        setBackground(UIManager.getColor("tertiary"));
    }
}
