/*
 * Cell renderer that shows the text of a JLabel value at the top of its cell.
 */
package za.co.galdafen.common.ui;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class LabelTextCellRenderer extends DefaultTableCellRenderer
{
    public LabelTextCellRenderer()
    {
        super();
    }

    /* (non-Javadoc)
     * @see javax.swing.table.DefaultTableCellRenderer#setValue(java.lang.Object)
     */
    @Override
    protected void setValue(Object value)
    {
        String text = "";
        if (value != null)
        {
            // Each non-null value must be a JLabel; a null value shows empty text.
            text = ((JLabel) value).getText();
        }
        setVerticalAlignment(SwingConstants.TOP);
        setText(text);
    }

}
