/*
 * Jasper data source for scheme statistics of the current practice over a date range. Results can
 * be grouped by doctor and by administrator. getQueryString picks one of two stored query
 * templates by the date-of-service flag and fills both with the same seven parameters.
 * getFieldValue maps each named report field onto a column of the current row, records[row],
 * converting numbers and turning the group code into flags.
 */
package za.co.galdafen.reporting;

import java.util.Date;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

final class SchemeStatisticsDataSource extends ReportDataSource {

	private Date reportDate;

	private Date reportEndDate;

	private boolean byDoctor;

	private boolean byDateOfService;

	private boolean byAdministrator;

	public SchemeStatisticsDataSource(Date startDate, Date endDate,
			boolean byDoctor, boolean byDateOfService, boolean byAdministrator) {
		this.reportDate = Utils.cloneDate(startDate);
		this.reportEndDate = Utils.cloneDate(endDate);
		this.byDoctor = byDoctor;
		this.byDateOfService = byDateOfService;
		this.byAdministrator = byAdministrator;
	}

	@Override
	public String getQueryString() {
		// With a grouping switched off, SQL null literals take the place of the doctor column and
		// the three administrator expressions, so the template keeps the same shape either way.
		// The "::BIGINT" cast keeps the empty doctor column typed as a big integer.
		Object[] params = { SQLUtils.valueToParam(Long.valueOf(Practice.getInstance()
				.getId())), SQLUtils.valueToParam(reportDate),
				SQLUtils.valueToParam(reportEndDate),
				byDoctor ? "B.DOCTORID" : "null::BIGINT",
				byAdministrator ? "A.NAME " : "null",
				byAdministrator ? "'OTHER' " : "null",
				byAdministrator ? "'UNALLOCATED' " : "null" };

		if (byDateOfService)
			return za.co.galdafen.data.Strings.formatString(
					"SchemeStatisticsDOSReport.getQueryString", params);
		else
			return za.co.galdafen.data.Strings.formatString(
					"SchemeStatisticsReport.getQueryString", params);
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		Object[] record = records[row];

		if (field.getName().equals("drId")) {
			return record[0];
		} else if (field.getName().equals("doctorName")) {
			// The doctor column is read as a long and looked up; a negative id or an unknown
			// doctor shows the practice label instead.
			return getDoctorName(SQLUtils.fieldToLong(record[0]));
		} else if (field.getName().equals("administrator")) {
			// Without administrator grouping, no branch returns here, so the field falls through
			// to null.
			if (byAdministrator)
				return record[1];
		} else if (field.getName().equals("scheme")) {
			return record[2];
		} else if (field.getName().equals("bills")) {
			return SQLUtils.fieldToInt(record[3]);
		} else if (field.getName().equals("amount")) {
			return SQLUtils.fieldToDouble(record[4]);
		} else if (field.getName().equals("maPaid")) {
			return SQLUtils.fieldToDouble(record[5]);
		} else if (field.getName().equals("patPaid")) {
			return SQLUtils.fieldToDouble(record[6]);
		} else if (field.getName().equals("journals")) {
			return SQLUtils.fieldToDouble(record[7]);
		} else if (field.getName().equals("stdGroup")) {
			// Column 8 holds a group code, and each of these three flags tests it for one value.
			// Any other code makes all three false.
			if (record[8].toString().equals("STD"))
				return true;
			else
				return false;
		} else if (field.getName().equals("interest")) {
			if (record[8].toString().equals("TINTEREST"))
				return true;
			else
				return false;
		} else if (field.getName().equals("adminFee")) {
			if (record[8].toString().equals("TADMIN"))
				return true;
			else
				return false;
		} else if (field.getName().equals("byDoctor")) {
			return byDoctor;
		} else if (field.getName().equals("byAdministrator")) {
			return byAdministrator;
		} else if (field.getName().equals("flag")) {
			// Alternates per row: false on rows 0, 2, 4 and true on rows 1, 3, 5.
			return row % 2 != 0;
		}

		return null;
	}

	private static String getDoctorName(long drId) {
		Doctor doctor = null;

		// A negative id skips the practice lookup, so the label below is used.
		if (drId >= 0) {
			doctor = Practice.getInstance().getDoctor(drId);
		}

		return (doctor == null) ? "Practice / Praktyk" : doctor
				.getDisplayName();
	}
}
