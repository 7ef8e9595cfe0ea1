/*
 * Builds the assistant fees report from a date range, the chosen check boxes and a parameter map.
 * It adds heading entries to the map and attaches an AssistantFeesDataSource, and callers obtain
 * it only through createInstance.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

public class PeriodAssistantFeesReport extends JasperDocument {

	private PeriodAssistantFeesReport(Date reportDate, Date reportEndDate, String[] selectedCheckBoxes,
			Map<String, Object> parmsMap) {
		super("Assistant Fees Report", "reports/AssistantFeesReport.jasper");
		// The caller's map itself becomes this report's parameters, so the entries put below are
		// also visible to the caller.
		this.parms = parmsMap;
		FormatReportHeading frDate = new FormatReportHeading("Assistant Fees Report for ",
				"\n Assistent Fooie vir ", (Integer) parmsMap.get("period"), reportDate, reportEndDate);
		this.parms.put("title", frDate.getTitle());
		this.parms.put("Incomplete", frDate.getIncomplete());
		this.parms.put("practiceName", Practice.getInstance().getName());
		this.dataSource = new AssistantFeesDataSource(reportDate, reportEndDate, selectedCheckBoxes);
	}

	public static final PeriodAssistantFeesReport createInstance(Date reportDate, Date reportEndDate,
			String[] selectedCheckBoxes, Map<String, Object> parmsMap) {
		return new PeriodAssistantFeesReport(reportDate, reportEndDate, selectedCheckBoxes, parmsMap);
	}
}
