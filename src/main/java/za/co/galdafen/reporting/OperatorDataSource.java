/*
 * Supplies rows for the summary operator report: getQueryString fills the
 * "OperatorReport.getQueryString" SQL template with the practice id, the date range and optional
 * doctor-grouping fragments, and getFieldValue maps the current row of the inherited records onto
 * report fields.
 */
package za.co.galdafen.reporting;

import java.util.Date;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;

public class OperatorDataSource extends ReportDataSource {
	
	private Date reportDate, reportEndDate;
	private boolean byDoctor;
	
	protected OperatorDataSource(Date reportDate, Date reportEndDate, boolean byDoctor) {
		this.reportDate = reportDate;
		this.reportEndDate = reportEndDate;
		this.byDoctor = byDoctor;
	}

	@Override
	protected String getQueryString() {

		// Without byDoctor the grouping and ordering fragments stay empty and the doctor column is
		// a literal NULL; with it, rows are also grouped and sorted by B.DOCTORID, with rows that
		// have no doctor first.
		String by = "", order = "";
		String doctorField = "NULL ";
		if (byDoctor) {
			by += "B.DOCTORID,";
			order += "DOCTORID nulls first,";
			doctorField = "B.DOCTORID ";
		}

		return za.co.galdafen.data.Strings.formatString("OperatorReport.getQueryString",
			SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())),
			SQLUtils.valueToParam(reportDate),
			SQLUtils.valueToParam(reportEndDate), by, order, doctorField);
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		// Columns: 0 oppcode, 1 amount, 2 VAT, 3 count, 4 doctor id.
		Object[] fields = records[row];
		if (field.getName().equals("oppcode")) {
			return fields[0] == null ? "Unknown / Onbekend" : fields[0];
		} else if (field.getName().equals("amount")) {
			return fields[1];
		} else if (field.getName().equals("vat")) {
			return fields[2];
		} else if (field.getName().equals("count")) {
			return SQLUtils.fieldToInt(fields[3] == null ? Integer.valueOf(0) : fields[3]);
		} else if (field.getName().equals("doctor")) {
			if (!byDoctor) return "Practice";
			Doctor doctor = Doctor.getDoctor(SQLUtils.fieldToLong(fields[4]));
			return doctor == null ? "Practice" : doctor.getName();
		} else if (field.getName().equals("byDoctor")) {
			return byDoctor;
		}
		return null;
	}
}
