/*
 * Works like the copy action, but for cutting: a caret listener on an optional target enables the
 * action only while that target has selected text. When a target is set, the inherited
 * DefaultEditorKit cut runs only for that target.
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

public class EditCutAction extends DefaultEditorKit.CutAction {

    private JTextComponent target = null;
    /**
     * Created with the instance, before the constructor body runs, so configureTarget can attach
     * it when a target is passed in.
     */
    private CaretListener handler = new CaretListener() {

        public void caretUpdate(CaretEvent e) {
            setEnabled(target != null && target.getSelectedText() != null);

        }
    };

    public EditCutAction() {
        this(null);
    }

    public EditCutAction(final JTextComponent target) {
        this.target = target;
        putValue(Action.NAME, Messages.getString("EditCutAction.Name")); //$NON-NLS-1$
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_T);
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK));
        putValue(Action.SMALL_ICON, Application.loadTinyIconResource("edit-cut.png")); //$NON-NLS-1$
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("EditCutAction.Tooltip")); //$NON-NLS-1$
        configureTarget(target);
    }

    public JTextComponent getTarget() {
        return target;
    }

    public void setTarget(final JTextComponent target) {
        if (this.target != null) {
            // Removing the listener from the previous target leaves only one component driving the
            // enabled state.
            this.target.removeCaretListener(handler);
        }
        this.target = target;
        configureTarget(target);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        // A null target lets the cut act on whatever text component the event resolves to;
        // otherwise other components are ignored.
        if (target == null || getTextComponent(e) == target) {
            super.actionPerformed(e);
        }
    }
    
    private void configureTarget(final JTextComponent target) {
        if (target != null) {
            target.addCaretListener(handler);
            setEnabled(target.getSelectedText() != null);
        }
    }
}
