package za.co.galdafen.reporting;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.utils.validation.ValidationException;

/*
 * Step that deals with the generation of the month end reports. An action is
 * created for each of the reports and displayed for the user to choose.
 */
final class MonthEndReportsStep extends AbstractUIStep
{
	/**
	 * This action will enable the creation of the Assistant Fees Report...
	 */
	private final class AssistantFeesReportAction extends ReportOptionsChooserAction
	{
		/**
		 * Creates a instance of the Action
		 * 
		 */
		public AssistantFeesReportAction()
		{
			// The check box rows, the reportName, the groups and the period are read by the
			// chooser through these keys.
			super(MonthEndReportsStep.this);
			putValue(NAME, "<html><body align=\"center\"><b>Assistant <u>F</u>ees</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_F);
			putValue("reportName", "Assistant Fees Report");
			putValue("groups", null);
			// Set the various check box options for this report
			String[][] checkBoxes = new String[2][1];
			checkBoxes[0] = new String[] {
				"Show reversed bills"
			};
			checkBoxes[1] = new String[] {
				"By date of service"
			};
			putValue("checkBoxes", checkBoxes);
			// The period is given as the raw int 5, not as a named Calendar constant like the
			// other actions use.
			putValue("period", 5);
		}
		
		/*
		 * @see
		 * za.co.galdafen.reporting.ReportOptionsChooserAction#getReport(java.
		 * util.Date, java.util.Date, java.lang.String[], java.lang.String[],
		 * java.util.Map)
		 */
		@Override
		protected JasperDocument getReport(final Date pStart,
			final Date pEnd, final String[] pGroupBy,
			final String[] pCheckBoxes, final Map<String, Object> parms)
		{
			// The check box selections are passed to the factory as they are, with no
			// interpretation here.
			return PeriodAssistantFeesReport.createInstance(pStart, pEnd, pCheckBoxes, parms);
			
		}
	}
	
	/**
	 * Generate the Claim Status Report
	 */
	private final class ClaimStatusReportAction extends ReportOptionsChooserAction
	{
		/**
		 * Creates a instance of the Action
		 */
		public ClaimStatusReportAction()
		{
			super(MonthEndReportsStep.this);
			putValue(NAME, "<html><body align=\"center\"><b><u>C</u>laim Status</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_C);
			putValue("reportName", "Monthly Claim Status Report");
			putValue("groups", null);
			// This report has no check box options
			putValue("checkBoxes", null);
			putValue("period", Calendar.MONTH);
		}
		
		/*
		 * 
		 * @see za.co.galdafen.reporting.ReportOptionsChooserAction#getReport(java.util.Date,
		 * java.util.Date, java.lang.String[], java.lang.String[], java.util.Map)
		 */
		@Override
		protected JasperDocument getReport(final Date pStart,
			final Date pEnd, final String[] pGroupBy,
			final String[] pCheckBoxes, final Map<String, Object> parms)
		{
			// This report also passes parms to the document, while most of the other reports pass
			// them only to the data source.
			return new JasperDocument("Claim Status Report",
				"reports/ClaimStatus.jasper", new ClaimStatusReportDataSource(parms), parms);
			
		}
	}
	
	/**
	 * Generate the Debit Note Report
	 */
	private final class DebitNoteReportAction extends ReportOptionsChooserAction
	{
		public DebitNoteReportAction()
		{
			super(MonthEndReportsStep.this);
			putValue(NAME, "<html><body align=\"center\"><b><u>D</u>ebit Note</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_D);
			putValue("reportName", "Monthly Debit Notes Report");
			putValue("groups", null);
			// Set the various check box options for this report
			String[][] checkBoxes = new String[1][1];
			checkBoxes[0] = new String[] {
				"Show Notes" };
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
			// The raw check box selections are handed to the data source, which decides what "Show
			// Notes" does.
			return new JasperDocument("Debit Note Report",
				"reports/DebitNoteReport.jasper", new DebitNoteDataSource(
					parms, pCheckBoxes));
		}
	}
	
