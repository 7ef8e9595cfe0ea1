package za.co.galdafen.oaf.components;

import com.toedter.calendar.JTextFieldDateEditor;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Date;

import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Utils;

/**
 * An error free implementation of a date text field
 */
@Copyright("2007 Acme Widgets")
public class DateTextField extends JTextFieldDateEditor {
	/**
	 * Constructs an <code>DateField</code> using the default date format pattern
	 */
	public DateTextField() {
		this(Utils.getDefaultDateFormatPattern());
	}

	/**
	 * Constructs an <code>DateField</code> using the specified date format pattern.
	 *
	 * @param pattern The date format pattern
	 */
	public DateTextField(String pattern) {
		// Each date or time letter becomes a mask digit #, so "dd/MM/yyyy" gives "##/##/####" with
		// '_' as the placeholder.
		super(pattern, pattern == null ? null : pattern.replaceAll("[dDMyYhHmsS]", "#"), '_'); //$NON-NLS-1$ //$NON-NLS-2$
		init();
	}

	/**
	 * Initializes some properties of the date field
	 */
	private void init() {
		setMaskVisible(false);
		// The column count equals the pattern length, so "dd/MM/yyyy" gives 10 columns.
		setColumns(getDateFormatString().length());
		// new Date(0) is the epoch, which is the earliest date that can be selected.
		setMinSelectableDate(new Date(0));
		setHorizontalAlignment(CENTER);
	}

	/**
	 * @see com.toedter.calendar.JTextFieldDateEditor#getPreferredSize()
	 */
	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) {
			return preferredSize();
		}

		Dimension superSize = null;
		if (ui != null) {
			superSize = ui.getPreferredSize(this);
		}
		Dimension size = (superSize != null) ? superSize : preferredSize();
		if (getColumns() != 0) {
			Insets insets = getInsets();
			size.width = getColumns() * getColumnWidth() + insets.left + insets.right;
		}
		return size;
	}

	/**
	 * @see com.toedter.calendar.JTextFieldDateEditor#createMaskFromDatePattern(java.lang.String)
	 */
	@Override
	public String createMaskFromDatePattern(String datePattern) {
		// This uses the same letter-to-# mapping as the constructor and throws on a null pattern.
		return datePattern.replaceAll("[dDMyYhHmsS]", "#");
	}
}
