/*
 * Produces the detailed venue report rows for the practice over a date range, optionally sorted
 * and labelled by doctor and limited to one venue name. getQueryString fills a query text looked
 * up by key with the practice id, dates, venue filter, ordering and doctor column, and
 * getFieldValue maps columns 0 to 8 of the current row to report fields, turning ids into patient
 * and doctor names.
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

/* Detailed venue report, optionally per doctor and limited to one venue.
 */

public class DetailedVenueDataSource extends ReportDataSource {

	private Date reportDate;
	private Date reportEndDate;
	private boolean byDoctor;
	private String venueName;

	protected DetailedVenueDataSource(Date reportDate, Date reportEndDate,
			boolean byDoctor, String pVenueName) {
		this.reportDate = reportDate;
		this.reportEndDate = reportEndDate;
		this.byDoctor = byDoctor;
		venueName = pVenueName;
	}

	protected String getQueryString() {

		String venueQuery = "";
		// A null, empty or blank venue name leaves the filter out so all venues are listed;
		// otherwise the name is passed through valueToParam.
		if (venueName != null && venueName.trim().length() > 0)
			venueQuery = " AND V.NAME = " + SQLUtils.valueToParam(venueName);

		String order = "";
		String doctorField = "NULL ";
		// Per-doctor output sorts by doctor with missing ones first and selects the real doctor
		// id; otherwise the doctor column is NULL.
		if (byDoctor) {

			order += "DOCTORID nulls first,";
			doctorField = "B.DOCTORID ";

		}

		// Formatted into the query text in this order: practice id, start and end date, venue
		// filter, order prefix, doctor column.
		Object[] params = { SQLUtils.valueToParam(Practice.getInstance().getId()),
				SQLUtils.valueToParam(reportDate), SQLUtils.valueToParam(reportEndDate),
				venueQuery, order, doctorField };

		return za.co.galdafen.data.Strings.formatString("DetailedVenueReport.getQueryString", params);

	}

	public Object getFieldValue(JRField jField) throws JRException {

		Object[] record = records[row];
		if (jField.getName().equals("account")) {

			// Account -9999999 is shown as SUSPENSE; a null account becomes the text "null"
			// through string concatenation.
			if (record[0] != null && SQLUtils.fieldToLong(records[row][0]) == -9999999)
				return "SUSPENSE";
			else
				return record[0] + "";
		} else if (jField.getName().equals("patientName")) {

			// A failure to load the patient is logged and the field left null rather than stopping
			// the report.
			try {
				return Patient.getPatient(SQLUtils.fieldToLong(record[1]))
						.getFullReversedDisplayName();
			} catch (IOException e) {
				LogUtils.logException(e);
				return null;
			}

		} else if (jField.getName().equals("venue")) {

			// A row with no venue shows the bilingual "Unknown / Onbekend" label.
			if (record[2] == null)
				return "Unknown / Onbekend";
			else
				return record[2];
		} else if (jField.getName().equals("amount"))
			return record[3];
		else if (jField.getName().equals("vat"))
			return record[4];
		else if (jField.getName().equals("date"))
			return record[5];
		else if (jField.getName().equals("doctor")) {

			// Without per-doctor output column 6 is selected as NULL, so no lookup is done; an
			// unknown doctor id also falls back to "Practice".
			if (!byDoctor)
				return "Practice";
			Doctor doctor = null;
			doctor = Doctor.getDoctor(SQLUtils.fieldToLong(record[6]));
			if (doctor != null)
				return doctor.getName();
			else
				return "Practice";

		} else if (jField.getName().equals("dos")) {

			return record[7];
		} else if (jField.getName().equals("billNo"))
			return record[8];
		else if (jField.getName().equals("byDoctor"))
			return byDoctor;

		else
			return null;
	}

}
