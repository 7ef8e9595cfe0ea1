/*
 * Serves already fetched write-off rows to a Jasper report: next steps through the array, and
 * getFieldValue reads columns 0 to 3 of the current row as account number, account name, invoice
 * number and amount.
 */
package za.co.galdafen.reporting;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.core.old.SQLUtils;

public class WriteOffSmallAmountsDataSource implements JRDataSource {

	/**
	 * Starts at -1 so the first next moves to row 0.
	 */
	protected int row = -1;
	private Object [][] records = null;
 

	public WriteOffSmallAmountsDataSource(Object[][] records) {
		this.records = records;
	}


	public Object getFieldValue(JRField field) throws JRException {

		if ( field.getName().equals("accountNo")) {
			// Account number -9999999 is shown as the text SUSPENSE; any other value, null
			// included, is turned into a string, so null becomes "null".
			if ( records[row][0] != null && SQLUtils.fieldToLong(records[row][0]) == -9999999l) return "SUSPENSE";
			return records[row][0] + "";
		} else if ( field.getName().equals("accountName")) {
			return records[row][1];
		} else if ( field.getName().equals("invoiceNo")) {
			return records[row][2];
		} else if ( field.getName().equals("amount")) {
			return records[row][3];
		}
		return null;
	}

	public boolean next() throws JRException {

		row++;
		if (row < records.length) return true;
		return false;
	}
}
