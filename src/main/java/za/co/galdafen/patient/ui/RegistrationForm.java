/*
 * Describes the blank registration form report: buildReport supplies practice details from the
 * Practice singleton as report parameters, plus a RegistrationFormDataSource, then lets
 * JasperDocument build the report.
 */
package za.co.galdafen.patient.ui;

import java.io.FileNotFoundException;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

/**
 * Implements the Registration Form report representation
 */

@SuppressWarnings("unchecked")
public class RegistrationForm extends JasperDocument {

	public RegistrationForm () {
		super ("RegistrationForm", "reports/RegistrationForm.jasper");
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.reports.JasperDocument#buildReport()
	 */
	public void buildReport() throws JRException, FileNotFoundException {
		// Setup runs only when no data source is set, and parameters already present are kept, so
		// a repeated build reuses them.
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
			
			dataSource = new RegistrationFormDataSource();
		}
		
		super.buildReport();
	}

}
