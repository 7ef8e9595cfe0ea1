/*
 * Beans Binding converter between a Double property and its decimal text, formatted by Utils.
 */
package za.co.galdafen.oaf.components.binding;

import org.jdesktop.beansbinding.Converter;

import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.validation.ValidationUtils;

public class MonetaryConverter extends Converter<Double, String> {

	@Override
	public String convertForward(Double value) {
		return Utils.doubleToDecimalString(value);
	}

	@Override
	public Double convertReverse(String value) {
		// Text that is not numeric maps to null, not to an exception.
		return ValidationUtils.isNumeric(value) ? Double.valueOf(value) : null;
	}

}
