/*
 * An abstract dialog that keeps a subclass's model and its input fields in step and shows
 * validation feedback on the dialog. Field actions, the delayed update action and registered sub
 * panels all run the same cycle: updateModelFromFields, then validateModel, then
 * showValidationResult, which hands the result to the root-pane decorator's result model. refresh
 * pushes the model into the fields with updatingFields set, so the action events this causes do
 * not start that cycle again. acceptChanges runs the cycle once more and reports whether the
 * result is free of errors.
 */
package za.co.galdafen.oaf.components;

import za.co.galdafen.oaf.OafUtils;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.util.DefaultValidationResultModel;
import com.jgoodies.validation.view.ValidationComponentUtils;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.InputVerifier;
import javax.swing.JComponent;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.DelayedAction;

public abstract class ValidatingDialog extends MesDialog implements ValidationFeedbackProvider {	

	/**
	 * Set only during refresh, and read under the dialog's lock by FieldActionListener.
	 */
	private boolean updatingFields;	
	private RootPaneFeedbackDecorator feedbackDecorator;
	private ValidationFeedbackController feedbackController;
	protected InputVerifier     verifier;
	protected DelayedAction updateAction;
	private ActionListener actionListener;
	
	private final class FieldActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			synchronized(ValidatingDialog.this) {
				// Also ignores events once the dialog is no longer displayable, such as after
				// dispose.
				if(updatingFields || !ValidatingDialog.this.isDisplayable())
					return;
			}
			// The event source must be a JComponent, or the cast throws.
			JComponent component = (JComponent)e.getSource();
			updateModelFromFields();
		    ValidationResult result = validateModel();
			if(!result.isEmpty()) {
				// Only messages for the source field's message key pop up, and focus returns to
				// the field only when they include errors; the whole result still reaches the
				// decorator below.
				Object key = OafUtils.getMessageKey(component);
				if(key != null) {
					ValidationResult subResult = result.subResult(key);
					if(!subResult.isEmpty()) {
						Application.showValidationMessages(subResult);
						if(subResult.hasErrors() && component.isFocusable() && component.isRequestFocusEnabled())
							component.requestFocus();
					}
				}
			}
		    showValidationResult(result);
		}		
	}
	
	public ValidatingDialog() {		
		initialize();			
	}
	
	public ValidatingDialog(Frame owner) {
		super(owner);
		initialize();			
	}
	
	public ValidatingDialog(Frame owner, boolean modal) {
		super(owner, modal);
		initialize();			
	}

	public ValidatingDialog(Dialog owner) {
		super(owner);
		initialize();
	}

	public ValidatingDialog(Dialog owner, boolean modal) {
		super(owner, modal);
		initialize();
	}
	
	public ValidatingDialog(Window owner) {
		super(owner);
		initialize();
	}
	
	/**
	 * Every constructor calls this; the decorator starts with an empty result model that
	 * showValidationResult later fills.
	 */
	private void initialize() {
		feedbackDecorator = new RootPaneFeedbackDecorator(this);
		feedbackDecorator.setModel(new DefaultValidationResultModel());
		feedbackController = new ValidationFeedbackController(this);
	}
        
	public DelayedAction getDelayedUpdateAction() {
		// The action is created on the first call and reused afterwards, with 150 as its delay; it
		// skips the run once the dialog is not displayable.
		if(updateAction == null) {
			updateAction = new DelayedAction(150) {
				public void run() {
					if(!ValidatingDialog.this.isDisplayable())
						return;
					updateModelFromFields();
				    ValidationResult result = validateModel();
				    showValidationResult(result);
				}
			};
		}
		return updateAction;
	}
	
	public ActionListener getValidatingActionListener() {
		if(this.actionListener == null) {
			this.actionListener = new FieldActionListener();
		}
		return this.actionListener;
	}
	
	protected void initializeValidatingComponent(JComponent component, String messageKey, boolean putOnPanel) {
		feedbackController.initializeValidatingComponent(component, messageKey, putOnPanel);
	}
	
	/**
	 * Adds the specified validating sub panel to the receiver. 
	 * 
	 * @param subPanel
	 */
	protected void addSubPanel(ValidatingSubPanel subPanel) {
		addSubPanel(subPanel, null);
	}

	protected void addSubPanel(ValidatingSubPanel subPanel, Object constraints) {
		super.add(subPanel, constraints);
		registerSubPanel(subPanel);
	}
	
	/**
	 * Registers a validating sub panel with the receiver
	 * 
	 * @param subPanel
	 */
	protected void registerSubPanel(ValidatingSubPanel subPanel) {
		// Each call adds a new listener, so registering the same panel twice runs the cycle twice
		// per change. The sub panel's new result is merged into the dialog's own result before it
		// is shown.
		subPanel.addPropertyChangeListener("result", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
			    updateModelFromFields();
			    ValidationResult result = validateModel();
			    if(evt.getNewValue() != null)
			    	result.addAllFrom((ValidationResult)evt.getNewValue());
			    showValidationResult(result);
			}
		});
	}
		
    public void showValidationResult(ValidationResult result) {
    	feedbackDecorator.getModel().setResult(result);
    }
    
	/**
	 * Final and synchronized, so the flag set here and the check in FieldActionListener use the
	 * same lock.
	 */
	public final synchronized void refresh() {
		updatingFields = true;
		updateFieldsFromModel();
		updatingFields = false;
	}	
	
	protected abstract void updateFieldsFromModel();
	
	protected boolean acceptChanges() {
		updateModelFromFields();
	    ValidationResult result = validateModel();
		showResult(result);
		// A null result counts as acceptable, and warnings alone do not block acceptance.
		return result == null || !result.hasErrors();
	}
	
	private void showResult(ValidationResult result) {
        // Nothing is shown for a null or empty result.
        if(result == null || result.isEmpty())
        	return;
        Application.showValidationMessages(this, result);
	}
}
