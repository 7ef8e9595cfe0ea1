/*
 * Lists the practice's flagged accounts. Each row's account id, name and numeric status are turned
 * into display values. The outstanding balance is fetched live per row through Account rather than
 * taken from the query.
 */
package za.co.galdafen.reporting;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.practice.Practice;

public class FlaggedAccountsDataSource extends ReportDataSource {
	/**
	 * The codes are matched against query column 2 in getFieldValue; any other value is labelled
	 * "UNKNOWN".
	 */
	public final static short STATUS_NORMAL = 0x0000;
	public final static short STATUS_BAD_DEBT = 0x0001;
	public final static short STATUS_HANDED_OVER = 0x0002;
	public final static short STATUS_SUSPENDED = 0x0003;

	@Override
	protected String getQueryString() {
		return za.co.galdafen.data.Strings.formatString("FlaggedAccountsDataSource.getQueryString", SQLUtils.valueToParam(Practice.getInstance().getId()));
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		if(field.getName().equals("accountId")){
			// The account id -9999999 is displayed as "SUSPENSE" instead of a number.
			if(records[row][0] != null && SQLUtils.fieldToLong(records[row][0]) == -9999999L){
				return "SUSPENSE";
			}
			return records[row][0] + "";
		} else if (field.getName().equals("accountName")){
			return records[row][1];
		} else if (field.getName().equals("accountStatus")){
			String label = null;
			// The short constants widen to int, so they can serve as case labels for the int
			// status.
			switch (SQLUtils.fieldToInt(records[row][2])) {
				case STATUS_NORMAL: { label = "NORMAL"; break; }
				case STATUS_BAD_DEBT: { label = "BAD DEBT"; break; }
				case STATUS_HANDED_OVER: { label = "HANDED OVER"; break; }
				case STATUS_SUSPENDED: { label = "SUSPENDED"; break; }
				default: { label = "UNKNOWN"; }
			}
			return label;
		} else if (field.getName().equals("outstandingAmt")){
			double ebal = 0;
			// Each time this field is read, the account is looked up; a row with a null id reports
			// 0.
			if(records[row][0] != null){
				Account a = Account.getAccount(SQLUtils.fieldToLong(records[row][0]));
				ebal = a.getOutstandingBalance(true);
			}
			return ebal;
		}
		
		return null;
	}

}
