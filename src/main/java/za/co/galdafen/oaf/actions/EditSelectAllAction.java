/*
 * Selects all text in the text component that an event resolves to: the event's source when that
 * is a text component, otherwise the most recently focused one. It keeps no target and no
 * listeners, and nothing here enables or disables it.
 */
package za.co.galdafen.oaf.actions;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

import za.co.galdafen.oaf.Application;

public class EditSelectAllAction extends TextAction {

    public EditSelectAllAction() {
        // The "select-all" command name is passed up, and NAME is then replaced by the localised
        // display name.
        super("select-all"); //$NON-NLS-1$
        putValue(Action.NAME, Messages.getString("EditSelectAllAction.Name")); //$NON-NLS-1$
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK));
        putValue(Action.SMALL_ICON, Application.loadTinyIconResource("edit-select-all.png")); //$NON-NLS-1$
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("EditSelectAllAction.Tooltip")); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        JTextComponent component = getTextComponent(e);
        if (component != null) {
            component.selectAll();
        }
    }
    
}
