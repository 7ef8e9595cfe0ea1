/*
 * Builds a notes report for one patient around the caller's parameter map. The
 * PatientsNotesDataSource loads its notes here in the constructor, not on the first call to next.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import za.co.galdafen.patient.Patient;
import za.co.galdafen.reports.JasperDocument;

public class PatientNotesReport extends JasperDocument{

    public PatientNotesReport (String title, Date startDate, Date endDate, Map<String, Object> parms, Patient patient) {
        super(title, "reports/PatientNotesReport.jasper");
        this.parms = parms;

        // Building eagerly puts the records in place before the engine asks for rows; next would
        // otherwise build them on its first call.
        dataSource = new PatientsNotesDataSource(startDate, endDate, patient);
        ((PatientsNotesDataSource)dataSource).build();
    }
}
