package za.co.galdafen.patient.ui;

import java.io.FileNotFoundException;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.patient.Patient;
import za.co.galdafen.reports.JasperDocument;

/**
 * Defines the report representation of the second page of the registration form
 */
@SuppressWarnings("unchecked")
public class RegistrationFormPage2 extends JasperDocument {
	private Patient patient;
	
	public RegistrationFormPage2 (Patient patient) {
		super ("RegistrationForm", "reports/RegistrationFormPage2.jasper");
		this.patient =  patient;
	}

   /**
    * Build and populate the jasper report
    * @throws JRException
    * @throws FileNotFoundException
    */
    public void buildReport() throws JRException, FileNotFoundException {
		// Replaced on every build, unlike the other form documents, so each build reads the
		// patient afresh; a null patient is passed straight through.
		dataSource = new RegistrationFormPage2DataSource(patient); 
		
        super.buildReport();
    }

}
