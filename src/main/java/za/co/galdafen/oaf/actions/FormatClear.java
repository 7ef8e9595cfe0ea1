package za.co.galdafen.oaf.actions;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.KeyStroke;
import javax.swing.text.StyledEditorKit;

import za.co.galdafen.oaf.Application;

/**
 * An Action that replaces the document of a {@link JEditorPane} with a new, empty one
 */
public class FormatClear extends StyledEditorKit.StyledTextAction {

    /**
     * Constructor
     * @param name The name of the {@link Action}
     */
    public FormatClear(final String name) {
        super(name);

        // The display values use the new-document message keys, overriding the name passed to the
        // constructor.
        putValue(Action.NAME, Messages.getString("NewDocumentAction.Name")); //$NON-NLS-1$
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_N);
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK));
        putValue(Action.SMALL_ICON, Application.loadTinyIconResource("document-new.png")); //$NON-NLS-1$
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("NewDocumentAction.Tooltip")); //$NON-NLS-1$

    }

    /**
     * {@inheritDoc }
     */
    public void actionPerformed(final ActionEvent e) {
        JEditorPane editor = getEditor(e);
        if (editor != null) {
            // Now let's set a new document
            editor.setDocument(editor.getEditorKit().createDefaultDocument());
        }
    }
}
