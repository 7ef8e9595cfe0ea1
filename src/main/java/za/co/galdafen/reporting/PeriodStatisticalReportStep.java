/*
 * Presents ten period report actions in a step whose panel shows only a logo. Each nested action
 * extends ReportOptionsChooserAction: its constructor stores its setup as Action values under
 * string keys (label, mnemonic, report name, group names, checkbox rows, period), and its
 * getReport override turns the chosen dates, groups, attributes and parms into a JasperDocument.
 * The constructor of the step builds one ActionGroup per action and registers them in a fixed
 * order. The step keeps one piece of state, the logo component, which getUI creates on first use.
 */
package za.co.galdafen.reporting;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.printing.DynamicJasperDocument;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.utils.SQLUtils;

public class PeriodStatisticalReportStep extends AbstractUIStep {

	/**
	 * Builds the scheme statistics document from the dates, ticked attributes and parms; the
	 * groups argument is ignored.
	 */
	private final class SchemeStatisticsReportAction extends
			ReportOptionsChooserAction {

		public SchemeStatisticsReportAction() {
			super(PeriodStatisticalReportStep.this);
			// The letter wrapped in <u> in the HTML label is the same letter as MNEMONIC_KEY on
			// the next line, so a change to one needs the matching change to the other; each
			// action follows this pattern.
			putValue(NAME, "<html><body align=\"center\"><b>Scheme S<u>t</u>atistics</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_T);
			putValue("reportName", "Scheme Statistics Report");
			putValue("groups", null);
			// Each row is an option label followed by a null second entry.
			putValue("checkBoxes", new String[][] { { "by Date of Service", null },
					{ "by Doctor", null }, { "by Administrator", null } });
			// Every action stores the same period value of 5.
			putValue("period", 5);
		}

		@Override
		protected JasperDocument getReport(Date fromDate, Date toDate,
				String[] groups, String[] attributes, Map<String, Object> parms) {
			return PeriodSchemeStatisticsReport.createInstance(fromDate, toDate, attributes, parms);
		}
	}

	/**
	 * Offers seven independent "by ..." options and forwards the ticked attributes to the
	 * procedure analysis factory.
	 */
	private final class ProcedureAnalysisReportAction extends
			ReportOptionsChooserAction {

		public ProcedureAnalysisReportAction() {
			super(PeriodStatisticalReportStep.this);
			putValue(NAME, "<html><body align=\"center\"><b>Procedure <u>A</u>nalysis</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_A);
			putValue("reportName", "Procedure Analysis Report");
			putValue("groups", null);
			putValue("checkBoxes", new String[][] { { "by Date of Service", null },
					{ "by Doctor", null }, { "by Account Type", null },
					{ "by Place of Service", null }, { "by Venue", null },
					{ "by Operator", null }, { "by RefDr", null } });

			putValue("period", 5);
		}

		@Override
		protected JasperDocument getReport(Date fromDate, Date toDate,
				String[] groups, String[] attributes, Map<String, Object> parms) {
			return PeriodProcedureAnalysisReport.createInstance(fromDate, toDate,
					attributes, parms);
		}
	}

	private final class DiagnosisReportAction extends
			ReportOptionsChooserAction {

		public DiagnosisReportAction() {
			super(PeriodStatisticalReportStep.this);
			putValue(NAME, "<html><body align=\"center\"><b>Dia<u>g</u>nosis Analysis</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_G);
			putValue("reportName", "Diagnosis Analysis Report");
			putValue("groups", null);
			putValue("checkBoxes", new String[][] { { "by Date of Service", null },
					{ "by Doctor", null }, { "by Account Type", null }, { "by Patient", null } });
			// This is the only action that stores a "parms" value: a fresh single-entry map
			// created for each action instance.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("Diagnosis", "Diagnosis");

			putValue("parms", map);
			putValue("period", 5);
		}

		@Override
		protected JasperDocument getReport(Date fromDate, Date toDate,
				String[] groups, String[] attributes, Map<String, Object> parms) {
			return PeriodDiagnonsisAnalysisReport.createInstance(fromDate, toDate,
					attributes, parms);
		}
	}

	/**
	 * This is the only action whose "groups" value is non-null. Its getReport chooses between two
	 * report templates.
	 */
	private final class ScriptAnalysisReportAction extends
			ReportOptionsChooserAction {

		public ScriptAnalysisReportAction() {
			super(PeriodStatisticalReportStep.this);
			putValue(NAME, "<html><body align=\"center\"><b><u>S</u>cript Analysis</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_S);
			putValue("reportName", "Script Analysis Report");
			putValue("groups", new String[] { "Practitioner", "Scheme", "Script" });
			putValue("checkBoxes",
					new String[][] { { "Detailed", null }, { "by Date of Service", null } });

			putValue("period", 5);
		}

		@Override
		protected JasperDocument getReport(Date fromDate, Date toDate,
				String[] groups, String[] attributes, Map<String, Object> parms) {
			// Scans the attributes for "Detailed" in any position and stops at the first match. An
			// enhanced for loop over a null array throws NullPointerException, so attributes must
			// be non-null here, even when nothing is ticked.
			boolean detailed = false;
			for (String attribute : attributes) {
				if (attribute.equals("Detailed")) {
					detailed = true;
					break;
				}
			}
			// Both branches pass parms, groups and attributes through unchanged and differ only in
			// data source class and template path. For example, attributes {"by Date of Service",
			// "Detailed"} select DetailedScriptAnalysisReport.jrxml, while {"by Date of Service"}
			// alone selects PeriodScriptAnalysisReport.jrxml.
			if (detailed) {
				DetailedScriptAnalysisDataSource ds = new DetailedScriptAnalysisDataSource(
						parms, groups, attributes);
				DynamicJasperDocument dj = new DynamicJasperDocument(
						"reports/DetailedScriptAnalysisReport.jrxml", ds);
				return dj.buildDocument();
			} else {
				PeriodScriptAnalysisDataSource ds = new PeriodScriptAnalysisDataSource(
						parms, groups, attributes);
				DynamicJasperDocument dj = new DynamicJasperDocument(
						"reports/PeriodScriptAnalysisReport.jrxml", ds);
				return dj.buildDocument();
			}
		}
	}

	private final class MedAidPaymentsReportAction extends
			ReportOptionsChooserAction {

		public MedAidPaymentsReportAction() {
			super(PeriodStatisticalReportStep.this);
			putValue(NAME, "<html><body align=\"center\"><b><u>M</u>ed Aid Payments</b><br>Analysis</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_M);
			// This is the only action that sets the "medAidPaymentReport" flag.
			putValue("medAidPaymentReport", true);
			putValue("reportName", "Med Aid Payments Report");
			putValue("groups", null);
			// No checkbox rows are offered, and getReport uses only the dates and parms.
			putValue("checkBoxes", (String[][]) null);
			putValue("period", 5);
		}

		@Override
		protected JasperDocument getReport(Date fromDate, Date toDate,
				String[] groups, String[] attributes, Map<String, Object> parms) {
			return new MedAidPaymentAnalysis(fromDate, toDate, parms);
		}
	}

	/**
	 * Has no checkbox rows, yet still forwards attributes to the BillsReport constructor.
	 */
	private final class BillsReportAction extends ReportOptionsChooserAction {

		public BillsReportAction() {
			super(PeriodStatisticalReportStep.this);
			putValue(NAME, "<html><body align=\"center\"><b>B<u>i</u>lls </b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_I);
			putValue("reportName", "Bills Report");
			putValue("groups", null);
			putValue("checkBoxes", (String[][]) null);
			putValue("period", 5);
		}

		@Override
		protected JasperDocument getReport(Date fromDate, Date toDate,
				String[] groups, String[] attributes, Map<String, Object> parms) {
			return new BillsReport(fromDate, toDate, attributes, parms);
		}
	}

	private final class PatientBilledReportAction extends
			ReportOptionsChooserAction {

		public PatientBilledReportAction() {
			super(PeriodStatisticalReportStep.this);
			putValue(NAME, "<html><body align=\"center\"><b><u>P</u>atients Billed</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_P);
			putValue("reportName", "Patients Billed Report");
			putValue("groups", null);
			// These rows have four entries instead of two. In the last row the first entry is an
			// empty string, and the three order choices share the "[orderGrp]" prefix.
			putValue("checkBoxes", new String[][] { { "Detailed", null, null, null },
					{ "Use Date of Service", null, null, null }, { "Group by Doctor", null, null, null },
					{ "Group by Scheme", null, null, null },
					new String[] { "",
							"[orderGrp]Order by Account No",
							"[orderGrp]Order by Patient Name",
							"[orderGrp]Order by Bill No" } });
			putValue("period", 5);
		}

		@Override
		protected JasperDocument getReport(Date fromDate, Date toDate,
				String[] groups, String[] attributes, Map<String, Object> parms) {
			return PatientStatisticsReport.createInstance(fromDate, toDate,
					attributes, parms);
		}
	}

	/**
	 * Offers "by Doctor" and "by Venue" options and passes the ticked ones to the income per
	 * consultation factory.
	 */
	private final class IncomePerConsultationReportAction extends
			ReportOptionsChooserAction {

		public IncomePerConsultationReportAction() {
			super(PeriodStatisticalReportStep.this);
			putValue(NAME, "<html><body align=\"center\"><b>I<u>n</u>come</b> per<br><b>Consultation</b> Report</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_N);
			putValue("reportName", "Income Per Consultation Report");
			putValue("groups", null);
			putValue("checkBoxes", new String[][] {{"by Doctor", null },{ "by Venue", null }});
			putValue("period", 5);
		}

		@Override
		protected JasperDocument getReport(Date fromDate, Date toDate,
				String[] groups, String[] attributes, Map<String, Object> parms) {
			return IncomePerConsultationReport.createInstance(fromDate, toDate, attributes, parms);
		}
	}

	/**
	 * Offers a single "by Doctor" option.
	 */
	private final class BilledItemsBySchemeReportAction extends
			ReportOptionsChooserAction {

		public BilledItemsBySchemeReportAction() {
			super(PeriodStatisticalReportStep.this);
			putValue(NAME, "<html><body align=\"center\"><b>Bill<u>e</u>d By Scheme </b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_E);
			putValue("reportName", "Billed Items By Scheme Report");
			putValue("groups", null);
			putValue("checkBoxes", new String[][] {{"by Doctor", null }});
			putValue("period", 5);
		}

		@Override
		protected JasperDocument getReport(Date fromDate, Date toDate,
				String[] groups, String[] attributes, Map<String, Object> parms) {
			return BilledItemsSummaryBySchemeReport.createInstance(fromDate, toDate, attributes, parms);
		}
	}

	private final class Period0181HReportAction extends
			ReportOptionsChooserAction {

		public Period0181HReportAction() {
			super(PeriodStatisticalReportStep.this);
			putValue(NAME, "<html><body align=\"center\"><b>0181<u>H</u> Report</b></body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_H);
			putValue("reportName", "0181H Report");
			putValue("groups", null);
			putValue("checkBoxes", (String[][]) null);
			putValue("period", 5);
		}

		@Override
		protected JasperDocument getReport(Date fromDate, Date toDate,
				String[] groups, String[] attributes, Map<String, Object> parms) {
			// This is the only getReport that reads a value out of parms: the "period" entry is
			// converted with SQLUtils.fieldToInt. A null parms map would throw
			// NullPointerException here. Attributes and groups are not used.
			return Period0181HReport.createInstance(fromDate, toDate, SQLUtils
					.fieldToInt(parms.get("period")));
		}
	}

	/**
	 * Stays null until the first getUI call and is then reused.
	 */
	private LogoLabel ui;

	/**
	 * Each action gets its own ActionGroup. The order of the addActionGroup calls fixes the order
	 * in which the ten groups are registered, from scheme statistics through to 0181H.
	 */
	protected PeriodStatisticalReportStep(Task parentTask, UIStep nextStep) {
		super("Monthly Statistical Reports", parentTask, nextStep);

		ActionGroup ag = new ActionGroup();
		ag.addAction(new SchemeStatisticsReportAction());
		addActionGroup(ag);

		ag = new ActionGroup();
		ag.addAction(new ProcedureAnalysisReportAction());
		addActionGroup(ag);

		ag = new ActionGroup();
		ag.addAction(new DiagnosisReportAction());
		addActionGroup(ag);

		ag = new ActionGroup();
		ag.addAction(new ScriptAnalysisReportAction());
		addActionGroup(ag);

		ag = new ActionGroup();
		ag.addAction(new MedAidPaymentsReportAction());
		addActionGroup(ag);

		ag = new ActionGroup();
		ag.addAction(new BillsReportAction());
		addActionGroup(ag);

		ag = new ActionGroup();
		ag.addAction(new PatientBilledReportAction());
		addActionGroup(ag);

		ag = new ActionGroup();
		ag.addAction(new IncomePerConsultationReportAction());
		addActionGroup(ag);
		
		ag = new ActionGroup();
		ag.addAction(new BilledItemsBySchemeReportAction());
		addActionGroup(ag);

		ag = new ActionGroup();
		ag.addAction(new Period0181HReportAction());
		addActionGroup(ag);
	}

	@Override
	public boolean accept() throws IOException {
		// Always returns false, whatever the state of the step.
		return false;
	}

	@Override
	public JComponent getUI() {
		// The first call creates the LogoLabel with the image name "mesdim.gif". Every later call
		// returns that same instance, so repeated calls do not build new components.
		if (ui == null) {
			ui = new LogoLabel("mesdim.gif");
		}
		return ui;
	}

}
