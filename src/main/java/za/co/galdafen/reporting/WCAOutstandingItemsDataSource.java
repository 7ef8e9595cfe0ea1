package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

/**
 * The bill items of workmen's compensation claims, served in the report period, that are not yet
 * paid in full.
 */
public class WCAOutstandingItemsDataSource extends QueryDataSource {

	private static final String[] FIELDS = { "schemeName", "accNo", "patientName", "billNo", "dos", "code",
			"description", "charged", "outstanding" };

	/**
	 * @param groups the groups chosen (none are offered)
	 * @param checkBoxes the options chosen (none are offered)
	 */
	public WCAOutstandingItemsDataSource(Map<String, Object> parameters, Date startDate, Date endDate, String[] groups,
			String[] checkBoxes) {
		// Groups and checkBoxes are accepted but not used.
		super(parameters, "WCAOutstandingItemsReport.GetQueryString", FIELDS, startDate, endDate);
		// The heading has an English prefix and a second-language prefix, each followed by the
		// period.
		heading("WCA Outstanding Bill Items for ", "\n WCA Uitstaande Rekening Items vir ", startDate, endDate);
	}
}
