/*
 * Supplies the rows for the company monthly invoice report: one row per bill of a single account
 * whose bill transaction falls in the calendar month of a given date and isn't cancelled. The
 * constructor fixes the month bounds, build filters the account's bill history into records, and
 * getFieldValue reads the bill at the current row and maps each field name to a value.
 * getQueryString returns null because the rows come from build instead of a query.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.AdditionalBillDetails;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.CompanyBillDetails;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

class CompanyMonthlyInvoiceDataSource extends ReportDataSource {
    
    protected CompanyMonthlyInvoiceDataSource(Date date, Account account, boolean detailed) {
        
        this.account = account;
        this.detailed = detailed;

		Calendar calendar = Calendar.getInstance();
		
		calendar.setTime(date);
		// Moves to the first of the month at midnight, and milliseconds are cleared next. A date
		// on the 17th gives a start on the 1st at 00:00:00.000, and adding one month gives an end
		// on the 1st of the next month, so the range is half-open.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		startDate = calendar.getTime();

		calendar.add(Calendar.MONTH, 1);
		endDate = calendar.getTime();
		
		parameters = new HashMap<String, Object>();
		// The unchanged input date is passed here, not the month start.
		parameters.put("ReportDate", date);
	}
	
	@Override
	protected String getQueryString() {
		// do nothing
		return null;
	}
	
	public Object getFieldValue(JRField field) throws JRException {	
		Bill bill = (Bill)records[row][0];
		CompanyBillDetails details = null;
		
		try {				
			// Company details are optional: if the lookup throws or returns another type, details
			// stays null, the employee fields return null and the bill fields still resolve.
			AdditionalBillDetails additionalDetails = bill.getAdditionalDetails();
				
			if (additionalDetails instanceof CompanyBillDetails)
				details = (CompanyBillDetails)additionalDetails;
		
		} catch (IOException e) {
			LogUtils.logException(e);
		}
		
		if (field.getName().equals("dateOfService"))
			return bill.getDateOfService();
		
		else if (field.getName().equals("employeeName"))
			return details != null ? details.getEmployeeName() : null;
		
		else if (field.getName().equals("employeeNo"))
			return details != null ? "Empl No. " + details.getEmployeeNumber() : null;
		
		else if (field.getName().equals("totalPrice"))
			return bill.getTotalPrice();
		
		else if (field.getName().equals("bill"))
			return bill;
		
		else if (field.getName().equals("detailed"))
			return detailed;
		
		return null;
	}

	public void build() {
		try {				
			Bill[] bills = account.getBillHistory(false);
			ArrayList<Bill> recordList = new ArrayList<Bill>();
			
			for (int i = 0; i < bills.length; i++) {
				Bill bill = bills[i];
				Transaction trans = bill.getBillTransaction();
				
				// A compareTo result above -1 means on or after startDate. The time is stripped
				// first, so the comparison is by day.
				if (Utils.getDatePortion(trans.getDate()).compareTo(startDate) > -1 && 
						Utils.getDatePortion(trans.getDate()).compareTo(endDate) < 0 &&
						!trans.isCancelled()) {
					
					recordList.add(bill);
				}
			}
			
			// Each row has a single column holding the Bill, which getFieldValue casts back.
			records = new Object[recordList.size()][1];
			
			for (int i = 0; i < recordList.size(); i++) 
				records[i][0] = recordList.get(i);
			
		} catch (CacheException e) {
			Logger.getLogger(this.getClass().getName()).severe(e.getLocalizedMessage());
			LogUtils.logException(e);
		}
    }
    
    private Date 
    	startDate, 
    	endDate;
    
    private Account account;
    
    private boolean detailed;
}
