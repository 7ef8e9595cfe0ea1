/*
 * Lists medical aid claims for the practice within a date range. The constructor takes the report
 * parameters, reads the range from them, and writes the bilingual title, completeness flag and
 * practice name back into the same map. That map also serves as this source's parameters.
 * getFieldValue returns claim columns of the current row directly and derives the patient portions
 * and the status and scheme option text.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;

public class ClaimStatusReportDataSource extends ReportDataSource {

	private Date reportDate;
	private Date reportEndDate;

	public ClaimStatusReportDataSource(Map<String, Object> parms) {
		super(parms);
		this.parameters = parms;
		// Both entries must be Date values or absent; any other type throws ClassCastException.
		reportDate = (Date) this.parameters.get("reportDate");
		reportEndDate = (Date) this.parameters.get("reportEndDate");
		FormatReportHeading title = new FormatReportHeading("Claim Status Report for ", "\n Eis Status Verslag vir ", (Integer) parms.get("period"), reportDate, reportEndDate);
		this.parameters.put("title", title.getTitle());
		this.parameters.put("Incomplete", title.getIncomplete());
		this.parameters.put("practiceName", Practice.getInstance().getName());
	}

	@Override
	protected String getQueryString() {
		return za.co.galdafen.data.Strings.formatString("ClaimStatusReport.GetQueryString", SQLUtils.valueToParam(Practice.getInstance().getId()), SQLUtils.valueToParam(reportDate),
				SQLUtils.valueToParam(reportEndDate));
	}

	public Object getFieldValue(JRField field) throws JRException {

		if (field.getName().equals("ClaimNo")) {
			return records[row][0];
		}
		if (field.getName().equals("AccNo")) {
			return records[row][1];
		}
		if (field.getName().equals("Patient")) {
			return records[row][2];
		}
		if (field.getName().equals("SwitchRef")) {
			return records[row][3];
		}
		if (field.getName().equals("FunderRef")) {
			return records[row][4];
		}
		if (field.getName().equals("Billed")) {
			return records[row][5];
		}
		if (field.getName().equals("Claimed")) {
			return records[row][6];
		}
		if (field.getName().equals("OnClaim")) {
			return records[row][7];
		}
		if (field.getName().equals("PatInitPortion")) {
			// For billed 500 and claimed 350 this gives an initial patient portion of 150.
			double billed = SQLUtils.fieldToDecimal(records[row][5]);
			double claimed = SQLUtils.fieldToDecimal(records[row][6]);
			return new Double(billed - claimed);
		}
		if (field.getName().equals("PatPortion")) {
			// Uses the amount still on claim instead; billed 500 with 400 on claim leaves 100 for
			// the patient.
			double billed = SQLUtils.fieldToDecimal(records[row][5]);
			double onClaim = SQLUtils.fieldToDecimal(records[row][7]);
			return new Double(billed - onClaim);
		}
		if (field.getName().equals("Status")) {
			// Column 8 holds the status code, read as an int.
			return MedicalAidClaim.getStatusDescription(SQLUtils.fieldToInt(records[row][8]));
		}
		if (field.getName().equals("MedAid")) {
			String opt = SQLUtils.fieldToString(records[row][9]);
			if (opt != null) {
				try {
					// A cache failure is rethrown as JRException, so it stops filling the report
					// instead of leaving the field empty.
					return Option.getOption(opt).getFullDisplayName();
				} catch (CacheException e) {
					throw new JRException(e);
				}
			}
			return null;
		}
		return null;
	}

}
