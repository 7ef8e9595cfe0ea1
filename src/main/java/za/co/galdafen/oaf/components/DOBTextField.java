package za.co.galdafen.oaf.components;

import java.util.Calendar;
import java.util.Date;

import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Utils;

/**
 * A text field for editing date of birth
 */
@Copyright("2007 Acme Widgets. All rights reserved")
public class DOBTextField extends DateChooser {
	/**
	 * Constructs an <code>DateChooser</code> using the default date format pattern
	 */
	public DOBTextField() {
		this(Utils.getDefaultDateFormatPattern());
	}

	/**
	 * Constructs an <code>DateChooser</code> using the specified date format pattern.
	 *
	 * @param pattern The date format pattern
	 */
	public DOBTextField(String pattern) {
		super(pattern);
		init();
	}

	/**
	 * Initializies the field configuration.
	 */
	private void init() {
		setMinMaxDate();
	}

	/**
	 * Sets the min and max dates the user can choose.
	 */
	private void setMinMaxDate() {
		Calendar c = Calendar.getInstance();
		// Only the year becomes 1890; month, day and time stay as of
		// now.
		c.set(Calendar.YEAR, 1890);
		Date min = c.getTime();
		// The upper bound is fixed at construction time and is not advanced while the field stays
		// open.
		Date max = new Date();
		// The range limits what can be picked in the month view.
		setSelectableDateRange(min, max);
	}

}
