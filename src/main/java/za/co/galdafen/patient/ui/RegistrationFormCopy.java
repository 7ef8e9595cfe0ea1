/*
 * Describes the filled-in registration form report for one patient: buildReport supplies practice
 * details as report parameters and a data source built from the patient, then defers to
 * JasperDocument.
 */
package za.co.galdafen.patient.ui;

import java.io.FileNotFoundException;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

/**
 * Implements the report representation of a patient's filled-in Registration Form
 */

@SuppressWarnings("unchecked")
public class RegistrationFormCopy extends JasperDocument {
	private Patient patient;

	public RegistrationFormCopy (Patient patient) {
		// It shares the RegistrationForm name with the blank form but loads the
		// RegistrationFormCopy layout.
		super ("RegistrationForm", "reports/RegistrationFormCopy.jasper");
		this.patient = patient;
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.reports.JasperDocument#buildReport()
	 */
	public void buildReport() throws JRException, FileNotFoundException {
		// Only a missing data source triggers setup, and parameters set earlier are kept.
		if (dataSource == null) {
			if (parms == null) {
				parms = new HashMap(10);
				Practice p = Practice.getInstance();
				
				parms.put("practiceName", p.getName());
				parms.put("practiceAddress", p.getAddress());
				parms.put("practicePhone", p.getTelNumber());
				parms.put("practiceFax", p.getFax());
				parms.put("practiceEmail", p.getEmail());
				parms.put("practiceNumber", p.getNumber());
			}
			
			dataSource = new RegistrationFormCopyDataSource(patient);
		}
		
		super.buildReport();
	}

}
