package za.co.galdafen.oaf.components;

import com.jgoodies.validation.ValidationResult;

import java.awt.event.ActionListener;

import za.co.galdafen.oaf.DelayedAction;

/**
 * The methods that {@code ValidationFeedbackController} uses to control
 * validation feedback.
 */
public interface ValidationFeedbackProvider {
    
    /**
     * Validates the current model state and answers the result to show.
     */
    public ValidationResult validateModel();
    
    /**
     * Copies field values into the model before validation.
     */
    public void updateModelFromFields();
    
    /**
     * Answers the action run to validate after a short delay.
     */
    public DelayedAction getDelayedUpdateAction();
    
    public ActionListener getValidatingActionListener();

    /**
     * Shows a feedback to the user for the specified validation result.
     */
    public void showValidationResult(ValidationResult result);
}
