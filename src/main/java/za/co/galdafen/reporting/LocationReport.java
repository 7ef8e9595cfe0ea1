/*
 * A Jasper document for the location report. It adds the title, an incomplete-period marker and
 * the practice name to the caller's parameter map. It then reads the ticked option labels to pick
 * either the detailed layout with LocationDataSource or the summary layout with
 * LocationSummaryDataSource.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

public class LocationReport extends JasperDocument
{
  private LocationReport(Date startDate, Date endDate, String[] options, Map<String, Object> parms)
  {
    super("Location Report", "reports/LocationReport.jasper");

    // The caller's map is used and changed directly, so it must not be null. Its "period" entry is
    // cast to Integer.
    this.parms = parms;
    // Two heading prefixes, together with the period and the dates, produce the title and the
    // incomplete marker.
    FormatReportHeading st = new FormatReportHeading("Location Report for ",
        "\n Plek Van Diens Verslag vir ", (Integer) parms.get("period"), startDate, endDate);
    this.parms.put("title", st.getTitle());
    this.parms.put("Incomplete", st.getIncomplete());
    this.parms.put("practiceName", Practice.getInstance().getName());

    boolean detailed = false;
    boolean byDoctor = false;
    boolean byLocation = false;

    // Labels are matched exactly; unknown labels are ignored.
    for (String option : options)
    {
      if (option.equals("Detailed"))
        detailed = true;
      else if (option.equals("Group by Practitioner"))
        byDoctor = true;
      else if (option.equals("Order by Location"))
        byLocation = true;
    }

    // Detailed keeps the file given to super and passes both flags on. The summary layout drops
    // byLocation, so options of just {"Order by Location"} give a plain summary with no effect
    // from that option.
    if (detailed)
    {
      dataSource = new LocationDataSource(startDate, endDate, byDoctor, byLocation);
    }
    else
    {
      jasperFile = "reports/LocationSummaryReport.jasper";
      dataSource = new LocationSummaryDataSource(startDate, endDate, byDoctor);
    }
  }

  /**
   * Creates a new instance of LocationReport
   */
  public static final LocationReport createInstance(Date startDate, Date endDate, String[] options, Map<String, Object> parms)
  {
    return new LocationReport(startDate, endDate, options, parms);
  }
}
