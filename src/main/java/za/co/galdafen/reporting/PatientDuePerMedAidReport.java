/*
 * Sets up the patient-due-per-medical-aid report. It fills the report parameters with a fixed
 * title, the practice name and the current time, and attaches a PatientDuePerMedAidDataSource.
 * Instances come only from createInstance.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.HashMap;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

public class PatientDuePerMedAidReport extends JasperDocument {

    private PatientDuePerMedAidReport() {
        super("Patient Due Per Medical Aid Report", "reports/PatientDuePerMedAidReport.jasper");

        // An inherited parameter map is kept rather than replaced; 8 is only the initial capacity.
        if (parms == null)
            parms = new HashMap<String, Object>(8);

        parms.put("title", "Patient Due Per Medical Aid Report \n Pasient Verskuldig Per Mediese Fonds Verslag");
        parms.put("practiceName", Practice.getInstance().getName());
        parms.put("reportDate", new Date());
        dataSource = new PatientDuePerMedAidDataSource();
    }

    public static final PatientDuePerMedAidReport createInstance() {
        return new PatientDuePerMedAidReport();
    }
}
