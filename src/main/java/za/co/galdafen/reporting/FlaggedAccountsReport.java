/*
 * Sets the title, practice name and run time as report parameters and attaches a
 * FlaggedAccountsDataSource, which needs no arguments because it queries by the current practice.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.HashMap;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

public class FlaggedAccountsReport extends JasperDocument {
	public FlaggedAccountsReport(String title) {
		super(title,"reports/FlaggedAccountsReport.jasper");
		
		if(parms == null){
			parms = new HashMap<String, Object>(3);
		}
		
		parms.put("practiceName", Practice.getInstance().getName());
		parms.put("reportDate", new Date());		
		parms.put("title", title);
		
		this.dataSource = new FlaggedAccountsDataSource();
	}
}
