/*
 * Loads the practice's bills between two dates and returns each row's account number, name and
 * total. It looks up the medical aid option of the account's first member only when that field is
 * asked for.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;

class BillsReportDataSource extends PeriodEndReportDataSource {

	private Date reportDate;
	private Date reportEndDate;

	protected BillsReportDataSource(Date date, Date endDate) {
		this.reportDate = Utils.cloneDate(date);
		this.reportEndDate = Utils.cloneDate(endDate);
		parameters = new HashMap<String, Object>();
		// ReportDate is the moment the source is created, not the start of the range.
		parameters.put("ReportDate", new Date());
	}

	protected String getQueryString() {
		return za.co.galdafen.data.Strings.formatString("BillsReportDataSource.GetQueryString", SQLUtils.valueToParam(Practice.getInstance().getId()), SQLUtils.valueToParam(reportDate),SQLUtils.valueToParam(reportEndDate));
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
		if (field.getName().equals("accountName")) {
			return record[1];
		}
		if (field.getName().equals("totalAmount")) {
			return record[2];
		}
		if (field.getName().equals("medicalAid")) {
			// One account lookup per row; the result is null when the account has no members or
			// its first member has no membership or option.
			Account a = Account.getAccount(SQLUtils.fieldToLong(record[0]));
			Patient[] members = a.getMembers();
			if(members.length > 0) {
				Patient p = members[0];
				if(p.getMedicalAidMembership() != null && p.getMedicalAidMembership().getOption() != null) {
					return p.getMedicalAidMembership().getOption().getFullDisplayName();
				}
			}
		}
		return null;
	}
}
