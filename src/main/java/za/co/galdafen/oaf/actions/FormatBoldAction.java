/*
 * Keeps a bold toggle action's selected state in step with the caret of an optional target editor.
 * After each caret move, a CaretHandler reads the editor kit's input attributes and sets
 * SELECTED_KEY to whether they are bold. Applying bold is left to the inherited StyledEditorKit
 * bold action.
 */
package za.co.galdafen.oaf.actions;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.KeyStroke;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

import za.co.galdafen.oaf.Application;

public class FormatBoldAction extends StyledEditorKit.BoldAction {
    
    private CaretListener handler = new CaretHandler(this) {

        protected JTextComponent getFocusedComponent() {
            // Delegates to the protected TextAction lookup of the last focused text component,
            // which CaretHandler uses when the event source is not a text component.
            return FormatBoldAction.this.getFocusedComponent();
        }

        protected boolean shouldSelect(final AttributeSet attr) {
            return StyleConstants.isBold(attr);
        }
        
    };
    private JTextComponent target = null;

    public FormatBoldAction() {
        this(null);
    }

    public FormatBoldAction(final JEditorPane target) {
        this.target = target;
        putValue(Action.NAME, Messages.getString("FormatBoldAction.Name")); //$NON-NLS-1$
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_B);
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_DOWN_MASK));
        putValue(Action.SMALL_ICON, Application.loadTinyIconResource("format-text-bold.png")); //$NON-NLS-1$
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("FormatBoldAction.Tooltip")); //$NON-NLS-1$
        configureTarget(target);
    }

    /**
     * Sets the Target property
     * @param target The Target property
     */
    public void setTarget(final JTextComponent target) {
        if (this.target != null) {
            // Unhook the old target so that its caret no longer updates the selected state.
            this.target.removeCaretListener(handler);
        }
        this.target = target;
        configureTarget(target);
    }


    private void configureTarget(final JTextComponent target) {
        // Only the listener is wired; the enabled state is left alone, and SELECTED_KEY is first
        // set on the next caret move.
        if (target != null) {
            target.addCaretListener(handler);
        }
    }
}
