/*
 * A menu step that offers two day-end reports, receipts and journal, as buttons in one action
 * group, with a logo as its body. Each action sets its label, mnemonic, report name, period and
 * option checkboxes through putValue for the shared chooser base class. That base class calls
 * getReport with the ticked option labels in sortType, the chosen dates and the parameter map.
 * getReport turns the labels into flags and picks the template and data source. accept always
 * returns false.
 */
package za.co.galdafen.reporting;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.utils.validation.ValidationException;

public final class JournalsReceiptsReportsStep
        extends AbstractUIStep {

    private LogoLabel ui;

    public JournalsReceiptsReportsStep(Task task, UIStep exitStep) {
        super(Strings.getString("JournalReceiptsReports"), task, exitStep);

        ActionGroup group = new ActionGroup();

        group.addAction(new ReceiptReportAction());
        group.addAction(new JournalReportAction());

        addActionGroup(group);
    }

    @Override
    public JComponent getUI() {
        // The logo label is built on the first request and reused afterwards.
        if (ui == null) {
            ui = new LogoLabel("mesdim.gif");
        }
        return ui;
    }

    @Override
    public boolean accept() throws ValidationException, IOException {
        return false;
    }

    public final class ReceiptReportAction
            extends ReportOptionsChooserAction {

        public ReceiptReportAction() {
            super(JournalsReceiptsReportsStep.this);
            // The HTML label centres a bold name, with its mnemonic letter underlined, above the
            // word Report.
            putValue(Action.NAME, "<html><body align=\"center\"><b><u>R</u>eceipts</b><br>Report</body></html>");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
            putValue("reportName", "Day End Receipt Report");
            putValue("groups", null);
            // Each row replaces the preallocated inner array, so the row sizes come from the
            // literals: one, one and four options.
            String[][] checkBoxes = new String[3][4];
            checkBoxes[0] = new String[] { "Group by Practitioner" };
            checkBoxes[1] = new String[] { "Use Date of Service" };
            checkBoxes[2] = new String[] { "Summary", "[orderGrp]Order by Date", "[orderGrp]Order by Account No",
                    "[orderGrp]Order by Receipt No" };
            putValue("checkBoxes", checkBoxes);
            putValue("period", 4);
        }

        @Override
        protected JasperDocument getReport(Date d1, Date d2, String[] filter, String[] sortType,
                Map<String, Object> parms) {
            boolean summary = false;
            boolean doctor = false;
            boolean useDateOfService = false;
            boolean sortByAccountNumber = false;
            boolean sortByReceiptNumber = false;
            // Order by Date sets no flag: it is the case where neither account ordering nor
            // receipt ordering is set.
            for (String option : sortType) {
                if (option.equals("Summary")) {
                    summary = true;
                }
                else if (option.equals("Use Date of Service")) {
                    useDateOfService = true;
                }
                else if (option.equals("Group by Practitioner")) {
                    doctor = true;
                }
                else if (option.equals("Order by Account No")) {
                    sortByAccountNumber = true;
                }
                else if (option.equals("Order by Receipt No")) {
                    sortByReceiptNumber = true;
                }
            }

            // Summary overrides every other choice: it uses the summary template and data source
            // and ignores both sort flags, so Summary plus Order by Receipt No gives the summary
            // report. Otherwise, practitioner grouping picks the by-doctor data source, and both
            // non-summary paths share the same template.
            if (summary) {
                return new JasperDocument("Daily Receipt Report", "reports/ReceiptSummaryReport.jasper",
                        new ReceiptSummaryReportDataSource(parms, doctor, useDateOfService));
            }
            else {
                if (doctor) {
                    return new JasperDocument("Daily Receipt Report", "reports/ReceiptReport.jasper",
                            new ReceiptReportByDoctorDataSource(parms, useDateOfService, sortByAccountNumber,
                                    sortByReceiptNumber));
                }
                else {
                    return new JasperDocument("Daily Receipt Report", "reports/ReceiptReport.jasper",
                            new ReceiptReportDataSource(parms, useDateOfService, sortByAccountNumber, sortByReceiptNumber));
                }
            }
        }
    }

    public final class JournalReportAction
            extends ReportOptionsChooserAction {

        public JournalReportAction() {
            super(JournalsReceiptsReportsStep.this);
            putValue(Action.NAME, "<html><body align=\"center\"><b><u>J</u>ournal</b><br>Report</body></html>");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_J);
            putValue("reportName", "Day End Journal Report");
            putValue("groups", null);
            // Both rows are replaced by one-element arrays, so the journal chooser shows two
            // independent options.
            String[][] checkBoxes = new String[2][3];
            checkBoxes[0] = new String[] { "Group by Practitioner" };
            checkBoxes[1] = new String[] { "Group by User" };
            putValue("checkBoxes", checkBoxes);
            putValue("period", 4);
        }

        @Override
        protected JasperDocument getReport(Date d1, Date d2, String[] filter, String[] sortType,
                Map<String, Object> parms) {
            boolean doctor = false;
            boolean user = false;
            // These are two separate checks rather than else-if, so both groupings can be
            // requested together and reach JournalReportDataSource as two flags.
            for (String option : sortType) {
                if (option.equals("Group by Practitioner")) {
                    doctor = true;
                }
                if (option.equals("Group by User")) {
                    user = true;
                }
            }
            return new JasperDocument("Journal Report", "reports/JournalReport.jasper", new JournalReportDataSource(
                    parms, doctor, user));

        }
    }

}
