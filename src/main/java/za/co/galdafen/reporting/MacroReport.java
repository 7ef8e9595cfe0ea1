/*
 * A Jasper document for the macro report. It puts today's date, a fixed title and the practice
 * name into the parameters and attaches a MacroReportDataSource.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.HashMap;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

public class MacroReport extends JasperDocument
{
  public MacroReport(String reportName)
  {
    super(reportName, "reports/MacroReport.jasper");

    // Creates the parameter map if the superclass left it null, so the puts below cannot fail.
    if (parms == null)
      parms = new HashMap<String, Object>();

    parms.put("reportDate", new Date());

    parms.put("title", "Macro Report");

    parms.put("practiceName", Practice.getInstance().getName());
    this.dataSource = new MacroReportDataSource();
  }
}
