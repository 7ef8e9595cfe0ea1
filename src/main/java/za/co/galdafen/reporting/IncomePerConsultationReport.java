/*
 * Assembles the Income Per Consultation report. It derives a bilingual title and incomplete marker
 * from the period code in the caller's map. It then reads the doctor and venue options and creates
 * a data source for the date range with those flags.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.utils.SQLUtils;

public class IncomePerConsultationReport extends JasperDocument {

	private IncomePerConsultationReport(Date reportDate, Date endDate, String[] optionArg, Map<String, Object> parms){
		super("Income Per Consultation Report", "reports/IncomePerConsultationReport.jasper");
		
		// this.parms is the report's own map; the parms argument is read only for "period", so it
		// must be non-null.
		if(this.parms == null){
			this.parms = new HashMap<String, Object>(10);
		}
		
		// The period code selects the heading style in FormatReportHeading, for example 2 for a
		// single month.
		int period = SQLUtils.fieldToInt(parms.get("period"));
		
		FormatReportHeading f = new FormatReportHeading("Income Per Consultation Report for ",
														"\n  Inkomste Per Konsultasie Verslag vir ",
														period, reportDate, endDate);
		
		// getTitle must run first because it is what sets the incomplete marker returned by
		// getIncomplete.
		this.parms.put("title", f.getTitle());
		this.parms.put("Incomplete", f.getIncomplete());
		
		this.parms.put("reportDate", new Date());
		this.parms.put("reportEndDate", endDate);
		this.parms.put("startDate", reportDate);
		this.parms.put("practiceName", Practice.getInstance().getName());
		
		boolean byDoctor = false;
		// Options are matched exactly and case-sensitively, and optionArg must not be null; the
		// two flags are independent and may both be set.
		for(String option : optionArg){
			if(option.equals("by Doctor")){
				byDoctor = true;
				break;
			}
		}
		
		
		boolean byVenue = false;
		for(String option : optionArg){
			if(option.equals("by Venue")){
				byVenue = true;
				break;
			}
		}
		
		this.dataSource = new IncomePerConsultationDataSource(reportDate, endDate, byDoctor, byVenue);
	}

	public final static IncomePerConsultationReport createInstance(Date reportDate, Date endDate, String[] optionArg, Map<String, Object> parms) {
		return new IncomePerConsultationReport(reportDate, endDate, optionArg, parms);
	}
}
