package za.co.galdafen.oaf.actions;

import java.awt.event.KeyEvent;
import java.beans.Beans;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.utils.Copyright;

/**
 * An Action that reflects the ability to add an item.
 */
@Copyright("2006 Sample Health Systems. All rights reserved")
public abstract class AbstractAddAction extends AbstractAction {

    /**
     * Constructor that provides a templated Name, Short Description, Accelerator and Icon for the Action
     * @param entityType The type of entity that the Action affects
     */
    public AbstractAddAction(final String entityType) {
        // The message is a format pattern and entityType fills its placeholder; a null entityType
        // is printed as "null".
        putValue(Action.NAME, String.format(Messages.getString("AbstractAddAction.Name"), entityType)); //$NON-NLS-1$
        putValue(Action.SHORT_DESCRIPTION, String.format(Messages.getString("AbstractAddAction.Tooltip"), entityType)); //$NON-NLS-1$

        // No icon is loaded at design time
        if (!Beans.isDesignTime()) {
            putValue(Action.SMALL_ICON, Application.getInstance().getTinyIcon("list-add.png")); //$NON-NLS-1$
        }
        // Insert is the accelerator; it takes no modifiers.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
        // The action starts disabled and stays so until a subclass or its owner enables it, so it
        // cannot fire before there is anything to add to.
        this.setEnabled(false);
    }
}
