/*
 * Enables a paste action only while its optional target text component holds keyboard focus, by
 * registering the action itself as the target's focus listener; unlike cut and copy, the selection
 * plays no part. The inherited DefaultEditorKit paste runs only for the target, or for any
 * resolved text component when there is no target.
 */
package za.co.galdafen.oaf.actions;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

import za.co.galdafen.oaf.Application;

public class EditPasteAction extends DefaultEditorKit.PasteAction implements FocusListener {

    private JTextComponent target;

    public EditPasteAction() {
        this(null);
    }

    public EditPasteAction(JTextComponent target) {
        this.target = target;
        putValue(Action.NAME, Messages.getString("EditPasteAction.Name")); //$NON-NLS-1$
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
        putValue(Action.SMALL_ICON, Application.loadTinyIconResource("edit-paste.png")); //$NON-NLS-1$
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("EditPasteAction.Tooltip")); //$NON-NLS-1$
        configureTarget(target);
    }

    public JTextComponent getTarget() {
        return target;
    }

    public void setTarget(final JTextComponent target) {
        if (this.target != null) {
            // The action itself is the listener, so it is removed from the old target before it
            // moves to the new one.
            this.target.removeFocusListener(this);
        }
        this.target = target;
        configureTarget(target);
    }

    /**
     * {@inheritDoc }
     */
    public void actionPerformed(final ActionEvent e) {
        if (target == null || getTextComponent(e) == target) {
            super.actionPerformed(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void focusGained(final FocusEvent e) {
        this.setEnabled(true);
    }

    /**
     * {@inheritDoc}
     */
    public void focusLost(final FocusEvent e) {
        this.setEnabled(false);
    }

    private void configureTarget(final JTextComponent target) {
        if (target != null) {
            target.addFocusListener(this);
            // Starts enabled only if the target already owns focus, since no focusGained event
            // arrives for focus it already has.
            setEnabled(target.isFocusOwner());
        }
    }
}
