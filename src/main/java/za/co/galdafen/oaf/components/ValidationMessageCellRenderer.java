package za.co.galdafen.oaf.components;

import com.jgoodies.validation.ValidationMessage;
import com.jgoodies.validation.view.ValidationResultViewFactory;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicHTML;

/**
 * A simple list cell renderer that presents a {@code ValidationMessage}'s
 * formatted text using the severity related icon.
 */
public class ValidationMessageCellRenderer extends DefaultListCellRenderer {

    /** Configures and answers this label for the specified list message. */
    public Component getListCellRendererComponent(JList list, Object value,
        int index, boolean isSelected, boolean cellHasFocus) {
        // Selection and focus are always passed as false, so messages never render highlighted.
        super.getListCellRendererComponent(list, value, index, false, false);
        
        // The list must hold only ValidationMessage values; anything else fails this cast.
        ValidationMessage message = (ValidationMessage) value;
        setIcon(ValidationResultViewFactory.getIcon(message.severity()));

        String text = message.formattedText();
        
        // Plain text is wrapped in HTML so long messages can wrap; text already in HTML is used as
        // is.
        setText(BasicHTML.isHTMLString(text) ? text
            : ("<html><body style=\"font-size: 104%;\" >" + text +
                    "</body></html>"));
        return this;
    }
}
