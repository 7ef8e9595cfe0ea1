/*
 * Builds the diagnosis analysis report. It stores the caller's map as the report parameters and
 * adds a bilingual title, an incomplete-period flag and the practice name. It switches to the
 * per-patient layout when "by Patient" is among the chosen check boxes. It then hands the same
 * dates, choices and map to a PeriodDiagnosisDataSource, which adds its own grouping entries to
 * that map.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

public class PeriodDiagnonsisAnalysisReport extends JasperDocument {

	private PeriodDiagnonsisAnalysisReport(Date startDate, Date endDate, String[] selectedCheckBoxes, Map<String, Object> parms) {
		super("Diagnosis Analysis Report", "reports/PeriodDiagnosisReport.jasper");
		this.parms = parms;
		FormatReportHeading frDate = new FormatReportHeading("Diagnosis Analysis Report for ",
				"\n Analitiese Diagnose Verslag vir ", (Integer) parms.get("period"), startDate, endDate);
		this.parms.put("title", frDate.getTitle());
		this.parms.put("Incomplete", frDate.getIncomplete());
		this.parms.put("practiceName", Practice.getInstance().getName());

		// Only an exact "by Patient" label switches the layout; otherwise the general layout given
		// to the super call stays.
		for (String chkBox : selectedCheckBoxes) {
			if (chkBox.equals("by Patient")) {
				this.jasperFile = "reports/PeriodPatDiagnosisReport.jasper";
				break;
			}
		}

		this.dataSource = new PeriodDiagnosisDataSource(startDate, endDate, selectedCheckBoxes, parms);

	}

	public static final PeriodDiagnonsisAnalysisReport createInstance(Date startDate, Date endDate,
			String[] selectedCheckBoxes, Map<String, Object> parms) {
		return new PeriodDiagnonsisAnalysisReport(startDate, endDate, selectedCheckBoxes, parms);
	}
}
