package za.co.galdafen.oaf.actions;

import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import za.co.galdafen.oaf.Application;

/**
 * A generic action that modifies an item (or more).
 */
public abstract class AbstractChangeAction extends AbstractAction {

    /**
     * Action to be performed to change (modify, alter) something.
     * @param entityType {@link String} The name of the entity type shown in the action's name and tooltip
     */
    public AbstractChangeAction(String entityType) {
        putValue(Action.NAME, String.format(Messages.getString("AbstractChangeAction.Name"), entityType)); //$NON-NLS-1$
        putValue(Action.SHORT_DESCRIPTION, String.format(Messages.getString("AbstractChangeAction.Tooltip"), entityType)); //$NON-NLS-1$
        putValue(Action.SMALL_ICON, Application.getInstance().getTinyIcon("blank.png")); //$NON-NLS-1$
        // Enter with no modifiers triggers the change.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        // The action starts disabled until its owner enables it, typically once an item is
        // selected.
        this.setEnabled(false);
    }

}
