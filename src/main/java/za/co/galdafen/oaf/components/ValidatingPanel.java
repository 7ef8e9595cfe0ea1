/*
 * An abstract panel version of the validating dialog. Field action events and sub panel result
 * changes run updateModelFromFields, validateModel and showValidationResult, and the result lands
 * in the panel decorator's result model. Listeners added to this panel for "result", or with no
 * property name, are also attached to that model, so code watching the panel, such as an enclosing
 * panel's registerSubPanel, hears each new result. Sub panels appended as children are registered
 * automatically through addImpl, and refresh fills the fields from the model while updatingFields
 * makes FieldActionListener ignore the events this causes.
 */
package za.co.galdafen.oaf.components;

import za.co.galdafen.oaf.OafUtils;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.util.DefaultValidationResultModel;
import com.jgoodies.validation.view.ValidationComponentUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.InputVerifier;
import javax.swing.JComponent;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.DelayedAction;
import za.co.galdafen.utils.Copyright;

@Copyright(value="2007 Example Corp")
public abstract class ValidatingPanel extends LayeredPanel implements ValidationFeedbackProvider {	
	/**
	 * Its result model is where every result is shown and the source of this panel's "result"
	 * events.
	 */
	protected ValidatingPanelFeedbackDecorator feedbackDecorator;
	private ValidationFeedbackController feedbackController;
	protected InputVerifier verifier;
	protected DelayedAction updateAction;
	private ActionListener actionListener;
	private boolean updatingFields;

	private final class FieldActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			synchronized(ValidatingPanel.this) {
				if(updatingFields || !ValidatingPanel.this.isDisplayable())
					return;
			}
			JComponent component = (JComponent)e.getSource();
			updateModelFromFields();
		    ValidationResult result = validateModel();
		    if(!result.isEmpty()) {
				Object key = OafUtils.getMessageKey(component);
				// When the source has no message key, the parent's key is tried, for example for a
				// field inside a container that carries the key.
				if(key == null && component.getParent() instanceof JComponent)
					key = OafUtils.getMessageKey((JComponent)component.getParent());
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
	
	public ValidatingPanel() {
		feedbackDecorator = new ValidatingPanelFeedbackDecorator(this);
		feedbackDecorator.setModel(new DefaultValidationResultModel());
		feedbackController = new ValidationFeedbackController(this);
	}
        
	public DelayedAction getDelayedUpdateAction() {
		if(updateAction == null) {
			// This run validates the model as it stands without reading the fields first; 100 is
			// the delay given to DelayedAction.
			updateAction = new DelayedAction(100) {
				public void run() {
					if(!ValidatingPanel.this.isDisplayable())
						return;
				    ValidationResult result = ValidatingPanel.this.validateModel();
				    ValidatingPanel.this.showValidationResult(result);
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
	
	protected void initializeValidatingComponent(JComponent component, Object messageKey, boolean putOnPanel) {
		feedbackController.initializeValidatingComponent(component, messageKey, putOnPanel);
	}
	
	/**
	 * Registers a validating sub panel with the receiver
	 * 
	 * This implementation registers itself as a listener to
	 * the specified validating sub panel.
	 * 
	 * @param subPanel
	 */
	protected void registerSubPanel(ValidatingSubPanel subPanel) {
		// The one handler instance is shared by every sub panel, detached and then added again for
		// "result".
		subPanel.removePropertyChangeListener(handler);
		subPanel.addPropertyChangeListener("result", handler);
	}
	
	   public void showValidationResult(ValidationResult result) {
	    	feedbackDecorator.getModel().setResult(result);
	    }
	    
		/**
		 * Synchronized on the panel, the same lock FieldActionListener uses to check the flag.
		 */
		public synchronized void refresh() {
			updatingFields = true;
			updateFieldsFromModel();
			updatingFields = false;
		}	
		
		protected abstract void updateFieldsFromModel();
	
	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		super.addPropertyChangeListener(listener);
		// An unnamed listener is attached to the model only for "result", while the panel's own
		// support hears all properties.
		feedbackDecorator.getModel().addPropertyChangeListener("result", listener);
	}
	
	@Override
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		super.addPropertyChangeListener(propertyName, listener);
		if("result".equals(propertyName))
			feedbackDecorator.getModel().addPropertyChangeListener(propertyName, listener);
	}
	
	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		super.removePropertyChangeListener(listener);
		feedbackDecorator.getModel().removePropertyChangeListener(listener);
	}
	
	@Override
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		super.removePropertyChangeListener(propertyName, listener);
		// Forwarded to the model whatever the name, although adding forwards only "result"
		// listeners.
		feedbackDecorator.getModel().removePropertyChangeListener(propertyName, listener);
	}
	
	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		super.addImpl(comp, constraints, index);
		// Only appends (index -1) trigger registration; a sub panel inserted at an explicit index
		// is not registered here.
		if(index == -1 && comp instanceof ValidatingSubPanel)
			registerSubPanel((ValidatingSubPanel)comp);
	}
	
	/**
	 * Ignores the event's new value, so the sub panel's result is not merged; only this panel's
	 * own validation is shown.
	 */
	private PropertyChangeListener handler = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
		    updateModelFromFields();
		    showValidationResult(validateModel());
		}
	};	
}
