/*
 * Builds a report menu step with two actions, each in its own action group. The outstanding claims
 * action opens a print preview of its report straight away. The outstanding items action goes
 * through the shared report options chooser and builds its report from the dates, users, schemes
 * and parameters that chooser collects. The step's own panel is only a logo label.
 */
package za.co.galdafen.reporting;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.printing.PrintPreviewStep;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.LogoLabel;

public class WCAStatisticalReportStep extends AbstractUIStep {

	/**
	 * Created on the first getUI call and reused after that.
	 */
	private LogoLabel ui;

	protected WCAStatisticalReportStep(Task task, UIStep parent) {
		super("WCA Reports", task, parent);
		ActionGroup actionGroup = new ActionGroup();
		actionGroup.addAction(new WCAOutstandingClaimsReportAction());
		addActionGroup(actionGroup);
		ActionGroup actionGroup2 = new ActionGroup();
        actionGroup2.addAction(new WCAOustatndingBillItemReportAction());
        addActionGroup(actionGroup2);

	}

	@Override
	public boolean accept() throws IOException {
		// Always false; the step only hosts its actions.
		return false;
	}

	@Override
	public JComponent getUI() {
		if ( ui == null ) {
			ui = new LogoLabel("mesdim.gif");
		}
		return ui;
	}

	private class WCAOutstandingClaimsReportAction extends AbstractAction {
		public WCAOutstandingClaimsReportAction() {
			putValue(AbstractAction.NAME, "<html><body align=\"center\"><b><u>W</u>CA Outstanding<br>Claims Report</b></body></html>");
			putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_W);
		}
		public void actionPerformed(ActionEvent e) {
			// Builds the report and makes its print preview the current UI step, with this step as
			// the preview's parent.
			WCAOutstandingClaimsReport report = new WCAOutstandingClaimsReport("WCA Outstanding Claims");
			getMainFrame().setUiStep(PrintPreviewStep.createJasperPreview(report, task, WCAStatisticalReportStep.this));
		}
	}

    public final class WCAOustatndingBillItemReportAction extends ReportOptionsChooserAction {
        public WCAOustatndingBillItemReportAction() {
            super(WCAStatisticalReportStep.this);
            putValue(AbstractAction.NAME, "<html><body align=\"center\"><u>V</u>iew / Print <br><b>WCA Outstanding Items</b></body></html>");
            putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_V);
            putValue("reportName", "WCA Oustanding Bill Items");
            putValue("period", 5);
        }

        /**
         * Called with the chosen date range, users and schemes; the same parameters map goes to
         * both the data source and the document.
         */
        protected JasperDocument getReport(Date startDate, Date endDate, String[] user,
                                           String[] selectedSchemes, Map<String, Object> parameters) {
            // Generate the report
            WCAOutstandingItemsDataSource dataSource = new WCAOutstandingItemsDataSource(parameters, startDate, endDate,
                                                                        user, selectedSchemes);
            return new JasperDocument("WCA Outstanding Bill Items", "reports/WCAOutstandingItemsReport.jasper",
                                      dataSource, parameters);
        }
    }

}
