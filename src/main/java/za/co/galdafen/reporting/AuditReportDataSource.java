/*
 * Supplies the rows of an audit report. The constructor reads the dates and the optional
 * transaction type and subtype from the given parameters. It then builds English and Afrikaans
 * headings for the chosen period through FormatReportHeading and publishes the title, the
 * incomplete flag and the practice name. getQueryString chooses a type-filtered or an unfiltered
 * stored query, and getFieldValue maps the current row's columns to fields.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;

public class AuditReportDataSource extends ReportDataSource {

	private Date reportDate;
	private Date reportEndDate;

	private String user;

	/**
	 * -1 means no filter was given; getQueryString switches to the filtered query only when type
	 * is 0 or more.
	 */
	private int type = -1;
	private int subType = -1;

	public AuditReportDataSource(Map<String, Object> reportParameters) {

		super(reportParameters);
		this.reportDate = (Date) reportParameters.get("ReportDate");
		this.reportEndDate = (Date) reportParameters.get("ReportEndDate");
		if (reportParameters.get("TranType") != null) {
			type = SQLUtils.fieldToInt(reportParameters.get("TranType"));
		}
		if (reportParameters.get("TranSubType") != null) {
			subType = SQLUtils.fieldToInt(reportParameters.get("TranSubType"));
		}
		// Make the report heading.
		int period = (Integer) reportParameters.get("period");

		String title = "";
		String titleAfrikaans = "";
		switch (period) {
		case 0:
			title = "Audit Report for ";
			// Each Afrikaans title starts with a newline so that it sits on its own line under the
			// English one.
			titleAfrikaans = "\n Oudit Verslag vir ";
			break;
		case 1:
			title = "Week End Audit Report for ";
			titleAfrikaans = "\n Week Einde Oudit Verslag vir ";
			break;
		case 2:
			title = "Month End Audit Report for ";
			titleAfrikaans = "\n Maand Einde Oudit Verslag vir ";
			break;
		case 3:
			title = "Year End Audit Report for ";
			titleAfrikaans = "\n Jaar Einde Oudit Verslag vir ";
			break;
		case 4:
			title = "Audit Report for ";
			titleAfrikaans = "\n Oudit Verslag vir ";
			break;
		}

		FormatReportHeading frh = new FormatReportHeading(title,
				titleAfrikaans, period, reportDate, reportEndDate);
		this.parameters.put("title", frh.getTitle());
		this.parameters.put("Incomplete", frh.getIncomplete());
		this.parameters.put("practiceName", Practice.getInstance().getName());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see za.co.galdafen.reporting.ReportDataSource#getQueryString()
	 */
	@Override
	protected String getQueryString() {
		// Both queries receive all six values in this order, so a template can use subType and
		// user as well as the dates.
		Object[] params = {
				za.co.galdafen.core.old.SQLUtils.valueToParam(Practice.getInstance().getId()),
				za.co.galdafen.core.old.SQLUtils.valueToParam(reportDate),
				za.co.galdafen.core.old.SQLUtils.valueToParam(reportEndDate),
				za.co.galdafen.core.old.SQLUtils.valueToParam(type),
				za.co.galdafen.core.old.SQLUtils.valueToParam(subType),
				za.co.galdafen.core.old.SQLUtils.valueToParam(user) };
		if (type > -1) {
			return za.co.galdafen.data.Strings.formatString("AuditReport.getByTypeQuery", params);
		} else {
			return za.co.galdafen.data.Strings.formatString("AuditReport.getQuery", params);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports
	 * .engine.JRField)
	 */

	public Object getFieldValue(JRField field) throws JRException {
		if (field.getName().equals("tranId")) {
			return records[row][0];
		} else if (field.getName().equals("date")) {
			return records[row][1];
		} else if (field.getName().equals("userName")) {
			return records[row][2];
		} else if (field.getName().equals("description")) {
			return records[row][3];
		} else if (field.getName().equals("amount")) {
			return records[row][4];
		} else if (field.getName().equals("vat")) {
			return records[row][5];
		} else if (field.getName().equals("refNo")) {
			return records[row][6];
		} else if (field.getName().equals("inserted")) {
			if (records[row][7] == null) {
				return null;
			} else {
				// For example, 1 gives "Update" and 7 gives "Unknown Action 7".
				switch (SQLUtils.fieldToInt(records[row][7])) {
				case 0:
					return "Insert";
				case 1:
					return "Update";
				case 2:
					return "Delete";
				default:
					return "Unknown Action "
							+ SQLUtils.fieldToInt(records[row][7]);
				}
			}
		} else if (field.getName().equals("tableName")) {
			return records[row][8];
		} else if (field.getName().equals("account")) {
			// A column 9 value of -9999999 is shown as "SUSPENSE"; any other value, including
			// null, is turned into text by concatenation.
			if (records[row][9] != null
					&& za.co.galdafen.core.old.SQLUtils.fieldToLong(records[row][9]) == -9999999L) {
				return "SUSPENSE";
			} else {
				return records[row][9] + "";
			}
		}
		return null;
	}

}
