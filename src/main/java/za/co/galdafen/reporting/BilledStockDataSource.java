/*
 * Lists the stock items billed to patients over the calendar month that contains the given date.
 * The constructor turns the date into a month window for getQueryString. getFieldValue formats
 * columns of the current result row, turning the suspense account number, item type code and
 * diagnosis code into text.
 */
package za.co.galdafen.reporting;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.logging.LogUtils;

class BilledStockDataSource extends PeriodEndReportDataSource {

	private Date startDate;
	private Date endDate;

	protected BilledStockDataSource(Date date) {
		Calendar aCalendar = Calendar.getInstance();

		aCalendar.setTime(date);
		// For a date of 15 March at 10:30, startDate becomes 1 March 00:00:00.000 and endDate 1
		// April at midnight; Calendar.add also rolls December into January of the next year.
		aCalendar.set(aCalendar.get(Calendar.YEAR), aCalendar.get(Calendar.MONTH), 1, 0, 0, 0);
		aCalendar.set(Calendar.MILLISECOND, 0);
		this.startDate = aCalendar.getTime();
		aCalendar.add(Calendar.MONTH, 1);
		this.endDate = aCalendar.getTime();

		parameters = new HashMap<String, Object>();
		// The report parameter keeps the date as given, not the month start.
		parameters.put("ReportDate", date);

	}

	@Override
	protected String getQueryString() {
		return za.co.galdafen.data.Strings.formatString("BilledStockReport.GetQueryString", SQLUtils.valueToParam(Practice.getInstance().getId()), SQLUtils.valueToParam(startDate),
				SQLUtils.valueToParam(endDate));

	}

	public Object getFieldValue(JRField field) throws JRException {

		Object[] record = records[row];

		if (field.getName().equals("accountNo")) {
			// Account number -9999999 is shown as SUSPENSE; a null column 0 becomes the text null.
			if ((record[0] != null) && (SQLUtils.fieldToLong(record[0]) == -9999999)) {
				return "SUSPENSE";
			} else {
				return (record[0] + "");
			}
		}

		if (field.getName().equals("name")) {
			if (record[3] == null) {
				return (record[1] + " " + record[2]);
			} else {
				return (record[1] + " " + record[2] + " " + record[3]);
			}
		}

		if (field.getName().equals("reversal")) {
			return (SQLUtils.fieldToBoolean(record[4])) ? "Reversed" : null;
		}

		if (field.getName().equals("itemType")) {

			// A null or zero type code shows as Materials and any other value as Medicines.
			return ((SQLUtils.fieldToInt(record[5] == null ? 0 : record[5])) == 0) ? ("Materials ") : "Medicines ";
		}

		if (field.getName().equals("description")) {
			return (za.co.galdafen.utils.SQLUtils.fieldToString(record[7]));
		}

		if (field.getName().equals("qty")) {
			return (SQLUtils.fieldToDouble(record[8]));
		}

		if (field.getName().equals("date")) {
			return (record[10]);
		}
		
		if (field.getName().equals("diagnosis")) {
			String diagnosis = null;
			if (record[11] != null) {
				try {
					diagnosis = Diagnosis.getDiagnosis(record[11].toString()).getDisplayName();
				} catch (CacheException e) {
					LogUtils.logException(e);
				}
			}
			return diagnosis;
		}

		return null;
	}
}
