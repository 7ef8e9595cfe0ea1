/*
 * Renders a table cell as a shared attachment icon with no text, since setValue() ignores the cell
 * value.
 */
package za.co.galdafen.billing.ui;

import javax.swing.Icon;
import javax.swing.table.DefaultTableCellRenderer;

import za.co.galdafen.oaf.Application;

public class LinkIconCellRenderer extends DefaultTableCellRenderer {
    /**
     * Loaded once when the class initialises and shared by every renderer instance.
     */
    private static final Icon linkIcon = Application.getInstance().getTinyIcon("mail-attachment.png");
    @Override
    protected void setValue(Object value) {
        // no text is shown, only the icon
    }

    /**
     * setValue() never sets the icon, so it shows only after this has been called.
     */
    protected void setIcon() {
        this.setIcon(linkIcon);
    }

}
