package za.co.galdafen.oaf.components;

import com.toedter.calendar.JTextFieldDateEditor;

import java.awt.Dimension;
import java.awt.Insets;
import java.text.ParseException;
import java.util.Date;

import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * A subclass of JTextFieldDateEditor which fixes validation and mask formatter issues.
 *
 * @see com.toedter.calendar.JTextFieldDateEditor
 */
@SuppressWarnings("serial")
public class DateFieldEditor extends JTextFieldDateEditor {
	public DateFieldEditor() {
		super();
	}

	public DateFieldEditor(boolean showMask, String datePattern, String maskPattern, char newPlaceholder) {
		super(showMask, datePattern, maskPattern, newPlaceholder);
	}

	public DateFieldEditor(String datePattern, String maskPattern, char newPlaceholder) {
		super(datePattern, maskPattern, newPlaceholder);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.toedter.calendar.JTextFieldDateEditor#setDateFormatString(java.lang.String)
	 */
	@Override
	public void setDateFormatString(String newDateFormatString) {
		super.setDateFormatString(newDateFormatString);
		// The mask is rebuilt from the datePattern field the superclass just set, not from the
		// argument. A null pattern clears the mask.
		maskPattern = newDateFormatString == null ? null : createMaskFromDatePattern(datePattern);
		if (maskFormatter != null) {
			try {
				// A rejected mask is logged and the previous mask remains.
				maskFormatter.setMask(maskPattern);
			} catch (ParseException e) {
				LogUtils.logException(e);
			}
		}
	}

	/**
	 * Sets the placeholder character used in the mask
	 *
	 * @param newPlaceholder The placeholder character
	 */
	public void setPlaceHolder(char newPlaceholder) {
		placeholder = newPlaceholder;
	}

	/**
	 * Gets the placeholder character used in the mask
	 *
	 * @return The placeholder character
	 */
	public char getPlaceHolder() {
		return placeholder;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.toedter.calendar.JTextFieldDateEditor#isEditValid()
	 */
	public boolean isEditValid() {
		if (!super.isEditValid()) {
			return false;
		}

		String text = getText().trim();
		// Every mask position written as # is shown as the placeholder, so an untouched field
		// equals this string.
		String maskString = maskPattern == null ? null : maskPattern.replace('#', placeholder);

		// Don't try to parse an empty text field or one just containing the place holder string (#) as a date.
		if (text.length() == 0 || text.equals(maskString)) {
			return true;
		}

		try {
			Date d = dateFormatter.parse(text);

			// reject text that doesn't format back to itself and dates outside the allowed range
			if (!Utils.equals(text, dateFormatter.format(d)) || !dateUtil.checkDate(d)) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.toedter.calendar.JTextFieldDateEditor#getDate()
	 */
	@Override
	public Date getDate() {
		// Text is parsed before the date is returned, so typed but uncommitted text is included.
		checkText();
		return super.getDate();
	}

	private void checkText() {
		try {
			// Parse failures are swallowed, so an unparseable text leaves the previous date
			// unchanged.
			setDate(dateFormatter.parse(getText()), true);
		} catch (Exception e) {
		}
	}

	/**
	 * {@inheritDoc}
	 *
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
		// Only the width is replaced when a column count is set; the height comes from the UI or
		// the default.
		Dimension size = (superSize != null) ? superSize : preferredSize();
		if (getColumns() != 0) {
			Insets insets = getInsets();
			// The width is columns times the column width plus the left and right insets; for
			// example, 10 columns of 7 pixels with 2 pixel insets gives 74.
			size.width = getColumns() * getColumnWidth() + insets.left + insets.right;
		}
		return size;
	}
}
