/*
 * A JasperDocument that renders one service response using ServiceResponseReport.jasper. The
 * constructor puts the practice name and the folder of the subreport into the report parameters.
 * buildReport creates a ServiceResponseDataSource the first time it runs, builds it, copies its
 * XML sources into the parameters, and then hands off to the inherited report build.
 */
package za.co.galdafen.reporting;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.oaf.services.ServiceResponse;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.utils.Utils;

public class ServiceResponseReport extends JasperDocument {

	private ServiceResponse serviceResponse;
	
	public ServiceResponseReport(ServiceResponse response) {
		super("Service response","reports/ServiceResponseReport.jasper");
		this.serviceResponse = response;
		if (parms == null) {
			parms = new HashMap<String, Object>(3);
		}
		parms.put("practiceName", Practice.getInstance().getName());
		// The sub-report.jasper needs to be located where ever we will load the parent report from.
		parms.put("SUBREPORT_DIR", new File(Utils.getApplicationFolder(),"reports").getAbsolutePath() + "/"); 
	}
	
	@Override
	public void buildReport() throws JRException, FileNotFoundException {
		// The data source is built only once; later calls reuse it along with the parameters it
		// added.
		if (dataSource == null) {
			ServiceResponseDataSource msds = new ServiceResponseDataSource(serviceResponse);
			// build must run before addParameters, or the response and request sources placed in
			// parms are null.
			msds.build();
			msds.addParameters(parms);
			dataSource = msds;	
		}
		super.buildReport();
	}	

}
