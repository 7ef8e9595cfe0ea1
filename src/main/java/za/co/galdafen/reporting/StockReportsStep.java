/*
 * Builds the stock reports step, which offers three report actions in one action group. Each
 * action sets its label, mnemonic, report name and chooser options through putValue, and later
 * turns the chosen dates, groups, check boxes and print parameters into a JasperDocument in
 * getReport. The stock usage action feeds a StockUsageDataSource into a jrxml design. The
 * scheduled drugs action wraps a StockScheduleDataSource in a compiled .jasper report, and the
 * item usage action hands off to DailyAllItemsUsageReport. The step's own view is only a logo
 * label.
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
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.utils.validation.ValidationException;

final class StockReportsStep extends AbstractUIStep {

    private LogoLabel ui;

    public StockReportsStep(
            final Task       task,
                    UIStep parentStep)
               {
        // The title comes from this package's resource bundle, so a missing "StockReports" key
        // shows the key text itself.
        super(Strings.getString("StockReports"), task, parentStep); // NON-NLS

        // Actions are added in the order usage, scheduled drugs, items, which is the order they
        // are registered in the group.
        ActionGroup actionGroup = new ActionGroup();

        actionGroup.addAction(new StockUsageReportAction());
        actionGroup.addAction(new StockScheduleReportAction());
        actionGroup.addAction(new AllItemsReportAction());

        addActionGroup(actionGroup);
    }

    public JComponent getUI() {
        // The label is created on the first request and reused afterwards, so every call returns
        // the same component.
        if (ui == null)
            ui = new LogoLabel("mesdim.gif");

        return ui;
    }

    public boolean accept() throws ValidationException, IOException {
        // Returns false whatever the state of the step.
        return false;
    }

    private final class StockUsageReportAction extends ReportOptionsChooserAction {

        public StockUsageReportAction() {
            super(StockReportsStep.this);

            // The underlined letter in each HTML label matches the mnemonic key set on the next
            // line, here U.
            putValue(NAME, "<html><body align=\"center\"><b>Stock <u>U</u>sage</b><br>Report</body></html>");
            putValue(MNEMONIC_KEY, KeyEvent.VK_U);

            putValue("reportName", "Day End Stock Usage Report");

            String[] groups;

            // A practice that neither requires referrals nor shows the additional bill fields can
            // group only by Practitioner; any other practice may also group by Venue and Operator.
            // These are the exact names StockUsageDataSource.setGrouping matches.
            if (!Practice.getInstance().getType().isReferralRequired()
            && !Practice.getInstance().showAdditionalBillFields())
                groups = new String[] { "Practitioner" };
            else
                groups = new String[] { "Practitioner", "Venue", "Operator" };

            putValue("groups", groups); // NON-NLS

            putValue("checkBoxes", null);
            putValue("period", 0);
        }

        protected JasperDocument getReport(
                Date startDate,
                Date endDate,
                String[] selectedGroups,
                String[] checked,
                Map<String, Object> printParms) {
            // The date arguments are not used here; StockUsageDataSource reads reportDate and
            // reportEndDate from printParms instead.
            StockUsageDataSource dataSource = new StockUsageDataSource(
                    printParms, selectedGroups, checked);

            return new DynamicJasperDocument("reports/StockUsageReport.jrxml", dataSource).buildDocument();
        }

    }

    private final class StockScheduleReportAction extends ReportOptionsChooserAction {

        public StockScheduleReportAction() {
            super(StockReportsStep.this);

            putValue(NAME, "<html><body align=\"center\"><b>Sc<u>h</u>eduled Drugs</b><br>Report</body></html>");
            putValue(MNEMONIC_KEY, KeyEvent.VK_H);

            putValue("reportName", "Scheduled Drugs Report");

            putValue("groups", null);
            putValue("checkBoxes", null);
            putValue("period", 0);

            // StockScheduleDataSource.getQueryString reads the "StartSchedule" and "EndSchedule"
            // keys from its parameters and converts them to integers.
            Map<String, Object> parms = new HashMap<String, Object>();

            parms.put("StartSchedule", "StartSchedule"); // NON-NLS
            parms.put("EndSchedule", "EndSchedule"); // NON-NLS

            putValue("parms", parms);  // NON-NLS
        }

        protected JasperDocument getReport(
                Date startDate,
                Date endDate,
                String[] selectedGroups,
                String[] checked,
                Map<String, Object> printParms) {
            // This data source receives the dates directly. The report is loaded from a
            // precompiled .jasper file, and printParms goes to both the data source and the
            // document.
            JasperDocument jasperDocument = new JasperDocument(
                    "Scheduled Drugs Report",
                    "reports/StockScheduleReport.jasper",
                    new StockScheduleDataSource(startDate, endDate, printParms),
                    printParms);

            return jasperDocument;
        }

    }

    private final class AllItemsReportAction extends ReportOptionsChooserAction {

        public AllItemsReportAction() {
            super(StockReportsStep.this);

            putValue(NAME, "<html><body align=\"center\"><b><u>I</u>tems usage</b><br>Report</body></html>");
            putValue(MNEMONIC_KEY, KeyEvent.VK_I);

            putValue("reportName", "Day End Item Usage Report");

            putValue("groups", null);
            putValue("checkBoxes", null);
            putValue("period", 0);
        }

        protected JasperDocument getReport(
                Date startDate,
                Date endDate,
                String[] selectedGroups,
                String[] checked,
                Map<String, Object> printParms) {
            // Only the start date and printParms are passed on; the end date, groups and check
            // boxes are dropped.
            return DailyAllItemsUsageReport.createInstance(startDate, printParms);
        }

    }

}
