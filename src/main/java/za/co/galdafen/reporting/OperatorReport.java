/*
 * Builds the operator Jasper report. It writes the heading and practice name into the caller's
 * parameter map, then scans the option strings to choose the detailed or the summary layout and
 * data source, passing the doctor-grouping choice to either one.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

public class OperatorReport extends JasperDocument {
	
	private OperatorReport(Date reportDate, Date reportEndDate, String[] operations, Map<String,Object> parms) {
		super("Operator Report", "reports/DetailedOperatorReport.jasper");
		// The caller's map is kept and filled in place; it must hold "period" as an Integer, as
		// the cast below requires.
		this.parms = parms;
		
		FormatReportHeading heading = new FormatReportHeading(
				"Operator Report for ",
				"\n Operateur Verslag vir ",
			(Integer) parms.get("period"), reportDate, reportEndDate);
		
		this.parms.put("title", heading.getTitle());
		this.parms.put("Incomplete", heading.getIncomplete());
		this.parms.put("practiceName", Practice.getInstance().getName());
		
		boolean detailed = false;
		boolean byDoctor = false;
		// Options are matched exactly; any other string is ignored.
		for (String string : operations) {
			if (string.equals("Detailed")) {
				detailed = true;
			} else if (string.equals("Group by Practitioner")) {
				byDoctor = true;
			}
		}
		
		if (detailed) {
			dataSource = new DetailedOperatorDataSource(reportDate, reportEndDate, byDoctor);
		} else {
			jasperFile = "reports/OperatorReport.jasper";
			dataSource = new OperatorDataSource(reportDate, reportEndDate, byDoctor);
		}
	}
	
	public final static OperatorReport createInstance(Date reportDate,
			Date reportEndDate, String[] operations, Map<String,Object> parms) {

		return new OperatorReport(reportDate, reportEndDate, operations, parms);
	}
}
