/*
 * Swing step offering the day-end report buttons, each in its own action group. Three actions only
 * switch the main frame to a sub-step, passing this step as parent. Four extend
 * ReportOptionsChooserAction: they configure themselves through putValue keys (reportName, groups,
 * checkBoxes, period) and build a JasperDocument in getReport. When the Cutdown parameter is set
 * and does not start with "false", the journal/receipt, stock, referred-patient and patients-seen
 * buttons are left out.
 */
package za.co.galdafen.reporting;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.utils.validation.ValidationException;

final class DayEndReportsStep extends AbstractUIStep {

	private LogoLabel ui;

	public DayEndReportsStep(String task, UIStep parent) {
		super(Strings.getString("DayEndReports"), task, parent);

		// Each group holds one action, and the variable is given a new group before every later
		// add so no group is added twice; groups are added in the order of these calls.
		ActionGroup reportTypeGroup = new ActionGroup();
		reportTypeGroup.addAction(new DailyBillingReportsAction());

		addActionGroup(reportTypeGroup);

		// Check if in cutdown mode
		if (Parameters.getString("Cutdown") == null
				|| Parameters.getString("Cutdown").startsWith("false")) {
			// A Cutdown value of null or anything starting with "false" means full mode; a value
			// such as "true" skips this block and the two below.
			reportTypeGroup = new ActionGroup();
			reportTypeGroup.addAction(new JournalReceiptReportsAction());
			addActionGroup(reportTypeGroup);
		}

		reportTypeGroup = new ActionGroup();
		reportTypeGroup.addAction(new ClaimStatusReportAction());
		addActionGroup(reportTypeGroup);

		reportTypeGroup = new ActionGroup();
		reportTypeGroup.addAction(new DebitNoteReportAction());
		addActionGroup(reportTypeGroup);

		// Check if in cutdown mode
		if (Parameters.getString("Cutdown") == null
				|| Parameters.getString("Cutdown").startsWith("false")) {

			reportTypeGroup = new ActionGroup();
			reportTypeGroup.addAction(new StockReportsAction());
			this.addActionGroup(reportTypeGroup);

		}
		// Check if in cutdown mode
		if (Parameters.getString("Cutdown") == null
				|| Parameters.getString("Cutdown").startsWith("false")) {

			reportTypeGroup = new ActionGroup();
			reportTypeGroup.addAction(new ReferredPatientsReportAction());
			addActionGroup(reportTypeGroup);

			reportTypeGroup = new ActionGroup();
			reportTypeGroup.addAction(new TodaysPatientsReportAction());
			addActionGroup(reportTypeGroup);
		}
	}

	/**
	 * Built on first request and reused afterwards.
	 */
	public JComponent getUI() {
		if (this.ui == null) {
			this.ui = new LogoLabel("mesdim.gif");
		}
		return ui;
	}

	public boolean accept() throws ValidationException, IOException {
		return false;
	}

	/**
	 * Offers one check box; its label "Show Notes" must match the text DebitNoteDataSource looks
	 * for, or the notes column stays empty.
	 */
	private final class DebitNoteReportAction extends ReportOptionsChooserAction {

		public DebitNoteReportAction() {
			super(DayEndReportsStep.this);
			putValue(Action.NAME,
					"<html><body align=\"center\"><b><u>D</u>ebit Note</b>"
							+ "<br>Report</body></html>");
			putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_D));
			putValue("reportName", "Day End Debit Note Report");

			// Groupings of patient and the date range in combo boxes.
			putValue("groups", null);

			// Attributes to include in the report.
			String checkBoxes[][] = new String[1][1];
			checkBoxes[0][0] = "Show Notes";

			putValue("checkBoxes", checkBoxes);

