/*
 * Builds the Stock Reports screen: a step that shows a logo and holds one action group with one
 * Swing action per stock report. Most of the actions extend ReportOptionsChooserAction. Their
 * constructors set a report name, a "period" code and optional "parms" keys through putValue, and
 * their getReport returns a JasperDocument from the chosen dates and parameter map. The others
 * open their own dialog, or none, and pass the report to PrintPreviewStep.createJasperPreview with
 * this step as the previous step. The static createViewMovementStep builds a titled stock movement
 * preview for one medicine and date range.
 */
package za.co.galdafen.stock.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import za.co.galdafen.common.AfrikaansMonths;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.printing.PrintPreviewStep;
import za.co.galdafen.reporting.ReportOptionsChooserAction;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.stock.Supplier;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

public class StockReportsStep extends AbstractUIStep {

	/**
	 * Shows the low stock report: the flag chosen in the MinimumStockAction dialog goes straight
	 * to LowStockReport, with null as its first argument.
	 */
	private final class MinimumStockReportAction  extends MinimumStockAction {

		public MinimumStockReportAction() {
			// The HTML label centres a two-line button caption, and the underlined letter matches
			// the mnemonic key set on the next line.
			putValue(NAME, "<html><body align=\"center\"> <b><u>L</u>ow Stock</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_L));
		}

		@Override
		protected JasperDocument getReport(boolean dontShowZeroShortage) {
			return new LowStockReport(null, dontShowZeroShortage);
		}
	}

	/**
	 * Builds the purchases report from the start date only; the end date, groups and parameter map
	 * passed in are not used.
	 */
	private final class MonthlyPurchasesReportAction extends ReportOptionsChooserAction {

		public MonthlyPurchasesReportAction() {
			super(StockReportsStep.this);
			putValue(NAME, "<html><body align=\"center\"><b>Monthly <u>P</u>urchases</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_P));
			putValue("reportName", "Monthly Purchases Report");
			putValue("groups", null);
			putValue("checkBoxes", null);
			putValue("period", 2);
		}

		@Override
		protected JasperDocument getReport(Date fromDate, Date toDate, String[] groups, String[] checkBoxes, Map<String, Object> parms) {
			return MonthSupplierPurchasesReport.createInstance(fromDate, null);
		}
	}

	private final class MonthlyTransfersReportAction extends ReportOptionsChooserAction {

		public MonthlyTransfersReportAction() {
			super(StockReportsStep.this);
			putValue(NAME, "<html><body align=\"center\"><b>Monthly Trans<u>f</u>ers</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_F));
			putValue("reportName", "Monthly Transfers Report");
			putValue("groups", null);
			putValue("checkBoxes", null);
			putValue("period", 2);
		}

		@Override
		protected JasperDocument getReport(Date fromDate, Date toDate, String[] groups, String[] checkBoxes, Map<String, Object> parms) {
			// The transfers report is filled from a SupplierTransfersDataSource built on the
			// chosen parameter map, not on the date arguments.
			return new JasperDocument("Monthly Transfers Report", "reports/SupplierTransfersReport.jasper",  new SupplierTransfersDataSource(parms));
		}
	}


	private final class StockOnHandReportAction  extends ReportOptionsChooserAction {

		public StockOnHandReportAction() {
			super(StockReportsStep.this);
			putValue(NAME, "<html><body align=\"center\"> <b>Stock <u>O</u>n Hand</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_O));
			putValue("reportName", "Stock On Hand Report");
			putValue("groups", null);
			putValue("checkBoxes", null);
			putValue("period", 0);
		}

		@Override
		protected JasperDocument getReport(Date date, Date toDate, String[] groups, String[] checkBoxes, Map<String, Object> parms) {
			return new StockOnHandReport(date);
		}

	}


	/**
	 * Asks for a medicine through the "Medicine" parms entry, then passes both dates, the medicine
	 * string and the map's "period" value to PeriodStockAuditReport.
	 */
	private final class StockMovementReportAction extends ReportOptionsChooserAction {

		public StockMovementReportAction() {
			super(StockReportsStep.this);
			putValue(NAME, "<html><body align=\"center\"><b>Stock <u>M</u>ovement</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_M));
			putValue("reportName", "Stock Movement Report");
			putValue("groups", null);
			putValue("checkBoxes", null);
			putValue("period", 5);
			// The map goes to the chooser through putValue; getReport later reads a "Medicine" key
			// from the map it receives and casts it to String.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("Medicine", "Medicine");
			putValue("parms", map);
		}
		
		@Override
		protected JasperDocument getReport(Date fromDate, Date toDate, String[] groups, String[] checkBoxes, Map<String, Object> parms) {
			// "period" must be an Integer or absent and "Medicine" a String, or the casts throw
			// ClassCastException; an absent key passes null.
			return PeriodStockAuditReport.createInstance(fromDate, toDate, (String)parms.get("Medicine"), (Integer)parms.get("period"), parms);
		}

	}

