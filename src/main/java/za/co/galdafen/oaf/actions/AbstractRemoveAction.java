package za.co.galdafen.oaf.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.Beans;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import za.co.galdafen.oaf.Application;

/**
 * An Action that reflects the ability to remove an item, after the user has confirmed the removal.
 */
public abstract class AbstractRemoveAction extends AbstractAction {

    /**
     * The type of entity that this {@link Action} affects
     */
    private String entityType;

    /**
     * Constructor that provides a templated Name, Short Description, Accelerator and Icon for the Action
     * @param entityType The type of entity that the Action affects
     */
    public AbstractRemoveAction(final String entityType) {
        // The type is kept so the confirmation title and message in actionPerformed can name it.
        this.entityType = entityType;
        putValue(Action.NAME, String.format(Messages.getString("AbstractRemoveAction.Name"), entityType)); //$NON-NLS-1$
        putValue(Action.SHORT_DESCRIPTION, String.format(Messages.getString("AbstractRemoveAction.Tooltip"), entityType)); //$NON-NLS-1$

        // No icon is loaded at design time
        if (!Beans.isDesignTime()) {
            putValue(Action.SMALL_ICON, Application.getInstance().getTinyIcon("list-remove.png")); //$NON-NLS-1$
        }
        // Delete triggers the removal.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        // The action starts disabled until an item is available to remove.
        this.setEnabled(false);

    }

    /**
     * {@inheritDoc }
     */
    public void actionPerformed(ActionEvent e) {
        String title = String.format(Messages.getString("AbstractRemoveAction.MessageTitle"), entityType); //$NON-NLS-1$
        String message = String.format(Messages.getString("AbstractRemoveAction.Message"), entityType); //$NON-NLS-1$
        // Only an explicit Yes removes the item; No, closing the dialog or any other answer does
        // nothing.
        if (Application.showConfirmation(message, title) == JOptionPane.YES_OPTION) {
            doRemove();
        }
    }

    /**
     * Subclasses should implement this method to do remove the item
     */
    protected abstract void doRemove();
}
