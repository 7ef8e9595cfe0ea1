/*
 * Loads the patients referred to the practice between the parameters' reportDate and
 * reportEndDate, then fills the report heading from the same dates.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

/**
 * The patients referred to the practice in the report period, by referring doctor.
 */
public class ReferredPatientsDataSource extends QueryDataSource {

	/**
	 * Order matters: each field reads the query column at its position here.
	 */
	private static final String[] FIELDS = { "refDrName", "refDrPracNo", "patientName", "accNo", "dos", "billNo" };

	public ReferredPatientsDataSource(Map<String, Object> parameters) {
		super(parameters, "ReferredPatientsReport.GetQueryString", FIELDS, (Date) parameters.get("reportDate"),
				(Date) parameters.get("reportEndDate"));
		heading("Referred Patients Report for ", "\n Verwysde Pasiente Verslag vir ", (Date) parameters.get("reportDate"),
				(Date) parameters.get("reportEndDate"));
	}
}
