/*
 * Supplies one DateMaskFormatter, built once from the mask, to every field that asks.
 */
package za.co.galdafen.oaf.components.text;

import javax.swing.JFormattedTextField;

public class DateMaskFormatterFactory extends JFormattedTextField.AbstractFormatterFactory {
	private JFormattedTextField.AbstractFormatter dateFormatter;

	public DateMaskFormatterFactory(String mask) {
		dateFormatter = new DateMaskFormatter(mask);
	}

	@Override
	public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
		// The same instance is returned for every field and every state.
		return dateFormatter;
	}
}
