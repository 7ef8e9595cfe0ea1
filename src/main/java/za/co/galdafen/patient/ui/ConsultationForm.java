/*
 * Prints a consultation record for one patient from a compiled Jasper template. The first build
 * fills the header parameters (practice name, the practice's notes message and the current time)
 * and a per-patient data source, then hands over to JasperDocument to produce the report.
 */
package za.co.galdafen.patient.ui;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

public class ConsultationForm extends JasperDocument {

    private Patient patient;

    public ConsultationForm(Patient patient) {
        super("ConsultationForm", "reports/ConsultationRecord.jasper");
        this.patient = patient;
    }



    /**
     * Parameters and data source are created only while dataSource is null, so a later build
     * reuses them and its date stays the moment of the first build; a parms map that already
     * exists is left untouched.
     */
    @Override
    public void buildReport() throws JRException, FileNotFoundException {
        if (dataSource == null) {
            if (parms == null) {
            	parms = new HashMap<>(5);

                Practice practice = Practice.getInstance();
                parms.put(
                		"practiceName", practice.getName());
                parms.put(
                        "message", practice.getMessage("MedConsulRecord.Notes"));
                parms.put(
                        "date", new Date());
            }

            dataSource = new ConsultationFormDataSource(patient);

        }
        super.buildReport();
    }

}
