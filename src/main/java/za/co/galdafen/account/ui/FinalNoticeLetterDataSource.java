/*
 * Supplies one record of field values to a JasperReports final notice letter for a single account.
 * The caller constructs it and calls build() to work out the amount due. The report engine then
 * calls next() and getFieldValue(). If build() is never called, the amount field stays 0.0. The
 * practice prefix is read once, at construction. When blank is true every field returns null,
 * giving an empty letter.
 */
package za.co.galdafen.account.ui;

import java.util.Calendar;
import java.util.Date;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public final class FinalNoticeLetterDataSource implements JRRewindableDataSource {
	private Account account;
	private Date periodDate;
	private Double amount = 0.0;
	protected int row = -1;
	private boolean blank;
	private final String prefix = Practice.getInstance().getPrefix();
	
	public FinalNoticeLetterDataSource(final Account account, final Date date, final boolean blank) {
		this.account = account;
		this.periodDate = Utils.cloneDate(date);
		this.blank = blank;
	}
    /*
     * (non-Javadoc)
     * @see net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
     */
    public Object getFieldValue(final JRField field) throws JRException {
		// Blank letters return here, before account is touched.
		if (blank) return null;
		
		if (field.getName().equals("accountNo")) {
			// -9999999 is the suspense account
			if (account!=null && account.getNumber()== -9999999L) {
				return (prefix==null? "SUSPENSE": prefix+ "SUSPENSE");
			} else
				return (prefix==null? (account==null? null: account.getNumber()+""): (account==null? null: prefix + account.getNumber()));
		} else if (field.getName().equals("youName")) {
			return account.getName();
		} else if (field.getName().equals("Addr1")) {
			return account.getAddress().getLine1();
		} else if (field.getName().equals("Addr2")) {
			return account.getAddress().getLine2();
		} else if (field.getName().equals("City")) {
			return account.getAddress().getCity();
		} else if (field.getName().equals("PostCode")) {
			return account.getAddress().getPostCode();
		} else if (field.getName().equals("amount")) {
			return getAmount();
		}
		return null;
    }
	public void moveFirst() throws JRException {
		row = -1;
	}
	/**
	 * Returns true exactly once: row goes from -1 to 0 (true), then from 0 to 1 (false). The
	 * report therefore has a single record until moveFirst() sets row back to -1.
	 */
	public boolean next() throws JRException {
		row++;
		return (row < 1);
	}
	// Works out the amount due shown on the letter
	public void build() {
		if (blank || account == null) return;
		if (periodDate == null) {
			amount = account.getBalanceLiable(true);
		} else {
			try {
				final Calendar c = Calendar.getInstance();
				c.setTime(periodDate);
				// end is one day after periodDate, so activity on periodDate itself falls inside
				// the window. The same calendar is then pinned to 1 February of calendar year 0 to
				// give start.
				c.add(Calendar.DAY_OF_YEAR, 1);
				final Date end = c.getTime();
				c.set(Calendar.YEAR, 0);
				c.set(Calendar.MONTH, Calendar.FEBRUARY);
				c.set(Calendar.DATE, 1);
				final Date start = c.getTime();
				amount = account.getOverdueBalanceForPeriod(start, end).amount;
			} catch (CacheException e) {
				// On a cache failure the amount keeps its earlier value, which is 0.0 if nothing
				// was set before.
				LogUtils.logException(e);
			}
		}
	}
	public Double getAmount() {
		return amount;
	}
}
