package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import za.co.galdafen.account.Account;
import za.co.galdafen.reports.JasperDocument;

/**
 * A report for the company invoices.
 * This report covers the month of the given date.
 */

public class CompanyInvoiceReport extends JasperDocument {
	
	/**
     * Constructs a new instance of this report.
     * 
     * @param title the title of this report.
     * @param date a date in the month to report on.
     * @param account the company account to report on.
     * @param detailed whether the report is detailed.
     * @param parms optional report parameters.
     */
    
    public CompanyInvoiceReport(String title, Date date, Account account, boolean detailed, Map<String, Object> parms) {
        // The compiled report layout is fixed; only parameters and data vary.
        super(title, "reports/CompanyMonthlyInvoice.jasper");
        
        // parms may be null here; subclasses that add parameters must create the map first.
        this.parms = parms;
        
        // construct the data source to populate the report
        dataSource = new CompanyMonthlyInvoiceDataSource(date, account, detailed);
    }
}
