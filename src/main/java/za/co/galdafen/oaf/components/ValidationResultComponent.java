/*
 * Shows a validation result as a top-aligned icon beside a list of its messages.
 * setValidationResult stores a copy holding only the errors and warnings of a new result in the
 * public field, then fires a property change. A listener registered in initialize reacts to that
 * change by updating the icon and the list model.
 */
package za.co.galdafen.oaf.components;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.util.DefaultValidationResultModel;
import com.jgoodies.validation.view.ValidationResultListAdapter;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import za.co.galdafen.oaf.OafUtils;
import za.co.galdafen.utils.Utils;

/**
 * Show a ValidationResult in a little view with an icon and a JList of messages.
 * 
 */
@SuppressWarnings( { "serial", "unchecked" })
public class ValidationResultComponent extends JPanel {

  /**
   * Bound property for {@link #validationResult}.
   */
  public ValidationResult       validationResult;
  // Property name fired by setValidationResult and watched by the listener in initialize.
  private static final String   PROPERTYNAME_VALIDATION_RESULT = "validationResult";

  private JList                 messageList;
  private DefaultValidationResultModel resultModel;
  private JLabel                iconLabel;

  public ValidationResultComponent() {
    super();
    initialize();
  }

  private void initialize() {
    // Listen for changes to provided validation result.
    addPropertyChangeListener(PROPERTYNAME_VALIDATION_RESULT, new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        final ValidationResult newValue = (ValidationResult) evt.getNewValue();
        // A null result clears the icon and shows ValidationResult.EMPTY, so the list empties
        // instead of the model receiving null.
        iconLabel.setIcon(newValue == null ? null : OafUtils.getIconForType(newValue));
        resultModel.setResult(newValue == null ? ValidationResult.EMPTY  : newValue);
      }
    });
    setLayout(new BorderLayout());
    add(getMessageList(), BorderLayout.CENTER);
    iconLabel = new JLabel();
    iconLabel.setVerticalAlignment(JLabel.TOP);
    add(iconLabel, BorderLayout.WEST);
  }

  private JList getMessageList() {
    if (messageList == null) {
      messageList = new JList<Object>();
      messageList.setModel(getModel());
      ValidationMessageCellRenderer renderer = new ValidationMessageCellRenderer();
      renderer.setHorizontalTextPosition(SwingConstants.LEFT);
      messageList.setCellRenderer(renderer);
    }
    return messageList;
  }

  private ValidationResultListAdapter getModel() {
    // A new model is made on each call, but getMessageList calls this only once, so the listener
    // and the list share one model.
    resultModel = new DefaultValidationResultModel();
    return new ValidationResultListAdapter(resultModel);
  }

  /**
   * Sets the validation result to show in this view.
   * 
   * @param result - result
   */
  public void setValidationResult(ValidationResult result) {
    // The comparison is against the stored filtered copy, not against the last result passed in.
    if (!Utils.equals(validationResult, result)) {
      // Only errors come first, then warnings; a non-null result with neither still gives an
      // empty, non-null copy.
      ValidationResult validation = result == null ? null : new ValidationResult();
      if (result != null && result.hasErrors()) validation.addAll(result.getErrors());
      if (result != null && result.hasWarnings()) validation.addAll(result.getWarnings());
      ValidationResult previousResult = validationResult;
      this.validationResult = validation;
      firePropertyChange(PROPERTYNAME_VALIDATION_RESULT, previousResult, validation);
    }
  }
}
