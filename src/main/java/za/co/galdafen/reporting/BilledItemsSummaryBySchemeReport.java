/*
 * Sets up the billed-items-by-scheme Jasper report. It fills the report parameters with a
 * bilingual title, the completeness flag, the dates and the practice name, then gives the base
 * document a data source for the date range, grouped by doctor when the options ask for it.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.utils.SQLUtils;

public class BilledItemsSummaryBySchemeReport extends JasperDocument {

	private BilledItemsSummaryBySchemeReport(Date startDate, Date endDate, String[] options, Map<String, Object> parms) {
		super("Billed Items Summary By Scheme Report", "reports/BilledItemsSummaryBySchemeReport.jasper");
		if (this.parms == null)
			this.parms = new HashMap<String, Object>(10);
		// The period is read from the caller's map, while all values below go into this.parms,
		// which is created here if the base class left it null.
		int period = SQLUtils.fieldToInt(parms.get("period"));
		FormatReportHeading title = new FormatReportHeading("Billed Items Summary by Scheme Report for ", "\n"
				+ "  Eise Opsommingverslag per Skema vir ", period, startDate, endDate);
		this.parms.put("title", title.getTitle());
		this.parms.put("Incomplete", title.getIncomplete());
		this.parms.put("reportDate", new Date());
		this.parms.put("reportEndDate", endDate);
		this.parms.put("startDate", startDate);
		this.parms.put("practiceName", Practice.getInstance().getName());

		boolean byDoctor = false;
		for (String string : options) {
			// Only an exact, case-sensitive match on this option turns on doctor grouping.
			if (string.equals("by Doctor")) {
				byDoctor = true;
				break;
			}
		}

		dataSource = new BilledItemsSummaryBySchemeDataSource(startDate, endDate, byDoctor);

	}

	public static final BilledItemsSummaryBySchemeReport createInstance(Date startDate, Date endDate, String[] options, Map<String,Object> parms) {

		return new BilledItemsSummaryBySchemeReport(startDate, endDate, options, parms);

	}

}
