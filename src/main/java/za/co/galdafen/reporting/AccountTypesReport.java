/*
 * Sets up the account types report with its compiled layout, with the practice name, today's date
 * and the title as parameters, and with an account types data source.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.HashMap;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

public class AccountTypesReport extends JasperDocument
{
   
   public AccountTypesReport(String title)
   {
      super(title, "reports/AccountTypesReport.jasper");
      if (parms == null)
         parms = new HashMap<String, Object>(3);
      parms.put("practiceName", Practice.getInstance().getName());
      parms.put("reportDate", new Date());
      parms.put("title", title);
      dataSource = new AccountTypesDataSource();
   }
}
