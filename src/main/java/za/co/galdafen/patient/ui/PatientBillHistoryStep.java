/*
 * Builds a print-preview step that shows a patient's bill history report. create sets the report's
 * date range and its title, practice and account parameters. It then builds the Jasper document
 * from the report, and only after that wraps the report in a new step.
 * createPatientBillHistoryStep simply delegates to create.
 */
package za.co.galdafen.patient.ui;

import java.util.Date;
import java.util.HashMap;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.printing.PrintPreviewStep;
import za.co.galdafen.reporting.PatientBillHistoryReport;

public class PatientBillHistoryStep extends PrintPreviewStep {
	private static boolean viewOnly;

	public static final PatientBillHistoryStep create(Task task, UIStep uiStep, Patient patient) throws CacheException {
		// One millisecond after the epoch, so the range runs from effectively the start of all
		// history up to now. This from date also goes in as the reportDate parameter.
		Date fromDate = new Date(1);
		Date toDate = new Date();

		HashMap<String, Object> reportParamerters = new HashMap<String, Object>(3);
		reportParamerters.put("reportDate", fromDate);
		reportParamerters.put("title", "Patient Bill History Report");
		reportParamerters.put("practiceName", Practice.getInstance().getName());
		// A null patient, or a patient without an account, gives a null account name.
		reportParamerters.put("accountName", patient == null ? null : (patient.getAccount() == null ? null : patient.getAccount().getName()));

		PatientBillHistoryReport report = new PatientBillHistoryReport(task, fromDate, toDate, reportParamerters, patient);
		new JasperDocumentBuilder(report).buildDocument();
		return new PatientBillHistoryStep(report, task, uiStep, viewOnly, patient);
	}

	/**
	 * Initializes the step with the underlying report, its name, the task and the step.
	 * 
	 * @param report
	 * @param task
	 * @param uiStep
	 * @param viewOnlyFlag
	 * @param patient
	 * @throws CacheException
	 */
	PatientBillHistoryStep(PatientBillHistoryReport report, Task task, UIStep uiStep, boolean viewOnlyFlag, Patient patient) throws CacheException {
		super(report, report.getDocumentName(), task, uiStep);
	}

	public static PatientBillHistoryStep createPatientBillHistoryStep(Task task, UIStep uiStep, Patient patient) throws CacheException {

		return PatientBillHistoryStep.create(task, uiStep, patient);

	}
}
