package za.co.galdafen.oaf.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.CommittingUIStep;

/**
 * An Action that is fired to discard changes in the current step/scene
 */
public class DiscardStepAction extends AbstractAction {

    /**
     * The step to which this action is attached
     */
    private CommittingUIStep uiStep;
    
    /**
     * Constructor
     * @param uiStep The step that this action is attached to
     */
    public DiscardStepAction(final CommittingUIStep uiStep) {
        super(Messages.getString("DiscardStepAction.Name")); //$NON-NLS-1$
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
        putValue(Action.SMALL_ICON, Application.getInstance().getTinyIcon("cancel.png")); //$NON-NLS-1$
        putValue("verifyInput", Boolean.FALSE); //$NON-NLS-1$
        this.uiStep = uiStep;
    }

    /**
     * {@inheritDoc}
     * @see AbstractAction#actionPerformed(ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Only a Yes answer discards the changes; any other answer leaves the step untouched.
        if (Application.showConfirmation(Messages.getString("DiscardStepAction.0"), Messages.getString("DiscardStepAction.1")) == JOptionPane.YES_OPTION) { //$NON-NLS-1$ //$NON-NLS-2$
            // Changes are discarded before navigating, so the parent step is shown only after the
            // edits are dropped.
            uiStep.discardChanges();
            // Return to the parent step
            Application.getInstance().setUiStep(uiStep.getParentStep());
        }
    }

}
