/*
 * Presents the day end billing reports as a UI step: the constructor adds five report actions to
 * one action group, and the step's own UI is only a logo label. Each action is set up in its
 * constructor through putValue entries for its name, mnemonic, report name, grouping choices,
 * check box options, default period and, where needed, extra actions. Its getReport method turns
 * the chosen dates, groupings and options into a JasperDocument. accept always returns false.
 */
package za.co.galdafen.reporting;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.printing.DynamicJasperDocument;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.printing.EmailDocumentAction;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.utils.validation.ValidationException;

public final class DailyBillingReportsStep extends AbstractUIStep {

	public DailyBillingReportsStep(Task task, UIStep prevStep) {
		super("Day End Billing Reports", task, prevStep);
		
		ActionGroup g = new ActionGroup();
		
		g.addAction(new DayEndReportsAction());
		g.addAction(new DetailedBillReversalReportAction());
		g.addAction(new BilledItemsReportAction());
		g.addAction(new DiscountWriteOffReportAction());
		g.addAction(new PricingVarianceReportAction());
		
		addActionGroup(g);
	}
	
	/**
	 * A action to show the Billing Day End Reports report.
	 */
	
	private final class DayEndReportsAction extends ReportOptionsChooserAction {
		
		public DayEndReportsAction() {
			super(DailyBillingReportsStep.this);
			
			//setup action
			putValue(javax.swing.Action.NAME, "<html><body align=\"center\"><b><u>D</u>ay End</b><br>Report</body></html>");
			// The mnemonic matches the underlined letter in the HTML name.
			putValue(javax.swing.Action.MNEMONIC_KEY, KeyEvent.VK_D);
			putValue("reportName", "Day End Report");
			//create options for group by
			String[] reportOptions ;
			
			
            // Only the practitioner grouping is offered unless the practice type requires
            // referrals or the practice shows additional bill fields; either condition adds venue
            // and operator grouping.
            if ( !Practice.getInstance().getType().isReferralRequired() && !Practice.getInstance().showAdditionalBillFields() ) {
                reportOptions =
                    new String[] {
                            "Practitioner"
                            };
            }
            else {
                reportOptions = 
                    new String[] {
                            "Practitioner",
                            "Venue",
			                "Operator"
                            };
            }
			putValue("groups", reportOptions);
			//create the other options
			String[][] otherOptions = new String[2][6];
			
			// The row arrays from the 2 by 6 allocation are replaced, so each row is as long as
			// its literal: four options in the first row and one in the second. The three ordering
			// options share the "[!orderGrp]" prefix.
			otherOptions[0] = new String[] { "Detailed", "[!orderGrp]Order by Date", "[!orderGrp]Order by Account No.", "[!orderGrp]Order by Code" };
			otherOptions[1] = new String[] { "Show Graphs" };
			
			putValue("checkBoxes", otherOptions);
			//set default period
			putValue("period", 0);
			// Add extra actions
			ActionGroup  actions = new ActionGroup();
			
			actions.addAction(new EmailDocumentAction());
			
			// Gives the day end report an email action next to the report.
			putValue("extraActions", new ActionGroup[] { actions });
				
		}
		
		protected JasperDocument getReport(Date startDate, Date endDate,
				String[] groupBy, String[] otherOptions, Map<String, Object> parms) {
				//create the report
				boolean detailed = false; 
				// The report is detailed if any entry equals "Detailed" exactly; any difference in
				// case or spacing selects the summary report.
				for (String otherOption : otherOptions) {
				    if (otherOption.equals("Detailed")) {	    
				        detailed = true;
				        break;
				    }
				}
				
				// Both branches give their data source parms, groupBy and otherOptions but not
				// startDate or endDate. Both build the document from a jrxml template, while the
				// other actions name a jasper file.
				if (detailed) {					
					DetailedPeriodEndReportDataSource peds = new DetailedPeriodEndReportDataSource(parms, groupBy, otherOptions);
					return new DynamicJasperDocument("reports/DetailedPeriodEnd.jrxml", peds).buildDocument();
				}
				else {
					PeriodEndDataSource peds = new PeriodEndDataSource(parms, groupBy, otherOptions);
					return new DynamicJasperDocument("reports/PeriodEndReport.jrxml", peds).buildDocument();
				}		
		}
	}
	
	/**
	 * A action to show the Detailed Bill Reversal Report report.
	 */
	
	private class DetailedBillReversalReportAction extends ReportOptionsChooserAction {
		
		public DetailedBillReversalReportAction() {
			super(DailyBillingReportsStep.this);
			
			//setup action
			putValue(javax.swing.Action.NAME, Strings.getString("DetailedBillReversalReport"));
			putValue(javax.swing.Action.MNEMONIC_KEY, KeyEvent.VK_E);
			putValue("reportName", "Day End Bill Reversals Report");
			putValue("groups", null);
			putValue("checkBoxes", null);
			//set default period
			putValue("period", 0);
		}
		