			// Day end report, so is only for todays date.
			putValue("period", 0);

		}

		/**
		 * Ignores the dates and groups passed in; the data source reads reportDate, reportEndDate
		 * and period from the parameters map instead.
		 */
		protected JasperDocument getReport(Date startDate, Date endDate,
				String[] groups, String[] checkBoxes,
				Map<String, Object> parameters) {

			return new JasperDocument("Debit Note Report",
					"reports/DebitNoteReport.jasper", new DebitNoteDataSource(
							parameters, checkBoxes));
		}
	}

	private class ClaimStatusReportAction extends ReportOptionsChooserAction {
		public ClaimStatusReportAction() {
			super(DayEndReportsStep.this);
			putValue(Action.NAME,
					"<html><body align=\"center\"><b><u>C</u>laim Status</b>"
							+ "<br>Report</body></html>");
			putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_C));
			putValue("reportName", "Day End Claim Status Report");

			// Groupings of patient and the date range in combo boxes.
			putValue("groups", null);

			// Attributes to include in the report.
			putValue("checkBoxes", null);

			// Day end report, so is only for todays date.
			putValue("period", 0);

		}

		protected JasperDocument getReport(Date startDate, Date endDate,
				String[] groups, String[] checkBoxes,
				Map<String, Object> parameters) {

			// The same parameters map goes to both the data source and the document.
			return new JasperDocument("Claim Status Report",
					"reports/ClaimStatus.jasper", new ClaimStatusReportDataSource(
							parameters), parameters);
		}

	}

	private final class ReferredPatientsReportAction extends
			ReportOptionsChooserAction {

		public ReferredPatientsReportAction() {
			super(DayEndReportsStep.this);
			putValue(Action.NAME,
					"<html><body align=\"center\"><b>Referred <u>P</u>atients</b>"
							+ "<br>Report</body></html>");
			putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_P));
			putValue("reportName", "Day End Referred Patient Report");

			// Groupings of patient and the date range in combo boxes.
			putValue("groups", null);

			// Attributes to include in the report.
			putValue("checkBoxes", null);

			// Day end report, so is only for todays date.
			putValue("period", 0);

		}

		/**
		 * Only the parameters map reaches the data source; the date arguments are ignored.
		 */
		protected JasperDocument getReport(Date startDate, Date endDate,
				String[] groups, String[] checkBoxes,
				Map<String, Object> parameters) {

			return new JasperDocument("Referred Patients Report",
					"reports/ReferredPatientsReport.jasper",
					new ReferredPatientsDataSource(parameters));
		}

	}

	private final class TodaysPatientsReportAction extends
			ReportOptionsChooserAction {

		public TodaysPatientsReportAction() {
			super(DayEndReportsStep.this);
			putValue(Action.NAME,
					"<html><body align=\"center\"><b>Patients seen</b>"
							+ "<br>with O/S Accounts</body></html>");
			putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_L));
			putValue("reportName", "Day End Todays Patients Report");

			// Groupings of patient and the date range in combo boxes.
			putValue("groups", null);

			// Attributes to include in the report.
			putValue("checkBoxes", null);

			// Day end report, so is only for todays date.
			putValue("period", 0);

		}

		protected JasperDocument getReport(Date startDate, Date endDate,
				String[] groups, String[] checkBoxes,
				Map<String, Object> parameters) {

			// Uses only startDate; the liability report sets its own title and practice name
			// instead of using the parameters map.
			return new DailyPatientLiableReport(startDate);
		}

	}

	/**
	 * Plain navigation action with no report options.
	 */
	private class DailyBillingReportsAction extends AbstractAction {

		public DailyBillingReportsAction() {
			putValue(Action.NAME, "<html><body align=\"center\"><b>Billing</b><br>"
							+ "<u>R</u>eports</body></html>");
			putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_R));
		}

		public void actionPerformed(ActionEvent ae) {

			// Replaces the current step with the billing reports step, keeping the task and this
			// step as parent.
			getMainFrame().setUiStep(
					new DailyBillingReportsStep(task, DayEndReportsStep.this));
		}
	}

	private class StockReportsAction extends AbstractAction {

		public StockReportsAction() {
			putValue(Action.NAME, "<html><body align=\"center\"><b>S<u>t</u>ock</b>"
							+ "<br>Reports</body></html>");
			putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_T));
		}

		public void actionPerformed(ActionEvent ae) {

			getMainFrame().setUiStep(
					new StockReportsStep(task, DayEndReportsStep.this));
		}
	}

	private class JournalReceiptReportsAction extends AbstractAction {

		public JournalReceiptReportsAction() {
			putValue(Action.NAME, "<html><body align=\"center\"><b><u>J</u>ournal</b> "
							+ "and <b>Receipt</b>" + "<br>Reports</body></html>");
			putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_J));
		}

		public void actionPerformed(ActionEvent ae) {

			getMainFrame().setUiStep(
					new JournalsReceiptsReportsStep(task, DayEndReportsStep.this));
		}
	}

}
