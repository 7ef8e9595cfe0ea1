/*
 * Feeds a JasperReports report a single row that carries a notes text plus an account's name and
 * number.
 */
package za.co.galdafen.account.ui;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

import za.co.galdafen.account.Account;

public final class AccountNotesDataSource implements JRRewindableDataSource{
	private String notes;
	private Account account;
	/**
	 * Starts before the first row. next moves it to 0 and returns true once, and moveFirst resets
	 * it so the report can read the row again.
	 */
	protected int row = -1;

	public AccountNotesDataSource(Account account,String notes){
		super();
		this.account = account;
		this.notes=notes;
	}


	public Object getFieldValue(JRField field) throws JRException {

		if (field.getName().equals("notes")) {
			return this.notes;
		} else if (field.getName().equals("accountName")) {
			return (account==null)?null:account.getName();
		} else if (field.getName().equals("account")) {
			// The account numbered -9999999 is reported as "SUSPENSE" instead of its number. Other
			// accounts give their number as text, and unknown field names give null.
			if (account!=null&&account.getNumber()==-9999999L){
				return "SUSPENSE";
			}

			return (account==null)?null:account.getNumber()+"";
		}

		return null;
	}


	public void moveFirst() throws JRException {
		row = -1;
	}


	/**
	 * Yields exactly one row.
	 */
	public boolean next() throws JRException {
		row++;

		if (row < 1) {
			return true;
		} else {
			return false;
		}
	}


	public void build() {

	}

}
