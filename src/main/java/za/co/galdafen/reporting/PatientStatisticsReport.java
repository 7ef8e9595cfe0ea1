/*
 * Chooses between the summary and the detailed patients-billed report. It writes the heading, the
 * incomplete flag and the practice name into the caller's parameter map. When Detailed is among
 * the check boxes it switches to the detailed layout with a DetailedPatientsBilledDataSource;
 * otherwise it uses a PatientStatisticsDataSource.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

public class PatientStatisticsReport extends JasperDocument {

    private PatientStatisticsReport(Date startDate, Date endDate, String[] checkBoxes, Map<String, Object> parms) {
        super("Patients Billed Statistics Report", "reports/PatientStatisticsReport.jasper");
        // The caller's map is used directly, so the entries added below are visible to the caller.
        // It must not be null, and a period entry, if present, must be an Integer.
        this.parms = parms;

        // FormatReportHeading combines the period and the date range into the title and the
        // incomplete flag.
        FormatReportHeading header = new FormatReportHeading("Patients Billed Report for ",
                "\n Pasiente Verslag vir ", (Integer) parms.get("period"), startDate, endDate);

        this.parms.put("title", header.getTitle());
        this.parms.put("Incomplete", header.getIncomplete());
        this.parms.put("practiceName", Practice.getInstance().getName());

        boolean detailed = false;
        // Only the exact label Detailed switches the layout. The same check boxes go on to
        // whichever data source is chosen.
        for (String checkBox : checkBoxes) {
            if (checkBox.equals("Detailed")) {
                detailed = true;
                break;
            }
        }
        if (detailed) {
            jasperFile = "reports/DetailedPatientsBilledReport.jasper";
            dataSource = new DetailedPatientsBilledDataSource(startDate, endDate, checkBoxes, parms);
        } else {
            dataSource = new PatientStatisticsDataSource(startDate, endDate, checkBoxes, parms);
        }
    }

    /**
     * Each call builds a new report and data source from the given arguments.
     */
    public static final PatientStatisticsReport createInstance(Date startDate, Date endDate, String[] checkBoxes,
                                                               Map<String, Object> parameters) {
        return new PatientStatisticsReport(startDate, endDate, checkBoxes, parameters);
    }

}
