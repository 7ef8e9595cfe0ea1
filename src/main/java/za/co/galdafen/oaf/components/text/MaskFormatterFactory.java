/*
 * Supplies one MaskFormatter, created once from the given mask, to every formatted field that
 * asks.
 */
package za.co.galdafen.oaf.components.text;

import javax.swing.JFormattedTextField;

public class MaskFormatterFactory extends JFormattedTextField.AbstractFormatterFactory {
	private JFormattedTextField.AbstractFormatter formatter;

	public MaskFormatterFactory(String mask) {
		formatter = new MaskFormatter(mask);
	}

	@Override
	public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
		return formatter;
	}
}
