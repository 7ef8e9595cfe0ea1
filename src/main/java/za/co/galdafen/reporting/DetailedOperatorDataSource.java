/*
 * Feeds a JasperReports report with one detailed operator row per query record. getQueryString
 * fills a named query template with the practice id, the start and end dates, an ordering fragment
 * and a doctor-id column expression. getFieldValue then maps each report field name to a column of
 * the current record, records[row], turning some raw values into display text. The byDoctor flag
 * steers both the query and the doctor field.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.Date;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.logging.LogUtils;

public class DetailedOperatorDataSource extends ReportDataSource {

	private Date reportDate;
	private Date reportEndDate;
	private boolean byDoctor;

	protected DetailedOperatorDataSource(Date reportDate, Date reportEndDate, boolean byDoctor) {
		this.reportDate = reportDate;
		this.reportEndDate = reportEndDate;
		this.byDoctor = byDoctor;
	}

	/**
	 * With byDoctor, the fragment "DOCTORID nulls first," and the column B.DOCTORID are passed.
	 * Without it, an empty fragment and a literal NULL column are passed, so no row carries a
	 * doctor id.
	 */
	protected String getQueryString() {
		String whereStr = "";
		String doctorId = "NULL ";
		if (byDoctor) {
			whereStr += "DOCTORID nulls first,";
			doctorId = "B.DOCTORID ";
		} 
		Object[] objects = {
				SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())),
				SQLUtils.valueToParam(reportDate),
				SQLUtils.valueToParam(reportEndDate),
				whereStr,
				doctorId};
		return za.co.galdafen.data.Strings.formatString("DetailedOperatorReport.getQueryString", objects);
	}

	public Object getFieldValue(JRField jrfield) throws JRException {
		Object[] record = records[row];
		if (jrfield.getName().equals("account")) {
			// Account -9999999 is shown as SUSPENSE. Any other value, null included, goes through
			// string concatenation, so null becomes "null".
			if (record[0] != null && SQLUtils.fieldToLong(record[0]) == -9999999L) {
				return "SUSPENSE";
			} else {
				return record[0] + "";
			}
		} else if (jrfield.getName().equals("patientName")) {
			try {
				return Patient.getPatient(SQLUtils.fieldToLong(record[1])).getFullReversedDisplayName();
			} catch (IOException e) {
				LogUtils.logException(e);
				return null;
			}
		} else if (jrfield.getName().equals("operator")) {
			// A null operator column is shown as "Unknown / Onbekend".
			if (record[2] == null) {
				return "Unknown / Onbekend";
			} else {
				return record[2];
			}
		} else if (jrfield.getName().equals("amount")) {
			return record[3];
		} else if (jrfield.getName().equals("vat")) {
			return record[4];
		} else if (jrfield.getName().equals("date")) {
			return record[5];
		} else if (jrfield.getName().equals("doctor")) {
			// Without byDoctor every row is labelled Practice; with it, an id that finds no doctor
			// also falls back to Practice.
			if (!byDoctor) {
				return "Practice"; 
			} else {
				Doctor doc = Doctor.getDoctor(SQLUtils.fieldToLong(record[6]));		
				if (doc != null) {
					return doc.getName();
				} else {
					return "Practice"; 
				}
			}
		} else if (jrfield.getName().equals("dos")) {
			return record[7];
		} else if (jrfield.getName().equals("billNo")) {
			return record[8];
		} else if (jrfield.getName().equals("byDoctor")) {
			return byDoctor;
		}
		return null;
	}
}
