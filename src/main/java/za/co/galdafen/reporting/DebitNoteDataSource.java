/*
 * Data source for the debit note report. The window bounds and period come from the caller's
 * parameters map, into which the constructor also writes title, Incomplete flag and practice name.
 * getQueryString supplies the practice id and bounds to a named query. getFieldValue maps the
 * current inherited record (records[row]) to report fields by column position. Column 8 is never
 * read.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;

public class DebitNoteDataSource extends ReportDataSource {

	private Date reportDate;
	private Date reportEndDate;
	/**
	 * Group labels for transaction type codes 2, 1 and 3 respectively.
	 */
	private static final String REVERSALS = "Reversals";
	private static final String DEBIT_NOTES_WITH_VAT = "Debit Notes With VAT";
	private static final String DEBIT_NOTES_WITHOUT_VAT = "Debit Notes Without Vat";
	/**
	 * Set when the "Show Notes" option is selected; otherwise the message field is always null.
	 */
	private boolean showNotes = false;

	/**
	 * Creates an instance of the DebitNoteDataSource for the given
	 * report parameters.
	 * 
	 * @param parms
	 *            the report parameters.
	 * @param checkBoxes
	 *            the selected report options.
	 */
	protected DebitNoteDataSource(Map<String, Object> parms, String[] checkBoxes) {

		super(parms);
		parameters = parms;

		// Missing keys give null dates; a value of another type fails the cast.
		reportDate = ((Date) parameters.get("reportDate"));
		this.reportEndDate = ((Date) parameters.get("reportEndDate"));
		// The loop needs a non-null array; it stops at the first "Show Notes" match.
		for (String data : checkBoxes) {
			if (data.equals("Show Notes")) {
				showNotes = true;
				break;
			}
		}
		// get an instance of this class to format the title of the report
		FormatReportHeading heading = new FormatReportHeading("Debit Note Report for ", "\n Debiet Notas vir ", (Integer) parameters
				.get("period"), reportDate, reportEndDate);
		// Written into the caller's map, so whoever holds that map sees these entries.
		parameters.put("title", heading.getTitle());
		parameters.put("Incomplete", heading.getIncomplete());
		parameters.put("practiceName", Practice.getInstance().getName());
	}

	protected String getQueryString() {

		return za.co.galdafen.data.Strings.formatString("DebitNoteReport.GetQueryString", SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())), SQLUtils
				.valueToParam(reportDate), SQLUtils.valueToParam(reportEndDate));
	}

	public Object getFieldValue(JRField field) throws JRException {

		// Columns: 0 description, 1 message, 2 amount, 3 vat, 4 account number, 5 date, 6 patient
		// id, 7 transaction date, 9 type code.
		Object[] o = records[row];

		if (field.getName().equals("description"))
			return o[0];
		else if (field.getName().equals("message"))
			if (showNotes)
				return o[1];
			else
				return null;
		else if (field.getName().equals("amount"))
			return o[2];
		else if (field.getName().equals("vat"))
			return o[3];
		else if (field.getName().equals("account"))
			if ((o[4] != null) && (SQLUtils.fieldToLong(o[4]) == -9999999))
				return "SUSPENSE";
			else
				return o[4] + "";
		else if (field.getName().equals("fileRef")) {
			// Returns an empty string when the account column is null or no account is found.
			if (o[4] != null) {
				Account account = Account.getAccount(za.co.galdafen.utils.SQLUtils
						.fieldToLong(o[4]));
				if (account != null)
					return account.getFilingReference();
			}
			return "";
		}

		else if (field.getName().equals("date"))
			return o[5];
		else if (field.getName().equals("patientName")) {
			// Falls through to the final null when the id is null or no patient is found.
			if (o[6] != null)
				try {
					Patient patient = Patient.getPatient(SQLUtils
							.fieldToLong(o[6]));
					if (patient != null) {
						return patient.getFullReversedDisplayName();
					}
				} catch (IOException e) {
					// Only the message is kept, not the original exception.
					throw new JRException(e.getMessage());
				}

		}

		else if (field.getName().equals("tranDate"))
			return o[7];
		else if (field.getName().equals("type")) {
			// Codes other than 1, 2 and 3 give null.
			int type = SQLUtils.fieldToInt(o[9]);
			if (type == 1) {
				return DEBIT_NOTES_WITH_VAT;
			} else if (type == 3) {
				return DEBIT_NOTES_WITHOUT_VAT;
			} else if (type == 2) {
				return REVERSALS;
			}
		}
		return null;
	}
}
