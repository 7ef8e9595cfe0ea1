/*
 * Ties a copy action to an optional target text component: a caret listener enables the action
 * only while the target has selected text, and setTarget moves that listener from the old target
 * to the new one. The copying itself is done by the inherited DefaultEditorKit copy.
 */
package za.co.galdafen.oaf.actions;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

import za.co.galdafen.oaf.Application;

/**
 * An Action that copies the selected text of a {@link JTextComponent}
 */
public class EditCopyAction extends DefaultEditorKit.CopyAction {

    private JTextComponent target = null;
    /**
     * Runs on each caret move of the current target; having no target or no selection disables the
     * action.
     */
    private CaretListener handler = new CaretListener() {

        public void caretUpdate(CaretEvent e) {
            setEnabled(target != null && target.getSelectedText() != null);

        }
    };

    public EditCopyAction() {
        this(null);
    }

    public EditCopyAction(JTextComponent target) {
        this.target = target;
        putValue(Action.NAME, Messages.getString("EditCopyAction.Name")); //$NON-NLS-1$
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
        putValue(Action.SMALL_ICON, Application.loadTinyIconResource("edit-copy.png")); //$NON-NLS-1$
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("EditCopyAction.Tooltip")); //$NON-NLS-1$
        configureTarget(target);
    }

    public JTextComponent getTarget() {
        return target;
    }

    public void setTarget(final JTextComponent target) {
        if (this.target != null) {
            // Detach from the old target first, or its caret moves would keep toggling this action
            // after it is replaced.
            this.target.removeCaretListener(handler);
        }
        this.target = target;
        configureTarget(target);
    }

    private void configureTarget(final JTextComponent target) {
        if (target != null) {
            target.addCaretListener(handler);
            // Sets the state now rather than at the first caret move; a null target leaves the
            // state unchanged.
            setEnabled(target.getSelectedText() != null);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed(ActionEvent e) {
        // In this case, the source must either be null, or the current target
        if (target == null || getTextComponent(e) == target) {
            // With a target set, copying runs only when the event resolves to it, either as the
            // event's text-component source or as the last focused text component.
            super.actionPerformed(e);
        }
    }
}
