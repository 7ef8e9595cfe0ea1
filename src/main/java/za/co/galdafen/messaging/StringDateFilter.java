/*
 * Swing row filter that keeps a row when the Date in one column, formatted as "yyyy MMM dd" and
 * upper-cased, starts with the upper-cased filter text. A null or empty filter lets every row
 * through, and values that are not Dates are always left out.
 */
package za.co.galdafen.messaging;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.RowFilter;

public class StringDateFilter extends RowFilter<Object, Object> {

	private int column;
	private String filterStr;
	/**
	 * One formatter shared by every instance of the filter.
	 */
	private final static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy MMM dd");

	public StringDateFilter(String filterStr, int column) {
		this.column = column;
		this.filterStr = filterStr;
	}

	@Override
	public boolean include(
			Entry<? extends Object, ? extends Object> paramEntry) {

		if ((filterStr == null) || (filterStr.length() < 1)) {
			return true;
		}

		Object obj = paramEntry.getValue(column);
		boolean result = false;
		if (obj != null && obj instanceof Date) {
			Date date = (Date)obj;
			synchronized (date) {
				result = sdf.format(date).toUpperCase().startsWith(
						filterStr.toUpperCase());
			}
		}
		return result;
	}

}
