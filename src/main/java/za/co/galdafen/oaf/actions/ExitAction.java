package za.co.galdafen.oaf.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import za.co.galdafen.oaf.Application;

/**
 * An Action that closes the ApplicationFrame and shuts down the application
 */
public class ExitAction extends AbstractAction {

    public ExitAction() {
        super(Messages.getString("ExitAction.Name")); //$NON-NLS-1$
        putValue(Action.NAME, Messages.getString("ExitAction.Name")); //$NON-NLS-1$
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("ExitAction.Tooltip")); //$NON-NLS-1$
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_X);
    }

    /**
     * {@inheritDoc }
     */
    public void actionPerformed(final ActionEvent e) {
        // Shut down only if there is no frame or the frame agrees to close
        if ((Application.getInstance().getApplicationFrame() == null) || Application.getInstance().getApplicationFrame().close()) {
            Application.getInstance().shutdown();
        }
    }
}