		protected JasperDocument getReport(Date startDate, Date endDate,
				String[] groupBy, String[] otherOptions, Map<String, Object> parms) {
			return new JasperDocument(
				Strings.getString("DetailedBillReversalReportTxt"),
				"reports/DetailedBillReversals.jasper", new DetailedBillReversalReportDataSource(parms, 0), parms);
		}

	}
	
	/**
	 * 
	 * A action to show the Billed Items Report report.
	 */
	
	private final class BilledItemsReportAction extends ReportOptionsChooserAction {
		/**
		 * Holds the most recently built report so that getExtraActions can bind the print actions
		 * to it; each getReport call replaces it.
		 */
		private JasperDocument report; 
		
		public BilledItemsReportAction() {
			super(DailyBillingReportsStep.this);
			
			//setup action
			putValue(javax.swing.Action.NAME, "<html><body align=\"center\"><b>Billed <u>I</u>tems</b><br>Report</body></html>");
			putValue(javax.swing.Action.MNEMONIC_KEY, KeyEvent.VK_I);
			putValue("reportName", "Day End Bill Items Report");
			putValue("groups", null);
			putValue("checkBoxes", null);
			//set default period
			putValue("period", 0);
		}
		
		protected JasperDocument getReport(Date startDate, Date endDate,
				String[] groupBy, String[] otherOptions, Map<String, Object> parms) {
			// Unlike the other actions, this data source receives the chosen start and end dates
			// directly.
			report = new JasperDocument(
				"Billed Items Report",
				"reports/BillItemsReport.jasper", new BilledItemsReportDataSource(startDate, endDate, parms), parms);
			
			// Must run after report is assigned, because getExtraActions passes report to the
			// print actions. The extra actions are replaced on each call, so they always refer to
			// the latest report.
			putValue("extraActions", getExtraActions());
			
			return report;
		}
		
		protected ActionGroup[] getExtraActions() {
			ActionGroup  actions = new ActionGroup();
			actions.addAction(new PrintInvoicesAction(report));
			actions.addAction(new PrintStatementAction(report));		
			
			return new ActionGroup[] { actions };
		}
		
	}
	
	/**
	 * 
	 * A action to show the Discount & Write Off report.
	 */
	
	private class DiscountWriteOffReportAction extends ReportOptionsChooserAction {
		
		public DiscountWriteOffReportAction() {
			super(DailyBillingReportsStep.this);
			
			//setup action
			putValue(javax.swing.Action.NAME, "<html><body align=\"center\"><b>Discount & <u>W</u>riteOff</b><br> Report</html>");
			putValue(javax.swing.Action.MNEMONIC_KEY, KeyEvent.VK_W);
			putValue("reportName", "Day End Discount WriteOff Report");
			putValue("groups", null);
			putValue("checkBoxes", null);
			//set default period
			putValue("period", 0);
		}
		
		/**
		 * Only parms reaches the data source; the dates, groupings and options are not used here.
		 */
		protected JasperDocument getReport(Date startDate, Date endDate,
				String[] groupBy, String[] otherOptions, Map<String, Object> parms) {
			//create the report
			return new JasperDocument(
				"Discount & Write Off",
				"reports/DiscountWriteOffReport.jasper", new PeriodDiscountWriteOffReportDataSource(parms), parms);
		}
		
	}
	
	/**
	 * 
	 * A action to show the Pricing Variance Report report.
	 */
	
	private class PricingVarianceReportAction extends ReportOptionsChooserAction {
		
		public PricingVarianceReportAction() {
			super(DailyBillingReportsStep.this);
			
			//setup action
			putValue(javax.swing.Action.NAME, "<html><body align=\"center\"><b><u>P</u>ricing Variance</b><br> Report</html>");
			putValue(javax.swing.Action.MNEMONIC_KEY, KeyEvent.VK_P);
			putValue("reportName", "Day End Variance Report");
			putValue("groups", null);
			putValue("checkBoxes", null);
			//set default period
			putValue("period", 0);
		}
		
		protected JasperDocument getReport(Date startDate, Date endDate,
				String[] groupBy, String[] otherOptions, Map<String, Object> parms) {
			// Adds the flag to the caller's map before the report is built, so parms must not be
			// null and the flag stays in that map afterwards.
			parms.put("DayEndReport", true);
			
			//create the report
			return new JasperDocument(
				"Pricing Variance Report",
				"reports/PriceVarianceReport.jasper", new PricingVarianceReportDataSource(parms), parms);
		}
		
	}
	
	public JComponent getUI() {
		// The label is created on the first call, and the same instance is returned after that.
		if (ui == null)
			ui = new LogoLabel("mesdim.gif");
		
		return ui;
	}
	
	public boolean accept() throws ValidationException, IOException {
		// Always returns false and checks nothing.
		return false;
	}
	
	/**
	 * The main user interface.
	 */
	
	private LogoLabel ui;

}
