/*
 * Builds the drug usage Jasper report. The medicine code is put into the caller's parameter map,
 * so the map must not be null, and with the two dates it also feeds the query. The heading gets
 * English and Afrikaans title prefixes and the dates.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import za.co.galdafen.reports.JasperDocument;

/**
 * The patients a medicine was dispensed or billed to between two dates.
 */
public class DrugUsageReport extends JasperDocument {

	private static final String[] FIELDS = { "tranDate", "accNo", "patientName", "doctor", "qty", "charged" };

	public DrugUsageReport(String name, Date from, Date to, Map<String, Object> parms, String medicineCode) {
		super(name, "reports/DrugUsageReport.jasper");
		this.parms = parms;
		parms.put("medicineCode", medicineCode);
		dataSource = new QueryDataSource(parms, "DrugUsageReport.GetQueryString", FIELDS, from, to, medicineCode)
				.heading("Drugs Used By Report for ", "\n Medisyne Gebruik Verslag vir ", from, to);
	}
}
