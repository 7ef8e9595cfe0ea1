/*
 * Text field for integer values: every formatter request gets the same IntegerMaskFormatter,
 * leaving the field commits valid text or reverts it, and text is right-aligned.
 */
package za.co.galdafen.oaf.components;

import javax.swing.JFormattedTextField;

import za.co.galdafen.oaf.components.text.IntegerMaskFormatter;
import za.co.galdafen.utils.Copyright;

@Copyright("2007 Sample Vendor Ltd. All rights reserved")
public class IntegerTextField extends JFormattedTextField {

	private static final class IntegerFormatterFactory extends
			AbstractFormatterFactory {
		/**
		 * One formatter instance per factory, so every state of the field shares it.
		 */
		private final IntegerMaskFormatter formatter = new IntegerMaskFormatter();

		@Override
		public AbstractFormatter getFormatter(JFormattedTextField field) {
			return formatter;
		}
	}

	private IntegerFormatterFactory formatterFactory;

	public IntegerTextField() {
		this(null);
	}

	public IntegerTextField(Integer value) {
		init();
		setValue(value);
	}

	private void init() {
		formatterFactory = new IntegerFormatterFactory();
		setFormatterFactory(formatterFactory);
		setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
		setHorizontalAlignment(RIGHT);
	}

}
