/*
 * A panel that is itself a ValidationResultModel, delegating every result query and change to an
 * internal default model. Subclasses provide validateModel and updateModelFromFields, and
 * updateFieldsFromModel. Fields registered through initializeValidatingComponent are wired by a
 * ValidationFeedbackController to this panel's shared action listener and delayed update action.
 * refresh copies model values into the fields under a flag that makes the action listener ignore
 * events fired meanwhile.
 */
package za.co.galdafen.oaf.components;

import za.co.galdafen.oaf.OafUtils;
import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.util.DefaultValidationResultModel;
import com.jgoodies.validation.view.ValidationComponentUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.DelayedAction;

public abstract class ValidatingSubPanel extends JPanel implements
    ValidationResultModel, ValidationFeedbackProvider {

    /**
     * Holds the current result and fires its change events; the panel's model methods forward to
     * it.
     */
    private DefaultValidationResultModel validationResultModel;
    private ValidationFeedbackController feedbackController;
    /**
     * True only while refresh runs; it is read and written while holding the panel's monitor.
     */
    private boolean updatingFields;
    /**
     * Created on first request and then reused, so all fields share one delayed validation.
     */
    private DelayedAction updateAction;
    private FieldActionListener actionListener;

    public ValidatingSubPanel() {
        validationResultModel = new DefaultValidationResultModel();
        feedbackController = new ValidationFeedbackController(this);
    }

    @Override
    public DelayedAction getDelayedUpdateAction() {
        if (updateAction == null) {
            // Validation runs only while the panel is displayable, so a removed panel does not
            // publish results.
            updateAction = new DelayedAction(100) {

                @Override
                public void run() {
                    if (isDisplayable()) {
                        validationResultModel.setResult(validateModel());
                    }
                }
            };
        }
        return updateAction;
    }

    public ValidationResult getResult() {
        return validationResultModel.getResult();
    }

    public Severity getSeverity() {
        return validationResultModel.getSeverity();
    }

    public boolean hasErrors() {
        return validationResultModel.hasErrors();
    }

    public boolean hasMessages() {
        return validationResultModel.hasMessages();
    }

    public void setResult(ValidationResult newResult) {
        validationResultModel.setResult(newResult);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Listeners go on both the panel and the delegate, so they receive panel property events
        // as well as result changes fired by the delegate.
        super.addPropertyChangeListener(listener);
        validationResultModel.addPropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(String propertyName,
        PropertyChangeListener listener) {
        super.addPropertyChangeListener(propertyName, listener);
        validationResultModel.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        // Removal mirrors registration on both sources.
        super.removePropertyChangeListener(listener);
        validationResultModel.removePropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(String propertyName,
        PropertyChangeListener listener) {
        super.removePropertyChangeListener(propertyName, listener);
        validationResultModel.removePropertyChangeListener(propertyName,
            listener);
    }

    /**
     * Get the
     * <code>ActionListener</code> that is used by this panel to validate any
     * field.
     * <p>
     * Add the returned
     * <code>ActionListener</code> to any validating field that causes an ActionEvent.
     *
     * @return fieldActionListener the ActionListener to validate the
     *         components
     */
    public final ActionListener getValidatingActionListener() {
        // One instance serves every field, created lazily.
        if (actionListener == null) {
            actionListener = new FieldActionListener();
        }

        return actionListener;
    }

    /**
     * Updates and validates the model when a field fires an action. The
     * messages for the source field are shown, and on errors the field
     * requests the focus again. Ignored while the fields are being refreshed.
     */
    private final class FieldActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // The lock covers only the flag check; the update and validation run outside it.
            synchronized (ValidatingSubPanel.this) {
                if (updatingFields || !isDisplayable()) {
                    return;
                }
            }

            // The event source is cast to JComponent, so only Swing components may carry this
            // listener.
            JComponent comp = (JComponent) e.getSource();
            updateModelFromFields();

            // The full model is validated and published first, so feedback decorators see every
            // message, not only those of this field.
            ValidationResult result = validateModel();
            validationResultModel.setResult(result);

            if (!result.isEmpty()) {
                Object messageKey = OafUtils.getMessageKey(comp);

                if (messageKey != null) {
                    // Only the messages keyed to the source field are shown in the message dialog.
                    result = result.subResult(messageKey);

                    if (!result.isEmpty()) {
                        Application.showValidationMessages(result);

                        // The focus goes back to the field only for errors, and only if it can
                        // take focus.
                        if (result.hasErrors()) {
                            if (comp.isFocusable() &&
                                    comp.isRequestFocusEnabled()) {
                                comp.requestFocus();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers the component for validation with the given message key and
     * mandatory flag.
     */
    protected void initializeValidatingComponent(JComponent c, String key,
        boolean mandatory) {
        // Delegates to the feedback controller, which sets the key and mandatory flag and attaches
        // the listeners that suit the component type.
        feedbackController.initializeValidatingComponent(c, key, mandatory);
    }

    /**
     * Calls
     * <code>#updateFieldsFromModel()</code> with the updatingFields state set, so
     * that field actions fired meanwhile are not validated.
     */
    public final synchronized void refresh() {
        // Action events fired by fields during the update see the flag and are ignored.
        updatingFields = true;
        updateFieldsFromModel();
        updatingFields = false;
    }

    /**
     * Copies model values into the fields; called only through refresh.
     */
    protected abstract void updateFieldsFromModel();

    /**
     * Left empty here, so results appear only through the model's listeners.
     */
    public void showValidationResult(ValidationResult result) {
    }
}
