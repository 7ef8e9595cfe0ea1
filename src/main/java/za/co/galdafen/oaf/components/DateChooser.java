package za.co.galdafen.oaf.components;

import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.jdesktop.swingx.JXDatePicker;

import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Utils;

/**
 * A data input field that presents a month grid like a date picker in a pop-up window.
 *
 * @see javax.swing.JFormattedTextField
 */
@Copyright("2007 - 2011 Acme Widgets. All rights reserved")
public class DateChooser extends JXDatePicker {
	private String pattern;

	/**
	 * Constructs an <code>DateChooser</code> using the default date format pattern
	 */
	public DateChooser() {
		this(Utils.getDefaultDateFormatPattern());
	}

	/**
	 * Constructs an <code>DateChooser</code> using the specified date format pattern.
	 *
	 * @param pattern The date format pattern
	 */
	public DateChooser(String pattern) {
		this.pattern = pattern;
		init();
	}

	/**
	 * Initializies the field configuration.
	 */
	private void init() {
		// A second format has the separators stripped, so that "dd/MM/yyyy" also accepts
		// "ddMMyyyy" input. Whitespace, slash, hyphen, dot and colon are removed.
		setFormats(new String[] { pattern, pattern.replaceAll("[\\s/\\-\\.:]", "") }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// The down arrow opens the popup whenever focus is within this component.
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "TOGGLE_POPUP");
	}

	/**
	 * Sets the date range from which the user may select.
	 *
	 * @param min The minimum date
	 * @param max The maximum date
	 */
	public void setSelectableDateRange(Date min, Date max) {
		getMonthView().setLowerBound(min);
		getMonthView().setUpperBound(max);
	}

	/**
	 * @see org.jdesktop.swingx.JXDatePicker#isEditValid()
	 */
	@Override
	public boolean isEditValid() {
		// The superclass check must pass first; the text must then parse with at least one of the
		// configured formats.
		if (!super.isEditValid()) {
			return false;
		}
		DateFormat[] formats = getFormats();
		String value = getEditor().getText();
		// Parsing is lenient about trailing text, because DateFormat.parse accepts a valid prefix.
		for (DateFormat format : formats) {
			try {
				if (format.parse(value) != null) {
					return true;
				}
			} catch (Exception e) {
				// continue
			}
		}
		return false;
	}

	/**
	 * @see org.jdesktop.swingx.JXDatePicker#fireActionPerformed(java.lang.String)
	 */
	@Override
	public void fireActionPerformed(String command) {
		super.fireActionPerformed(command);
	}
}
