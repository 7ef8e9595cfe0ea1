package za.co.galdafen.oaf.components.text;

import javax.swing.JFormattedTextField;

/**
 * Formats telephone numbers through {@link TelMaskDocumentFilter}: a local number
 * "(###) #######" or an international one starting with "+", each with an optional "x" extension.
 * Every field asking this factory gets the same formatter instance.
 */
public class TelMaskFormatterFactory extends JFormattedTextField.AbstractFormatterFactory {
	/**
	 * One formatter, and so one filter, serves every field; the value it commits is the formatted
	 * text itself.
	 */
	private final JFormattedTextField.AbstractFormatter formatter = new MaskFormatter(new TelMaskDocumentFilter());

	@Override
	public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
		return formatter;
	}
}
