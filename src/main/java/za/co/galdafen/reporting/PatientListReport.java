/*
 * Sets up the patient list report with a fixed title, the current date, a PatientListDataSource
 * and Excel export turned on.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.reports.JasperDocument;

public class PatientListReport extends JasperDocument {

    public PatientListReport() {
        super("Patient List", "reports/PatientList.jasper");
        // Always starts from a fresh parameter map, replacing any inherited one.
        parms = new HashMap<String, Object>();
        parms.put("title", "Patient List");
        parms.put("date", new Date());
        dataSource = new PatientListDataSource();
        supportsExcel = true;
    }

    /**
     * Each call returns a new report.
     */
    public static final PatientListReport createInstance(Map<String, Object> parameters) {
        return new PatientListReport();
    }
}