	private final class SupplierReportAction extends ReportOptionsChooserAction {

		public SupplierReportAction() {
			super(StockReportsStep.this);
			putValue(NAME, "<html><body align=\"center\"> <b><u>S</u>upplier</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_S));
			putValue("reportName", "Supplier Report");
			putValue("groups", null);
			putValue("checkBoxes", null);
			putValue("period", 6);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("Supplier", "Supplier");
			// Also sets "Required" to true; TransferReportAction and StockItemGraphAction do the
			// same, while ItemSupplierAction sets it to false.
			map.put("Required", true);
			putValue("parms", map);
		}
		
		@Override
		protected JasperDocument getReport(Date fromDate, Date toDate, String[] groups, String[] checkBoxes, Map<String, Object> parms) {
			// The "Supplier" entry is cast to Supplier, so whatever fills the map must store a
			// Supplier object under that key; the dates are not used.
			return new SupplierReport((Supplier)parms.get("Supplier"), parms);
		}

	}

	/**
	 * Unlike the chooser-based actions, this one asks only for a goods received note number,
	 * through GRNChooser.
	 */
	private final class GRNReportAction extends AbstractAction {

		public GRNReportAction() {
			putValue(NAME, "<html><body align=\"center\"><u>V</u>iew / Print<br><b>Goods Received Note</b></body></html>");
			putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_V));
		}

		@Override
		public final void actionPerformed(ActionEvent actionEvent) {
			GRNChooser chooser = new GRNChooser(GaldaFen.getMainFrame());
			chooser.setVisible(true);
			// A null or empty number leaves the current step on screen. getGRNNumber is called
			// again for the report rather than stored.
			if (chooser.getGRNNumber()!=null && chooser.getGRNNumber().length() > 0) {
				StockReportsStep.getMainFrame().setUiStep(PrintPreviewStep.createJasperPreview(new GRNReport(chooser.getGRNNumber(), null), task, StockReportsStep.this));
			}
		}

	};
	
	private final class TransferReportAction extends ReportOptionsChooserAction {
		
		public TransferReportAction() {
			super(StockReportsStep.this);
			putValue(NAME, "<html><body align=\"center\">View / Print<br><b>Goods T<u>r</u>ansfer Note</b></body></html>");
			putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
			putValue("reportName", "Goods Transfer Report");
			putValue("groups", null);
			putValue("checkBoxes", null);
			putValue("period", 6);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("Transfer", "Transfer");
			map.put("Required", true);
			putValue("parms", map);
		}
		
		@Override
		protected JasperDocument getReport(Date fromDate, Date toDate, String[] groups, String[] checkBoxes, Map<String, Object> parms) {
			// The "Transfer" entry is cast to Long and passed, with the whole map, to
			// TransferReport.
			return new TransferReport((Long)parms.get("Transfer"), parms);
		}

	}

	/**
	 * Template for reports that need only the zero-shortage choice: subclasses supply getReport,
	 * and actionPerformed handles the dialog and the preview.
	 */
	private abstract class MinimumStockAction extends AbstractAction {

		protected abstract JasperDocument getReport(boolean dontShowZeroShortage);

		public final void actionPerformed(ActionEvent actionEvent) {
	        ShowZeroShortageDialog dialog = new ShowZeroShortageDialog(GaldaFen.getMainFrame());
    		dialog.setVisible(true);
	        // A cancelled dialog returns before getReport, so no report is built and no preview is
	        // shown.
	        if (dialog.isCancelled())
	            return;

			JasperDocument r = getReport(dialog.isDontShowZeroShortage());

			StockReportsStep.getMainFrame().setUiStep(PrintPreviewStep.createJasperPreview(r, task, StockReportsStep.this));

		}
	}

	private final class StockExpiryReportAction  extends StockExpiryAction {

		public StockExpiryReportAction() {
			putValue(NAME, "<html><body align=\"center\"> <b>S<u>t</u>ock Expiry</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_T));
		}

		@Override
		protected JasperDocument getReport() {
			return new StockExpiryReport();
		}
		
	}


	/**
	 * Template for reports that need no input: a click builds the report and moves straight to its
	 * preview.
	 */
	private abstract class StockExpiryAction extends AbstractAction {

		protected abstract JasperDocument getReport();
		
		public final void actionPerformed(ActionEvent actionEvent) {
			JasperDocument r = getReport();
			StockReportsStep.getMainFrame().setUiStep(PrintPreviewStep.createJasperPreview(r, task, StockReportsStep.this));
		}

	}

	private final class StockItemGraphAction extends ReportOptionsChooserAction {

		public StockItemGraphAction() {
			super(StockReportsStep.this);
			putValue(NAME, "<html><body align=\"center\">View / Print<br><b>Stock Item <u>G</u>raph</b></body></html>");
			putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_G));
			putValue("reportName", "Stock Item Graph");
			putValue("groups", null);
			putValue("checkBoxes", null);
			putValue("period", 6);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("Medicine", "Medicine");
			map.put("Required", true);
			putValue("parms", map);
		}
		
