package za.co.galdafen.oaf.actions;

import com.jgoodies.validation.ValidationResult;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.CommittingUIStep;
import za.co.galdafen.oaf.components.ValidationFeedbackProvider;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * An Action that is fired to accept changes in the current step/scene
 */
public class AcceptStepAction extends AbstractAction {

    /**
     * The step to which this action is attached
     */
    private transient CommittingUIStep uiStep;
    
    /**
     * Constructor
     * @param uiStep The step that this action is attached to
     */
    public AcceptStepAction(final CommittingUIStep uiStep) {
        super(Messages.getString("AcceptStepAction.Name")); //$NON-NLS-1$
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);
        putValue(Action.SMALL_ICON, Application.getInstance().getTinyIcon("ok.png")); //$NON-NLS-1$
        // The "verifyInput" flag is true here and false on the discard action, so its reader can
        // treat accept and discard differently.
        putValue("verifyInput", Boolean.TRUE); //$NON-NLS-1$
        this.uiStep = uiStep;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        // A null result counts as valid, as the check below shows; results with only warnings
        // still proceed to acceptStep.
        ValidationResult result = uiStep.validate();
        // The result is shown before the error check so warnings are displayed even when
        // acceptance goes ahead.
        showResult(result);
        if (result == null || !result.hasErrors()) {
            try {
                // Block input while the step is being accepted
                Application.getInstance().getApplicationFrame().blockInput();
                acceptStep();
            } catch (ValidationException ve) {
                // Errors found while committing are shown through the same path as up-front
                // validation errors.
                showResult(ve.getResult());
            } catch (Exception ce) {
                Application.showException(ce);
            } finally {
                // Input is re-enabled in finally so the frame is never left blocked when
                // acceptStep throws.
                Application.getInstance().getApplicationFrame().allowInput();
            }
        }
    }

    /**
     * Subclasses should override this method to provide the necessary calls to accept the step/scene
     * @throws ValidationException Thrown if there is a problem with the edited/created entity(ies) validating
     * @throws IOException Thrown when an error occurs while trying to accept the changes
     */
    protected void acceptStep() throws ValidationException, IOException {
        uiStep.accept();
    }
    
    /**
     * A method to show the result of a validation.
     * @param result Validation result to display
     */
    protected final void showResult(final ValidationResult result) {
        // Nothing is shown for a null or empty result, so a clean validation opens no dialog.
        if (result != null && !result.isEmpty()) {
            // The first is to show a dialog with all the items
            Application.showValidationMessages(result);
            // Now, the second stage is to get the form and request validation via the feedbackProvider 
            ValidationFeedbackProvider feedbackProvider = (ValidationFeedbackProvider)Application.getInstance().getCurrentNode().getAttribute("feedbackProvider"); //$NON-NLS-1$
            
            if (feedbackProvider != null) {
                feedbackProvider.showValidationResult(result);
            }
        }
    }
}
