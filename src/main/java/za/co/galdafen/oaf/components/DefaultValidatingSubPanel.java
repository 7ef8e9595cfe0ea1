package za.co.galdafen.oaf.components;

import com.jgoodies.validation.ValidationResult;

/**
 * A simple subclass of the {@link ValidatingSubPanel} where the updateModelFromFields and validateModel methods are not implemented This is useful for panels which are purely data input panels.
 *
 * @see za.co.galdafen.oaf.components.ValidatingSubPanel
 */
public class DefaultValidatingSubPanel extends ValidatingSubPanel {
	/**
	 * @see za.co.galdafen.oaf.components.ValidatingSubPanel#updateFieldsFromModel()
	 */
	@Override
	protected void updateFieldsFromModel() {
		// empty, subclasses should override to update from their model
	}

	/**
	 * @see za.co.galdafen.oaf.components.ValidatingSubPanel#updateModelFromFields()
	 */
	@Override
	public void updateModelFromFields() {
		// empty, subclasses should override to update the model from their input fields
	}

	/**
	 * @see za.co.galdafen.oaf.components.ValidatingSubPanel#validateModel()
	 */
	@Override
	public ValidationResult validateModel() {
		// The empty result always passes validation, so data is never rejected here.
		return ValidationResult.EMPTY;
	}
}
