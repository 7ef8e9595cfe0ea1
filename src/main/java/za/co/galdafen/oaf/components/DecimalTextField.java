package za.co.galdafen.oaf.components;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JFormattedTextField;

import za.co.galdafen.oaf.components.text.DecimalMaskFormatter;
import za.co.galdafen.utils.Copyright;

/**
 * A text field to handle input of decimal values.
 */
@Copyright("2008 Acme Widgets. All rights reserved")
public class DecimalTextField extends JFormattedTextField {
	/**
	 * Formatter factory that always supplies the same decimal mask formatter.
	 */
	private static final class DecimalFormatterFactory extends JFormattedTextField.AbstractFormatterFactory {
		/**
		 * A single formatter is shared for every request from this field's factory.
		 */
		private final DecimalMaskFormatter formatter;

		private DecimalFormatterFactory() {
			formatter = new DecimalMaskFormatter();
		}

		/**
		 * @see javax.swing.JFormattedTextField.AbstractFormatterFactory#getFormatter(javax.swing.JFormattedTextField)
		 */
		public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
			return formatter;
		}
	}

	private DecimalFormatterFactory formatterFactory;

	/**
	 * Constructs DecimalTextField using default settings
	 */
	public DecimalTextField() {
		this(null);
	}

	/**
	 * Constructs DecimalTextField, initially displaying the value of value passed in.
	 *
	 * @param value The value to set
	 */
	public DecimalTextField(Double value) {
		// The factory must be installed before setValue so the value is formatted by the decimal
		// formatter.
		init();
		setValue(value);
	}

	/**
	 * Initializes field configuration
	 */
	private void init() {
		formatterFactory = new DecimalFormatterFactory();
		setFormatterFactory(formatterFactory);
		// PERSIST keeps invalid text on focus loss instead of reverting or committing it.
		setFocusLostBehavior(PERSIST);
		setHorizontalAlignment(RIGHT);
		addKeyListener(new KeyAdapter() {
			/**
			 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
			 */
			@Override
			public void keyPressed(KeyEvent e) {
				// Only an unmodified Enter fires the action; Enter with Shift, Ctrl or another
				// modifier is ignored.
				if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getModifiers() == 0) {
					fireActionPerformed();
				}
			}
		});
	}
}
