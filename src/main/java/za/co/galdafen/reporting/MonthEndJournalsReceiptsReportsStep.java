/*
 * Offers two month-end report actions, a receipt report and a journal report, placed in one action
 * group on this step. Each action sets its options through putValue keys (reportName, groups,
 * checkBoxes, period). Its getReport override scans the checked box labels in pCheckBoxes, turns
 * them into boolean flags and returns a JasperDocument with a matching data source. The step's own
 * component is a logo label built on first request, and accept always returns false.
 */
package za.co.galdafen.reporting;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Step offering the month end Journal and Receipt reports.
 */
final class MonthEndJournalsReceiptsReportsStep extends AbstractUIStep
{
	/**
	 * Generate the Monthly Journal Report
	 */
	private final class JournalReportAction extends ReportOptionsChooserAction
	{
		public JournalReportAction()
		{
			super(MonthEndJournalsReceiptsReportsStep.this);
			putValue(NAME, "<html><body align=\"center\">Monthly <b><u>J</u>ournal</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_J);
			putValue("reportName", "Journal Report");
			putValue("groups", null);
			
			// Set the various check box options for this report
			String[][] checkBoxes = new String[3][3];
			// Each row replaces the inner array preallocated by new String[3][3], so a row's
			// length is set by its literal, not by that allocation.
			checkBoxes[0] = new String[] {
				"Group by Practitioner" };
			checkBoxes[1] = new String[] {
				"Group by User" };
			putValue("checkBoxes", checkBoxes);
			
			// The period is given as a Calendar field constant, here a month.
			putValue("period", Calendar.MONTH);
		}
		
		/*
		 * 
		 * @see za.co.galdafen.reporting.ReportOptionsChooserAction#getReport(java.util.Date,
		 * java.util.Date, java.lang.String[], java.lang.String[],
		 * java.util.Map)
		 */
		@Override
		protected JasperDocument getReport(final Date pStart,
			final Date pEnd, final String[] pGroupBy,
			final String[] pCheckBoxes, final Map<String, Object> parms)
		{
			// Check if we are grouping based on Practitioners or By User
			boolean grouping = false;
			boolean byUser = false;
			// Labels are matched by exact text, so renaming a label in the constructor without
			// changing it here leaves its flag false.
			for(String box : pCheckBoxes)
			{
				if (box.equals("Group by Practitioner")) grouping = true;
				if (box.equals("Group by User")) byUser = true;
			}
			return new JasperDocument(
				"Journal Report",
				"reports/JournalReport.jasper",
				new JournalReportDataSource(parms, grouping, byUser));
		}
	}
	
	/**
	 * Generate the Monthly Receipt Report
	 */
	private final class ReceiptReportAction extends ReportOptionsChooserAction
	{
		public ReceiptReportAction()
		{
			super(MonthEndJournalsReceiptsReportsStep.this);
			putValue(NAME, "<html><body align=\"center\">Monthly <b><u>R</u>eceipt</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_R);
			putValue("reportName", "Receipt Report");
			putValue("groups", null);
			
			// Set the various check box options for this report
			String[][] checkBoxes = new String[3][3];
			checkBoxes[0] = new String[] {
				"Group by Practitioner" };
			checkBoxes[1] = new String[] {
				"Use Date of Service" };
			// The three entries share the [orderGrp] prefix, while getReport tests for the names
			// without it. Order by Date has no flag of its own, so choosing it leaves both
			// ordering flags false.
			checkBoxes[2] = new String[] {
				"Summary", "[orderGrp]Order by Date",
				"[orderGrp]Order by Account No", "[orderGrp]Order by Receipt No" };
			putValue("checkBoxes", checkBoxes);
			
			putValue("period", Calendar.MONTH);
		}
		
		/*
		 * 
		 * @see za.co.galdafen.reporting.ReportOptionsChooserAction#getReport(java.util.Date,
		 * java.util.Date, java.lang.String[], java.lang.String[],
		 * java.util.Map)
		 */
		@Override
		protected JasperDocument getReport(final Date pStart,
			final Date pEnd, final String[] pGroupBy,
			final String[] pCheckBoxes, final Map<String, Object> parms)
		{
			// Check if a summary is required
			boolean summary = false;
			boolean group = false;
			boolean dateOfService = false;
			boolean accountNoOrdered = false;
			boolean receiptNoOrdered = false;
			for(String box : pCheckBoxes)
			{
				// The else-if chain is safe because each label can match only one branch and so
				// sets only one flag.
				if (box.equals("Summary")) summary = true;
				else if (box.equals("Use Date of Service")) dateOfService = true;
				else if (box.equals("Group by Practitioner")) group = true;
				else if (box.equals("Order by Account No")) accountNoOrdered = true;
				else if (box.equals("Order by Receipt No")) receiptNoOrdered = true;
			}
			// Summary takes priority over every other option. For example, ticking Summary, Group
			// by Practitioner and Order by Account No gives ReceiptSummaryReport.jasper with group
			// true and dateOfService false, and the ordering flags are not passed on.
			if (!summary)
			{
				// Check if this is segregated by Practitioner
				if (group)
				{
					return new JasperDocument(
						"Month End Receipt Report",
						"reports/ReceiptReport.jasper",
						new ReceiptReportByDoctorDataSource(parms,
							dateOfService, accountNoOrdered, receiptNoOrdered));
				}
				else
				{
					return new JasperDocument(
						"Month End Receipt Report",
						"reports/ReceiptReport.jasper",
						new ReceiptReportDataSource(parms, dateOfService,
							accountNoOrdered, receiptNoOrdered));
				}
			}
			else
			{
				return new JasperDocument(
					"Month End Receipt Report",
					"reports/ReceiptSummaryReport.jasper",
					new ReceiptSummaryReportDataSource(parms, group,
						dateOfService));
			}
		}
	}
	
	/**
	 * Created lazily by getUI and reused after that.
	 */
	private LogoLabel ui;
	
	/**
	 * @param pTask
	 * @param pFrom
	 */
	public MonthEndJournalsReceiptsReportsStep(final Task pTask,
		final UIStep pFrom)
	{
		super("Month End Journal & Receipt Reports", pTask, pFrom);
		
		ActionGroup actions = new ActionGroup();
		// Actions appear in the order they are added: receipt first, then journal.
		actions.addAction(new ReceiptReportAction()); // Receipt report
		actions.addAction(new JournalReportAction()); // Journal report
		addActionGroup(actions);
	}
	
	/*
	 * 
	 * @see za.co.galdafen.ui.AbstractUIStep#getUI()
	 */
	@Override
	public JComponent getUI()
	{
		if (ui == null)
		{
			// Built only on the first call, so later calls return the same label instance.
			ui = new LogoLabel("mesdim.gif");
		}
		
		return ui;
	}
	
	/*
	 * 
	 * @see za.co.galdafen.oaf.UIStep#accept()
	 */
	@Override
	public boolean accept() throws ValidationException, IOException
	{
		// Always returns false, for every input.
		return false;
	}
}
