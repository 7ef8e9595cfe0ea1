/*
 * Builds the venue report from the caller's parameter map. It adds the title, the incomplete flag
 * and the practice name. It then reads the option strings to choose the design and the grouping
 * before making the data source. Instances come only from createInstance.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

/**
 * The services given at one venue (all venues when none is named), detailed or in summary,
 * optionally per practitioner.
 */
public class VenueReport extends JasperDocument {

	private VenueReport(Date startDate, Date endDate, String[] options, Map<String, Object> parms) {
		super("Venue Report", "reports/VenueReport.jasper");
		// The caller's map is kept, not copied, so the puts below also change the caller's map.
		this.parms = parms;
		FormatReportHeading heading = new FormatReportHeading("Venue Report for ", "\n Lokaal Verslag vir ",
				(Integer) parms.get("period"), startDate, endDate);
		this.parms.put("title", heading.getTitle());
		this.parms.put("Incomplete", heading.getIncomplete());
		this.parms.put("practiceName", Practice.getInstance().getName());

		boolean byDoctor = false;
		for (String option : options) {
			// Options are compared exactly, in any order. Unknown strings are ignored.
			if (option.equals("Detailed")) {
				jasperFile = "reports/DetailedVenueReport.jasper";
			} else if (option.equals("Group by Practitioner")) {
				byDoctor = true;
			}
		}
		dataSource = new DetailedVenueDataSource(startDate, endDate, byDoctor, (String) parms.get("Venue"));
	}

	public static final VenueReport createInstance(Date startDate, Date endDate, String[] options,
			Map<String, Object> parms) {
		return new VenueReport(startDate, endDate, options, parms);
	}
}
