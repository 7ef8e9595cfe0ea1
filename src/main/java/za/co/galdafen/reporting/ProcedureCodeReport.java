/*
 * Builds the procedure code Jasper report. It reads group, name, code and source list from options
 * and derives the doctor breakdown from reportFlags. It then fills the title, incomplete marker
 * and practice name parameters and gives a ProcedureCodeDataSource the same values.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

public class ProcedureCodeReport extends JasperDocument{
	private String group;
	private String name;
	private String code;
	private String sourceList;
	
	public ProcedureCodeReport(String reportName, Date reportDate, Date reportEndDate, String[] reportFlags, Map<String, Object> options){
		super(reportName, "reports/ProcedureCodeReport.jasper");
		
		// A parameter map is created only if the superclass left none.
		if(this.parms == null){
			this.parms = new HashMap<String, Object>(3);
		}
		
		group = (String) options.get("group");
		name = (String) options.get("name");
		code = (String) options.get("ProcedureCode");
		sourceList = (String) options.get("sourceList");
		
		boolean byDoctor = false;
		// Any flag equal to "By Practitioner" turns on the per-doctor breakdown; other flags are
		// ignored.
		for (String option : reportFlags){
			if (option.equals("By Practitioner")){
				byDoctor = true;
				break;
			}
		}
		
		Doctor doctor = null;

		String forReportStr = "";
		String virReportStr = "";
	
		String reportInput = "";

		// With no group, the first title line is the code and the name, e.g. "A1 Consult".
		// Otherwise it is the group.
		if (group.equals("")) {
			reportInput = code + " " + name + "\n";
			forReportStr = " for ";
			virReportStr = " vir ";
		} else {
			reportInput = group + "\n";
			forReportStr = " for ";
			virReportStr = " vir ";
		}

		FormatReportHeading heading = new FormatReportHeading(forReportStr, virReportStr, (Integer)options.get("period"), reportDate, reportEndDate);
		
		parms.put("title", reportInput + heading.getTitle());
		parms.put("byDoctor", byDoctor);
		parms.put("Incomplete", heading.getIncomplete());
		
		parms.put("practiceName", Practice.getInstance().getName());
		
		dataSource =  new ProcedureCodeDataSource(reportDate, reportEndDate, group, code, sourceList, byDoctor);
	}
	

}
