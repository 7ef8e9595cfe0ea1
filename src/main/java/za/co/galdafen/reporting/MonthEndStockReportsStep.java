package za.co.galdafen.reporting;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.printing.DynamicJasperDocument;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * This step will handle the different month end stock reports.
 */
final class MonthEndStockReportsStep extends AbstractUIStep
{
	/**
	 * This class will generate the MonthlyBilled Stock for a particular
	 * period...
	 */
	private final class BilledStockReportAction extends
		ReportOptionsChooserAction
	{
		/**
		 * Generates a instance of this Action
		 * 
		 */
		public BilledStockReportAction()
		{
			super(MonthEndStockReportsStep.this);
			putValue(NAME, "<html><body align=\"center\"> <b>Item to <u>P</u>atient</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_P);
			putValue("reportName", "Monthly Billed Stock Report");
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
			// Only the start date is used. The end date, groups and options are ignored.
			return new BilledStockforMonth(pStart);
		}
	}
	
	/**
	 * This AbstractAction will facilitate the creation of a instance of the
	 * MonthlyItemUsage report
	 */
	private final class ItemReportAction extends ReportOptionsChooserAction
	{
		/**
		 * Creates a instance of the Action
		 */
		public ItemReportAction()
		{
			super(MonthEndStockReportsStep.this);
			putValue(NAME, "<html><body align=\"center\"><b><u>I</u>tem usage</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_I);
			putValue("reportName", "Month End Item Usage Report");
			putValue("groups", null);
			// This report has no check box options
			putValue("checkBoxes", null);
			putValue("period", Calendar.MONTH);
			// The "parms" entry asks the chooser for an extra input named Medicine and marks it as
			// required. getReport reads that value back from parms under the same key.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("Medicine", "Medicine");
			map.put("Required", Boolean.TRUE);
			putValue("parms", map);
		}
		
		/*
		 * 
		 * @see za.co.galdafen.reporting.ReportOptionsChooserAction#getReport(java.util.Date,
		 * java.util.Date, java.lang.String[], java.lang.String[], java.util.Map)
		 */
		@Override
		protected JasperDocument getReport(final Date pStart,
			final Date pEnd, final String[] selectedGroups,
			final String[] pCheckBoxes, final Map<String, Object> parms)
		{
			try
			{
				// The chosen value is turned into a string and looked up as a Medicine. A cache
				// failure is reported to the user and logged.
				return MonthlyItemUsageReport.createInstance(pStart,
					Medicine.getMedicine(SQLUtils.fieldToString(parms
						.get("Medicine"))), parms);
				
			}
			catch (CacheException e)
			{
				Application.showError(e.getMessage());
				LogUtils.logException(e);
				// When the lookup fails, null is returned instead of a document.
				return null;
			}
		}
	}
	
	/**
	 * This AbstractAction will faciltate the building of the Stock Usage Report
	 */
	private final class StockUsageReportAction extends
		ReportOptionsChooserAction
	{
		/*
		 * Generate the Stock Usage Report
		 */
		public StockUsageReportAction()
		{
			super(MonthEndStockReportsStep.this);
			putValue(NAME, "<html><body align=\"center\">Monthly <b>Stock <u>U</u>sage</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_U);
			putValue("reportName", "Monthly Stock Usage Report");
			
			String[] groups;
			// The Venue and Operator groupings are offered only when the practice type requires
			// referrals or when additional bill fields are shown. Otherwise, Practitioner is the
			// only grouping.
			if (Practice.getInstance().getType()
				.isReferralRequired() || Practice
				.getInstance().showAdditionalBillFields())
			{
				groups = new String[] {
					"Practitioner", "Venue", "Operator" };
			}
			else
			{
				groups = new String[] {
					"Practitioner" };
			}
			
			putValue("groups", groups);
			
			// This report has no check box options
			putValue("checkBoxes", null);
			
			putValue("period", Calendar.MONTH);
		}// StockUsageReportAction
		
		/*
		 * 
		 * @see za.co.galdafen.reporting.ReportOptionsChooserAction#getReport(java.util.Date,
		 * java.util.Date, java.lang.String[], java.lang.String[], java.util.Map)
		 */
		@Override
		protected JasperDocument getReport(final Date pStart,
			final Date pEnd, final String[] selectedGroup,
			final String[] pCheckBoxes, final Map<String, Object> parms)
		{
			// The selected groups and check boxes go to the data source. The layout is built at
			// run time from the jrxml template and not from a precompiled .jasper file.
			StockUsageDataSource usageDs = new StockUsageDataSource(parms,
				selectedGroup, pCheckBoxes);
			DynamicJasperDocument doc = new DynamicJasperDocument(
				"reports/StockUsageReport.jrxml", usageDs);
			return doc.buildDocument();
		}
		
	}
	
	/**
	 * Generate the Stock Schedule 6 Report
	 */
	private final class StockSchedule6ReportAction extends
		ReportOptionsChooserAction
	{
		public StockSchedule6ReportAction()
		{
			super(MonthEndStockReportsStep.this);
			putValue(NAME, "<html><body align=\"center\"><b><u>S</u>cheduled Drugs</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_S);
			putValue("reportName", "Month End Scheduled Drugs Report");
			putValue("groups", null);
			// This report has no check box options
			putValue("checkBoxes", null);
			putValue("period", Calendar.MONTH);
			
			// These keys ask the chooser for a start and end schedule value, which are then passed
			// to the data source and the document through parms.
			Map<String, Object> parmsNames = new HashMap<String, Object>();
			parmsNames.put("StartSchedule", "StartSchedule");
			parmsNames.put("EndSchedule", "EndSchedule");
			putValue("parms", parmsNames);
			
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
			// This is the only report here whose data source receives the period start and end
			// dates directly.
			return new JasperDocument("Month End Scheduled Drugs Report",
				"reports/StockScheduleReport.jasper",
				new StockScheduleDataSource(pStart, pEnd, parms), parms);
		}
	}
	
	private LogoLabel ui;
	
	/**
	 * Creates a instance of this Step
	 * 
	 * @param pTask
	 * @param pFrom
	 */
	public MonthEndStockReportsStep(final Task pTask, final UIStep pFrom)
	{
		super("Month End Stock Reports", pTask, pFrom);
		ActionGroup actions = new ActionGroup();
		// All four stock reports are placed in a single action group, in this order.
		actions.addAction(new StockUsageReportAction()); // Stock
															// Usage Report
		actions.addAction(new StockSchedule6ReportAction()); // Stock Schedules
		// The item usage action relies on the required Medicine parameter set in its constructor.
		actions.addAction(new ItemReportAction());
		actions.addAction(new BilledStockReportAction());
		addActionGroup(actions);
	}
	
	/*
	 * 
	 * @see za.co.galdafen.ui.AbstractUIStep#getUI()
	 */
	@Override
	public JComponent getUI()
	{
		// The logo label is built once, on first use, and the same instance is returned after
		// that.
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
}
