/*
 * Defines a report menu step with five actions. Each action configures a report options dialog
 * through Swing action values, then builds a Jasper document from the chosen groups, options and
 * parameters. Each nested action's constructor sets its label, mnemonic, report name, grouping
 * choices, check boxes and period. Each action's getReport override pairs a data source with a
 * report layout. The step's constructor gives every action its own ActionGroup, in display order,
 * and the step's UI is only a lazily created logo label.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.printing.DynamicJasperDocument;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.utils.validation.ValidationException;

final class YearEndReportsStep extends AbstractUIStep {
    /**
     * Created on the first getUI call and reused by every later call.
     */
    private LogoLabel ui;

    private final class YearEndReportsAction extends ReportOptionsChooserAction {
        public YearEndReportsAction() {
            super(YearEndReportsStep.this);
            // "Name" and "MnemonicKey" are the standard Swing Action keys; 89 is the character
            // code of 'Y', the letter underlined in the label.
            putValue("Name", "<html><body align=\"center\"><b><u>Y</u>ear End</b><br>Report</body></html>");
            putValue("MnemonicKey", 89);
            putValue("reportName", "Year End Report");
            String[] groups;
            // Grouping is by practitioner alone, unless the practice type requires referrals or
            // the practice shows additional bill fields; then venue and operator are offered too.
            if (!Practice.getInstance().getType().isReferralRequired()
                    && !Practice.getInstance().showAdditionalBillFields()) {
                groups = new String[] { "Practitioner" };
            } else {
                groups = new String[] { "Practitioner", "Venue", "Operator" };
            }
            putValue("groups", groups);
            // Each one-element row is replaced, so the dialog receives two check boxes, "Detailed"
            // and "Show Graphs", one per row.
            String[][] checkBoxes = new String[2][1];
            checkBoxes[0] = new String[] { "Detailed" };
            checkBoxes[1] = new String[] { "Show Graphs" };
            putValue("checkBoxes", checkBoxes);
            putValue("period", 3);
        }

        /**
         * The start and end arguments are not used here; only parms, groups and options reach the
         * data sources. Chooses between two layouts on the "Detailed" option, and options must be
         * non-null because it is iterated.
         */
        @Override
        protected JasperDocument getReport(Date start, Date end, String[] groups, String[] options,
                Map<String, Object> parms) {
            // the detailed layout is used when the "Detailed" option is selected
            boolean detailed = false;
            for (String option : options) {
                if (option.equals("Detailed")) {
                    detailed = true;
                    break;
                }
            }
            if (detailed) {
                DetailedPeriodEndReportDataSource source = new DetailedPeriodEndReportDataSource(parms, groups,
                        options);
                // The jrxml layouts are wrapped in DynamicJasperDocument and built here. The
                // .jasper reports of the other actions are returned as a JasperDocument with no
                // build call in this method.
                return new DynamicJasperDocument("reports/DetailedPeriodEnd.jrxml", source).buildDocument();
            }
            PeriodEndDataSource source = new PeriodEndDataSource(parms, groups, options);
            return new DynamicJasperDocument("reports/PeriodEndReport.jrxml", source).buildDocument();
        }
    }

    private final class MonthToMonthReportAction extends ReportOptionsChooserAction {
        public MonthToMonthReportAction() {
            super(YearEndReportsStep.this);
            putValue("Name", "<html><body align=\"center\"><b><u>M</u>onth To Month</b><br>Report</body></html>");
            putValue("MnemonicKey", 77);
            putValue("reportName", "Month To Month Report");
            // No grouping list is given for this report, yet the groups argument is still
            // forwarded to the data source below.
            putValue("groups", null);
            String[][] checkBoxes = new String[1][1];
            checkBoxes[0] = new String[] { "By Practitioner" };
            putValue("checkBoxes", checkBoxes);
            putValue("period", 3);
            // The single "Last x Months" entry is offered to the options dialog through the
            // "parms" action value.
            Map<String, String> parms = new HashMap<String, String>();
            parms.put("Last x Months", "Last x Months");
            putValue("parms", parms);
        }

        @Override
        protected JasperDocument getReport(Date start, Date end, String[] groups, String[] options,
                Map<String, Object> parms) {
            // Uses the precompiled MonthToMonthReport.jasper and passes parms, groups and options
            // straight to the data source.
            return new JasperDocument("Month To Month Report", "reports/MonthToMonthReport.jasper",
                    new MonthToMonthReportDataSource(parms, groups, options));
        }
    }

    private final class StockUsageReportAction extends ReportOptionsChooserAction {
        public StockUsageReportAction() {
            super(YearEndReportsStep.this);
            putValue("Name", "<html><body align=\"center\">Yearly <b>Stock <u>U</u>sage</b><br>Report</body></html>");
            putValue("MnemonicKey", 85);
            putValue("reportName", "Yearly Stock Usage Report");
            String[] groups;
            // Same grouping rule as the year-end report: practitioner only, unless referrals are
            // required or additional bill fields are shown.
            if (!Practice.getInstance().getType().isReferralRequired()
                    && !Practice.getInstance().showAdditionalBillFields()) {
                groups = new String[] { "Practitioner" };
            } else {
                groups = new String[] { "Practitioner", "Venue", "Operator" };
            }
            putValue("groups", groups);
            putValue("checkBoxes", null);
            putValue("period", 3);
            Map<String, String> parms = new HashMap<String, String>();
            parms.put("Last x Months", "Last x Months");
            putValue("parms", parms);
        }

        @Override
        protected JasperDocument getReport(Date start, Date end, String[] groups, String[] options,
                Map<String, Object> parms) {
            // Built from a jrxml layout, the same way as the year-end reports.
            StockUsageDataSource source = new StockUsageDataSource(parms, groups, options);
            return new DynamicJasperDocument("reports/StockUsageReport.jrxml", source).buildDocument();
        }
    }

    private final class ReferredPatientsReportAction extends ReportOptionsChooserAction {
        public ReferredPatientsReportAction() {
            super(YearEndReportsStep.this);
            putValue("Name", "<html><body align=\"center\"><b>Referred <u>P</u>atients</b><br>Report</body></html>");
            putValue("MnemonicKey", 80);
            putValue("reportName", "Monthly Referred Patients Report");
            putValue("groups", null);
            putValue("checkBoxes", null);
            putValue("period", 3);
        }

        @Override
        protected JasperDocument getReport(Date start, Date end, String[] groups, String[] options,
                Map<String, Object> parms) {
            // Only parms reaches ReferredPatientsDataSource; the groups and options arguments are
            // ignored.
            return new JasperDocument("Referred Patients Report", "reports/ReferredPatientsReport.jasper",
                    new ReferredPatientsDataSource(parms));
        }
    }

    private class DiscountWriteOffReportAction extends ReportOptionsChooserAction {
        public DiscountWriteOffReportAction() {
            super(YearEndReportsStep.this);
            putValue("Name", "<html><body align=\"center\"><b>Discount & <u>W</u>riteOff</b><br> Report</html>");
            putValue("MnemonicKey", 87);
            putValue("reportName", "Monthly Discount WriteOff Report");
            putValue("groups", null);
            putValue("checkBoxes", null);
            putValue("period", 3);
        }

        @Override
        protected JasperDocument getReport(Date start, Date end, String[] groups, String[] options,
                Map<String, Object> parms) {
            // Unlike the other actions, parms is passed to JasperDocument itself as well as to the
            // data source.
            return new JasperDocument("Discount & Write Off", "reports/DiscountWriteOffReport.jasper",
                    new PeriodDiscountWriteOffReportDataSource(parms), parms);
        }
    }

    /**
     * Adds five actions, each alone in its own ActionGroup, in this order: year end, month to
     * month, stock usage, referred patients, discount and write-off. Reordering these calls
     * reorders the groups on the step.
     */
    public YearEndReportsStep(String description, UIStep previousStep) {
        super("Year End Reports", description, previousStep);
        ActionGroup yearEndGroup = new ActionGroup();
        yearEndGroup.addAction(new YearEndReportsAction());
        addActionGroup(yearEndGroup);
        ActionGroup monthToMonthGroup = new ActionGroup();
        monthToMonthGroup.addAction(new MonthToMonthReportAction());
        addActionGroup(monthToMonthGroup);
        ActionGroup stockUsageGroup = new ActionGroup();
        stockUsageGroup.addAction(new StockUsageReportAction());
        addActionGroup(stockUsageGroup);
        ActionGroup referredPatientsGroup = new ActionGroup();
        referredPatientsGroup.addAction(new ReferredPatientsReportAction());
        addActionGroup(referredPatientsGroup);
        ActionGroup discountWriteOffGroup = new ActionGroup();
        discountWriteOffGroup.addAction(new DiscountWriteOffReportAction());
        addActionGroup(discountWriteOffGroup);
    }

    @Override
    public JComponent getUI() {
        if (ui == null) {
            ui = new LogoLabel("mesdim.gif");
        }
        return ui;
    }

    @Override
    public boolean accept() throws ValidationException, IOException {
        return false;
    }
}
