/*
 * Builds the company monthly invoice report for one account and month. The parent constructor sets
 * the template and creates the data source, then this constructor fills the parameter map with the
 * title, an incomplete-month marker, the practice contact and bank details, and the account's
 * number, name, address and VAT number. createInstance is the only way to construct it and always
 * passes null parameters, so a fresh map is made.
 */
package za.co.galdafen.reporting;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.account.Account;
import za.co.galdafen.common.Address;
import za.co.galdafen.common.BankDetails;
import za.co.galdafen.practice.Practice;

/**
 * A report for the company monthly invoices.
 * This report covers the month of the given date.
 */

public class CompanyMonthlyInvoiceReport extends CompanyInvoiceReport {
	
	/**
	 * Formats the full month name followed by the four-digit year for the title.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
	
	/**
     * Constructs a new instance of this report.
     * 
     * @param date the date of this report.
     * @param account the company account for which billed items are to be reported.
     * @param detailed usage reporting 
     * @param parms optional report parameters.
     */
    
    private CompanyMonthlyInvoiceReport(Date date, Account account, boolean detailed, Map<String, Object> parms) {
        
    	super("Monthly Consolidated Invoices Report", date, account, detailed, parms);
        
    	Calendar calendar = Calendar.getInstance();
		
		calendar.setTime(date);
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		int thisYear = calendar.get(Calendar.YEAR);
		// This holds the month of the report date, not a year. Together with thisYear it is
		// compared with the current year and month.
		int todaysYear = calendar.get(Calendar.MONTH);

		
		calendar.setTime(new Date());
		
		String lblIncomplete = null;
		// The label is set only when the report date's year and month match the current ones; for
		// any other month "Incomplete" is passed as null.
		if (calendar.get(Calendar.YEAR) == thisYear && calendar.get(Calendar.MONTH) == todaysYear) {
			lblIncomplete = "(Incomplete)";
		}
		
		// Keys put below overwrite any entries of the same name already in a supplied map.
		if (this.parms == null) {
			this.parms = new HashMap<String, Object>(20);
		}
		
		this.parms.put("title", "Company Invoice -- for " + sdf.format(date));
		this.parms.put("practiceName", Practice.getInstance().getName());
		this.parms.put("reportDate", date);
		this.parms.put("Incomplete", lblIncomplete);
		
		Practice practice = Practice.getInstance();
		this.parms.put("pracName", practice.getName());
		this.parms.put("pracNo", practice.getNumber());
		
		Address a = practice.getAddress(); 
		this.parms.put("practiceAddr1", a.getLine1());
		this.parms.put("practiceAddr2", a.getLine2());
		this.parms.put("practiceCity", a.getCity());
		this.parms.put("practicePCode", a.getPostCode());
		
		this.parms.put("practiceVatReg", practice.getVatNumber());
		this.parms.put("practiceTel", practice.getTelNumber());
		this.parms.put("adminTel", practice.getAdminTelNumber());
		this.parms.put("practiceFax", practice.getFax());
		Object accountNum = null;
		// the suspense account is shown by name instead of number
		if (    account != null && 
				account.getNumber() == -9999999L) {
			
			accountNum = "SUSPENSE";
		}
		else {
			// Other account numbers are turned into strings, so accNo is always a String or null.
			accountNum = (account == null ? null : account.getNumber() + "");
		}
		this.parms.put("accNo", accountNum);
		// Each account field is null when no account is given, so the parameters can be filled
		// without one.
		this.parms.put("accName", (account == null ? null : account.getName()));
		this.parms.put("accAddr1", (account == null ? null : account.getAddress().getLine1()));
		this.parms.put("accAddr2", (account == null ? null : account.getAddress().getLine2()));
		this.parms.put("accCity", (account == null ? null : account.getAddress().getCity()));
		this.parms.put("accPostCode", (account == null ? null : account.getAddress().getPostCode()));
		
		this.parms.put("accVatNo", (account == null ? null : account.getVatRegNo()));
		
		BankDetails bd = practice.getBankDetails();
		// Missing and empty bank details are both passed as null.
		this.parms.put("bankDetails", (bd == null || bd.isEmpty() ? null : bd));
		
		
		
	}
	
	/**
	 * Always passes null parameters, so every instance gets its map from the constructor.
	 */
	public static final CompanyMonthlyInvoiceReport createInstance(Date date, Account account, boolean detailed) {
    	return new CompanyMonthlyInvoiceReport(date, account, detailed, null);
    }

}
