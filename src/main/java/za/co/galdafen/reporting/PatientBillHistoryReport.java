/*
 * Builds the previous-bills Jasper report for one patient over a date range, titled from the task;
 * it puts the current time into the caller's map as reportDate and builds its data source at once.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import za.co.galdafen.oaf.Task;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.reports.JasperDocument;

public class PatientBillHistoryReport extends JasperDocument {
	
	public PatientBillHistoryReport(Task task, Date startDate, Date endDate, Map<String, Object> parms, Patient patient) {
		
		super(task.getTitle(), "reports/PreviousBillsReport.jasper");
		
		this.parms = parms;
		this.parms.put("reportDate", new Date());
		
		dataSource = new PreviousBillsDataSource(startDate, endDate, patient);
		((PreviousBillsDataSource) dataSource).build();
	}
}