		@Override
		protected JasperDocument getReport(Date fromDate, Date toDate, String[] groups, String[] checkBoxes, Map<String, Object> parms) {
			// Adds the title and practice name to the received map before building, so the graph's
			// parameters carry them; the map is changed in place.
			parms.put("title", "Stock Item Graph");
			parms.put("practiceName", Practice.getInstance().getName());
			return new StockItemGraph((String)parms.get("Medicine"), parms);
		}

	}
	
	private final class StockAdjustmentAction extends ReportOptionsChooserAction {

		public StockAdjustmentAction() {
			super(StockReportsStep.this);
			putValue(NAME, "<html><body align=\"center\"> <b>Stock <u>A</u>djustment</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_A));
			putValue("reportName", "Stock Adjustment Report");
			putValue("groups", null);
			putValue("checkBoxes", null);
			putValue("period", 2);
		}

		@Override
		protected JasperDocument getReport(Date date, Date toDate, String[] groups, String[] checkBoxes, Map<String, Object> parms) {
			return new StockAdjustmentReport(date);
		}

	}
	
	private final class ItemSupplierAction extends ReportOptionsChooserAction {

		public ItemSupplierAction() {
			super(StockReportsStep.this);
			putValue(NAME, "<html><body align=\"center\"><b><u>I</u>tem Supplier</b><br>Report</body></html>");
			putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_I));
			putValue("reportName", "Stock Item Graph");
			putValue("groups", null);
			putValue("checkBoxes", null);
			putValue("period", 6);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("Medicine", "Medicine");
			map.put("Required", false);
			putValue("parms", map);
		}
		
		@Override
		protected JasperDocument getReport(Date fromDate, Date toDate, String[] groups, String[] checkBoxes, Map<String, Object> parms) {
			// Filled from ItemSupplierDataSource over the parameter map; "Required" is false here,
			// unlike in the other medicine-based actions.
			return new JasperDocument("Item Supplier Report", "reports/ItemSupplierReport.jasper",  new ItemSupplierDataSource(parms));
		}

	}


	/**
	 * smf formats the month name and year, and syf the year alone; both are used for the title
	 * built in createViewMovementStep.
	 */
	private static final SimpleDateFormat smf = new SimpleDateFormat("MMMM yyyy");
	private static final SimpleDateFormat syf = new SimpleDateFormat("yyyy");

	protected StockReportsStep(Task task, UIStep prevUIStep) {
		super("Stock Reports", task, prevUIStep);
		// The actions are added to a single group in this order, and the group is then registered
		// with the step.
		ActionGroup ag = new ActionGroup();
		ag.addAction(new StockMovementReportAction());
		ag.addAction(new SupplierReportAction());
		ag.addAction(new MinimumStockReportAction());
		ag.addAction(new StockOnHandReportAction());
		ag.addAction(new MonthlyPurchasesReportAction());
		ag.addAction(new MonthlyTransfersReportAction());
		ag.addAction(new GRNReportAction());
		ag.addAction(new TransferReportAction());
	    ag.addAction(new StockExpiryReportAction());
		ag.addAction(new StockItemGraphAction());
		ag.addAction(new StockAdjustmentAction());
	    ag.addAction(new ItemSupplierAction());
		addActionGroup(ag);
	}

	private LogoLabel ui;

	/**
	 * Always returns false, whatever the state of the step.
	 */
	public boolean accept() throws ValidationException, IOException {
		return false;
	}

	public JComponent getUI() {
		// Created on the first call and reused afterwards, so repeated calls return the same
		// label.
		if (ui==null) {
			ui = new LogoLabel("mes.gif");
		}
		return ui;
	}

	public static final PrintPreviewStep createViewMovementStep(String medicineName, Date startDate, Date endDate, Task task, UIStep prevUIStep) {
		StockAuditReport a = new StockAuditReport(startDate, endDate, medicineName, null);
		// StockAuditReport is built with null as its last argument. If its parms is still null, a
		// small map is created so the puts below do not fail.
		if (a.parms==null)
			a.parms = new HashMap<String, Object>(2);
		Calendar instance = Calendar.getInstance();
		instance.setTime(startDate);
		// Calendar.MONTH is zero-based, so a start date in March gives index 2 to
		// AfrikaansMonths.getMonth.
		String month = AfrikaansMonths.getMonth(instance.get(Calendar.MONTH));
		// The title has an English line from smf and, after the newline, an Afrikaans line from
		// the month name and syf's year, all taken from startDate; endDate does not appear in it.
		a.parms.put("title", "Stock Movement Report for " +
		smf.format(startDate) +
		"\n Voorraad Beweging Verslag vir " +
		month + " " +
		syf.format(startDate));
		a.parms.put("reportDate", new Date());
		// The document is built here, before the preview step is created, and the builder itself
		// is not kept.
		new JasperDocumentBuilder(a).buildDocument();
		return PrintPreviewStep.createJasperPreview(a, task, prevUIStep);
	}
}