	/**
	 * Provide access to the Journal and Receipt Reports
	 */
	private final class MonthEndJournalReceiptReportAction extends
		AbstractAction
	{
		/**
		 * This is a plain action, not a report chooser. It opens a sub-step instead of building a
		 * report.
		 */
		public MonthEndJournalReceiptReportAction()
		{
			putValue(NAME,
				"<html><body align=\"center\"><b>Journal </b>and <b><u>R</u>eceipt</b><br>Reports</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_R);
		}
		
		@Override
		public void actionPerformed(final ActionEvent pE)
		{
			// The new step receives this step as its origin, which gives it a step to go back to.
			getMainFrame().setUiStep(
				new MonthEndJournalsReceiptsReportsStep(task,
					MonthEndReportsStep.this));
		}
	}
	
	/**
	 * Show the stock Reports...
	 */
	private final class MonthEndStockReportAction extends AbstractAction
	{
		public MonthEndStockReportAction()
		{
			putValue(NAME, "<html><body align=\"center\"><b>St<u>o</u>ck </b>Reports</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_O);
		}
		
		/*
		 * 
		 * @see
		 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
		 * )
		 */
		@Override
		public void actionPerformed(final ActionEvent pE)
		{
			getMainFrame().setUiStep(
				new MonthEndStockReportsStep(task,
					MonthEndReportsStep.this));
		}
		
	}
	
	/**
	 * Use this AbstractAction to provide the option for a user to access the
	 * Referred Patients Report...
	 */
	private final class ReferredPatientsReportAction extends
		ReportOptionsChooserAction
	{
		/**
		 * Creates the instane of the action for building the report...
		 */
		public ReferredPatientsReportAction()
		{
			super(MonthEndReportsStep.this);
			putValue(NAME, "<html><body align=\"center\"><b>Referred <u>P</u>atients</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_P);
			putValue("reportName", "Monthly Referred Patients Report");
			putValue("groups", null);
			// This report has no check box options
			putValue("checkBoxes", null);
			putValue("period", Calendar.MONTH);
		}
		
		/*
		 * @see
		 * za.co.galdafen.reporting.ReportOptionsChooserAction#getReport(java.
		 * util.Date, java.util.Date, java.lang.String[], java.lang.String[],
		 * java.util.Map)
		 */
		@Override
		protected JasperDocument getReport(final Date pStart,
			final Date pEnd, final String[] pGroupBy,
			final String[] pCheckBoxes, final Map<String, Object> parms)
		{
			return new JasperDocument("Referred Patients Report",
				"reports/ReferredPatientsReport.jasper",
				new ReferredPatientsDataSource(parms));
		}
		
	}
	
	private LogoLabel ui;
	
	/**
	 * Creates a instance of the MonthEndReportsStep
	 * 
	 * @param pTask
	 * @param pFrom
	 */
	public MonthEndReportsStep(final String pTask, final UIStep pFrom)
	{
		// The actions are added one group per report, so each report appears as its own button
		// group.
		super("Month End Reports", pTask, pFrom);
		
		ActionGroup actions = new ActionGroup();
		// The monthly billing group is always added, whatever the Cutdown setting.
		actions.addAction(new MonthlyBillingReportsAction()); // Access
																// allowed
																// to sub
																// reports
		addActionGroup(actions);
		
		// A missing Cutdown parameter counts the same as a value starting with "false". Any other
		// value hides this group. The same test guards the stock, assistant fees and referred
		// patients groups, but the claim status and debit note groups are always shown.
		if (Parameters.getString("Cutdown") == null
			|| Parameters.getString("Cutdown")
				.startsWith("false"))
		{
			actions = new ActionGroup();
			// Both this action and the receipt action in the sub-step use the R mnemonic. They do
			// not clash because they appear on different steps.
			actions.addAction(new MonthEndJournalReceiptReportAction()); // Jouranl
																			// and
																			// Receipt
																			// Reports
			addActionGroup(actions);
		}
		
		// The claim status and debit note groups are added without any Cutdown check.
		actions = new ActionGroup(); // Claim Status Report
		actions.addAction(new ClaimStatusReportAction());
		addActionGroup(actions);
		
		actions = new ActionGroup();
		actions.addAction(new DebitNoteReportAction()); // Debit note report
		addActionGroup(actions);
		
		if (Parameters.getString("Cutdown") == null
			|| Parameters.getString("Cutdown")
				.startsWith("false"))
		{
			actions = new ActionGroup();
			actions.addAction(new MonthEndStockReportAction()); // Stock
																// reports
			addActionGroup(actions);
		}
		
		if (Parameters.getString("Cutdown") == null
			|| Parameters.getString("Cutdown")
				.startsWith("false"))
		{
			actions = new ActionGroup();
			actions.addAction(new AssistantFeesReportAction()); // Assistant
																// fees
																// report
			addActionGroup(actions);
		}
		
		if (Parameters.getString("Cutdown") == null
			|| Parameters.getString("Cutdown")
				.startsWith("false"))
		{
			actions = new ActionGroup();
			actions.addAction(new ReferredPatientsReportAction()); // Referred
																	// patients
																	// report
			addActionGroup(actions);
		}
		
	}
	
	/*
	 * 
	 * @see za.co.galdafen.ui.AbstractUIStep#getUI()
	 */
	@Override
	public JComponent getUI()
	{
		// The label is created lazily on the first call and cached in the ui field.
		if (ui == null)
		{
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
		return false;
	}
	
	/**
	 * Grants access to the sub-reportstep of Monthly Billing Reports
	 */
	private final class MonthlyBillingReportsAction extends AbstractAction
	{
		public MonthlyBillingReportsAction()
		{
			putValue(NAME, "<html><body align=\"center\"><b><u>M</u>onthly Billing</b><br>Reports</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_M);
		}
		
		/**
		 * Launches the new Step
		 * 
		 * @param pE
		 * 
		 */
		@Override
		public void actionPerformed(final ActionEvent pE)
		{
			// Like the other sub-step actions, this passes the shared task along and sets this
			// step as the origin.
			getMainFrame().setUiStep(
				new MonthlyBillingReportsStep(task,
					MonthEndReportsStep.this));
		}// actionPerformed
	}// MonthlyBillingReportsAction
}
