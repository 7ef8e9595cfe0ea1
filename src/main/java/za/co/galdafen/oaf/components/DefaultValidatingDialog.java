package za.co.galdafen.oaf.components;

import com.jgoodies.validation.ValidationResult;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

/**
 * A simple subclass of the {@link ValidatingDialog} where the updateModelFromFields and validateModel methods are not implemented This is useful for dialogs which are purely data input dialogs.
 *
 * @see za.co.galdafen.oaf.components.ValidatingDialog
 */
public class DefaultValidatingDialog extends ValidatingDialog {
	public DefaultValidatingDialog() {
	}

	public DefaultValidatingDialog(Frame owner) {
		super(owner);
	}

	public DefaultValidatingDialog(Frame owner, boolean modal) {
		super(owner, modal);
	}

	public DefaultValidatingDialog(Dialog owner) {
		super(owner);
	}

	public DefaultValidatingDialog(Dialog owner, boolean modal) {
		super(owner, modal);
	}

	public DefaultValidatingDialog(Window owner) {
		super(owner);
	}

	/**
	 * @see za.co.galdafen.oaf.components.ValidatingDialog#validateModel()
	 */
	@Override
	public ValidationResult validateModel() {
		// The empty result always passes validation, so data is never rejected here.
		return ValidationResult.EMPTY;
	}

	/**
	 * @see za.co.galdafen.oaf.components.ValidatingDialog#updateModelFromFields()
	 */
	@Override
	public void updateModelFromFields() {
		// empty, subclasses should override to update the model from their input fields
	}

	/**
	 * @see za.co.galdafen.oaf.components.ValidatingDialog#updateFieldsFromModel()
	 */
	@Override
	protected void updateFieldsFromModel() {
		// empty, subclasses should override to update from their model
	}
}
