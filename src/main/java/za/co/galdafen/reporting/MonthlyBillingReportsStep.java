/*
 * Builds a step that offers month-end billing report actions and shows a logo as its only UI. The
 * constructor creates eight ReportOptionsChooserAction subclasses, puts them into seven
 * ActionGroups and registers the groups in order through addActionGroup. Each action configures
 * itself through putValue entries: display name, mnemonic, report name, grouping choices, check
 * boxes, period, and in some cases extra actions or a parameter map. Each action also overrides
 * getReport, which turns the chosen dates, groupings, ticked options and parameter map into a
 * JasperDocument. Three getReport methods scan the ticked options for "Detailed", and two of them
 * use it to choose between a detailed and a summary template.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.account.Account;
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

/**
 * The only state is the lazily built logo component; all report behaviour sits in the inner action
 * classes, and each of them passes this step to its superclass constructor.
 */
final class MonthlyBillingReportsStep extends AbstractUIStep {

    private LogoLabel ui;

    public MonthlyBillingReportsStep(Task task, UIStep previousStep) {
        super("Month End Billing Reports", task, previousStep);

        // Only the first group holds two actions (month end and bill reversals). Each later group
        // is a fresh ActionGroup with one action, so the seven groups are added in the order
        // written here.
        ActionGroup actions = new ActionGroup();
        actions.addAction(new MonthEndBillingReportAction());
        actions.addAction(new MonthEndBillReversalsReportAction());
        addActionGroup(actions);

        actions = new ActionGroup();
        actions.addAction(new AdminFeesReportAction());
        addActionGroup(actions);

        actions = new ActionGroup();
        actions.addAction(new InterestChargedReportAction());
        addActionGroup(actions);

        actions = new ActionGroup();
        actions.addAction(new CompanyMonthlyInvoiceAction());
        addActionGroup(actions);

        actions = new ActionGroup();
        actions.addAction(new FinalNoticesReportAction());
        addActionGroup(actions);

        actions = new ActionGroup();
        actions.addAction(new DiscountWriteOffReportAction());
        addActionGroup(actions);

        actions = new ActionGroup();
        actions.addAction(new PricingVarianceReportAction());
        addActionGroup(actions);

    }

    @Override
    public JComponent getUI() {
        // The logo label is built on the first request, and the same component is returned on
        // every later call.
        if (ui == null) {
            ui = new LogoLabel("mesdim.gif");
        }

        return ui;
    }

    @Override
    public boolean accept() throws ValidationException, IOException {
        // Returns false whatever the state; the step has no input fields of its own for accept to
        // check.
        return false;
    }


    /**
     * Month end report: its grouping choices depend on practice settings, it offers "Detailed" and
     * "Show Graphs" check boxes, and it adds an email action.
     */
    private final class MonthEndBillingReportAction extends ReportOptionsChooserAction {

        public MonthEndBillingReportAction() {
            super(MonthlyBillingReportsStep.this);

            putValue(Action.NAME,
                    "<html><body align=\"center\"><b><u>M</u>onth End</b><br>Report</body></html>");
            // The mnemonic matches the underlined letter in the HTML name; the actions in this
            // step use the letters M, E, A, I, C, F, W and P, one each.
            putValue(Action.MNEMONIC_KEY, Integer.valueOf('M'));

            putValue("reportName",
                    "Month End Report");

            // Only Practitioner grouping is offered when the practice type requires no referral
            // and additional bill fields are hidden. If either setting is on, Venue and Operator
            // are offered as well; for example, a practice whose type requires referrals gets all
            // three.
            String[] groups = null;
            if (!Practice.getInstance().getType().isReferralRequired()
                    && !Practice.getInstance().showAdditionalBillFields()) {
                groups = new String[] {
                        "Practitioner"
                };
            } else {
                groups = new String[] {
                        "Practitioner",
                        "Venue",
                        "Operator"
                };
            }

            putValue("groups",
                    groups);

            // The check boxes are given as a two-dimensional array, here with two entries, each in
            // its own inner array.
            putValue("checkBoxes",
                    new String[][] {
                            new String[] {"Detailed"},
                            new String[] {"Show Graphs"}
                    });

            // previous month
            putValue("period",
                    Integer.valueOf(2));

            // Extra actions are stored as an array of ActionGroups; here that is a single group
            // holding only the email action.
            ActionGroup otherActions = new ActionGroup();
            otherActions.addAction(new EmailDocumentAction());
            putValue("extraActions",
                    new ActionGroup[] {
                            otherActions
                    });

        }

        /* (non-Javadoc)
         * @see za.co.galdafen.reporting.ReportOptionsChooserAction#getReport(java.util.Date, java.util.Date, java.lang.String[], java.lang.String[], java.util.Map)
         */
        @SuppressWarnings("unchecked")
        @Override
        protected JasperDocument getReport(Date fromDate, Date toDate,
                String[] groupBy,
                String[] otherOptions, Map<String, Object> parms) {

            // Scans the ticked option labels for "Detailed". otherOptions is iterated directly, so
            // it must be non-null; an empty array means the summary layout.
            boolean detailed = false;
            for (String other : otherOptions) {
                if (other.equals("Detailed")) {
                    detailed = true;
                    break;
                }
            }

            // The detailed case uses DetailedPeriodEnd.jrxml with
            // DetailedPeriodEndReportDataSource, and the other case uses PeriodEndReport.jrxml
            // with PeriodEndDataSource. Both data sources receive the same parms, groupBy and
            // otherOptions, and buildDocument turns the template into the returned document.
            if (detailed) {
                DetailedPeriodEndReportDataSource dataSource =
                    new DetailedPeriodEndReportDataSource(parms, groupBy,
                            otherOptions);

                return new DynamicJasperDocument(
                        "reports/DetailedPeriodEnd.jrxml", dataSource)
                .buildDocument();

            } else {
                PeriodEndDataSource dataSource =
                    new PeriodEndDataSource(parms, groupBy, otherOptions);

                return new DynamicJasperDocument("reports/PeriodEndReport.jrxml",
                        dataSource).buildDocument();
            }

        }

    }

    /**
     * Bill reversals report: no grouping choices and no check boxes, with the same period value as
     * the other actions in this step.
     */
    private final class MonthEndBillReversalsReportAction
    extends ReportOptionsChooserAction {

        public MonthEndBillReversalsReportAction() {
            super(MonthlyBillingReportsStep.this);

            putValue(Action.NAME,
            "<html><body align=\"center\">Monthly <b>Bill R<u>e</u>versals</b>" +
            "<br>Report</body></html>");
            putValue(Action.MNEMONIC_KEY, Integer.valueOf('E'));

            putValue("reportName",
                    "Monthly Bill Reversals Report");

            putValue("groups", null);

            putValue("checkBoxes",
                    null);

            putValue("period",
                    Integer.valueOf(2));

        }

        /* (non-Javadoc)
         * @see za.co.galdafen.reporting.ReportOptionsChooserAction#getReport(java.util.Date, java.util.Date, java.lang.String[], java.lang.String[], java.util.Map)
         */
        @SuppressWarnings("unchecked")
		@Override
        protected JasperDocument getReport(Date fromDate, Date toDate,
                String[] groupBy,
                String[] otherOptions, Map<String, Object> parms) {

            // Ignores the dates, groupings and options passed in. Only parms reaches the data
            // source, together with a fixed 2, and the compiled .jasper template is named directly
            // rather than built from a .jrxml.
            return new JasperDocument("Month End Bill Reversals Report",
                    "reports/DetailedBillReversals.jasper",
                    new DetailedBillReversalReportDataSource(parms,
                            2));
        }

    }

    /**
     * Admin fees report: its grouping choices follow the same practice test as the month end
     * report, and it has no check boxes.
     */
    private final class AdminFeesReportAction extends ReportOptionsChooserAction {

        public AdminFeesReportAction() {
            super(MonthlyBillingReportsStep.this);

            putValue(Action.NAME,
                    "<html><body align=\"center\"><b><u>A</u>dmin Fees</b><br>Report</body></html>");
            putValue(Action.MNEMONIC_KEY, Integer.valueOf('A'));

            putValue("reportName",
                    "Monthly Admin Fees Report");

            String[] groups = null;
            // Same condition as in the month end action, but the extended case here has four
            // groups and ends with Reversal State.
            if (!Practice.getInstance().getType().isReferralRequired()
                    && !Practice.getInstance().showAdditionalBillFields()) {
                groups = new String[] {
                        "Practitioner"
                };
            } else {
                groups = new String[] {
                        "Practitioner",
                        "Venue",
                        "Operator",
                        "Reversal State"
                };
            }

            putValue("groups",
                    groups);

            putValue("checkBoxes",
                    null);

            putValue("period",
                    Integer.valueOf(2));

        }

        /* (non-Javadoc)
         * @see za.co.galdafen.reporting.ReportOptionsChooserAction#getReport(java.util.Date, java.util.Date, java.lang.String[], java.lang.String[], java.util.Map)
         */
        @SuppressWarnings("unchecked")
        @Override
        protected JasperDocument getReport(Date fromDate, Date toDate,
                String[] groupBy,
                String[] otherOptions, Map<String, Object> parms) {

            // Groupings and options go into AdminFeesDataSource, and the document is built from
            // AdminFeesReport.jrxml; neither date is used here.
            AdminFeesDataSource dataSource =
                new AdminFeesDataSource(parms, groupBy, otherOptions);

            return new DynamicJasperDocument("reports/AdminFeesReport.jrxml",
                    dataSource).buildDocument();
        }

    }

    /**
     * Interest charged report: no grouping choices or check boxes, and only the start date reaches
     * the report.
     */
    private final class InterestChargedReportAction extends ReportOptionsChooserAction {
        
        public InterestChargedReportAction() {
            super(MonthlyBillingReportsStep.this);
            
            putValue(Action.NAME,
                    "<html><body align=\"center\"><b><u>I</u>nterest Charged </b><br>Report</body></html>");
            putValue(Action.MNEMONIC_KEY, Integer.valueOf('I'));

            putValue("reportName",
                    "Monthly Interest Charged Report");

            putValue("groups",
                    null);

            putValue("checkBoxes",
                    null);

            putValue("period",
                    Integer.valueOf(2));

        }
        
        /* (non-Javadoc)
         * @see za.co.galdafen.reporting.ReportOptionsChooserAction#getReport(java.util.Date, java.util.Date, java.lang.String[], java.lang.String[], java.util.Map)
         */
        @Override
        protected JasperDocument getReport(Date fromDate, Date toDate,
                String[] groupBy,
                String[] otherOptions, Map<String, Object> parms) {
            
            // Only fromDate is used. createInstance starts the report without a parameter map, so
            // the parms supplied here do not reach it.
            return MonthlyInterestChargedReport.createInstance(fromDate);
        }
        
    }
    
    /**
     * Company monthly invoice: one "Detailed" check box and a "parms" map that carries an Account
     * entry.
     */
    private final class CompanyMonthlyInvoiceAction extends ReportOptionsChooserAction {

        public CompanyMonthlyInvoiceAction() {
            super(MonthlyBillingReportsStep.this);

            putValue(Action.NAME,
                    "<html><body align=\"center\"><b><u>C</u>ompany Monthly</b>" +
                    "<br>Invoice Report</body></html>");
            putValue(Action.MNEMONIC_KEY, Integer.valueOf('C'));

            putValue("reportName",
                    "Monthly Company Monthly Invoice Report");


            putValue("groups", null);

            putValue("checkBoxes",
                    new String[][] {
                        new String[] {"Detailed"}
                });

            putValue("period",
                    Integer.valueOf(2));

            // Seeds the map stored under "parms" with an "Account" entry that holds a string.
            // getReport later casts parms.get("Account") to Account, so by the time it runs that
            // entry must hold an Account or null; the string itself would fail the cast.
            Map<String, Object> parmz = new HashMap<String, Object>();
            parmz.put("Account", "Account");

            putValue("parms", parmz);
        }

        /* (non-Javadoc)
         * @see za.co.galdafen.reporting.ReportOptionsChooserAction#getReport(java.util.Date, java.util.Date, java.lang.String[], java.lang.String[], java.util.Map)
         */
        @SuppressWarnings("unchecked")
		@Override
        protected JasperDocument getReport(Date fromDate, Date toDate,
                String[] groupBy,
                String[] otherOptions, Map<String, Object> parms) {

            boolean detailed = false;
            for (String other : otherOptions) {
                if (other.equals("Detailed")) {
                    detailed = true;
                    break;
                }
            }

            // The report is built from the start date, the selected account and the Detailed flag.
            // toDate, the groupings and any other parms entries are not used.
            return CompanyMonthlyInvoiceReport.createInstance(fromDate,
                    (Account) parms.get("Account"), detailed);
        }

    }

    /**
     * Final notices report with a single "Single Entry Per Account" check box and no grouping
     * choices.
     */
    private final class FinalNoticesReportAction extends ReportOptionsChooserAction {

        public FinalNoticesReportAction() {
            super(MonthlyBillingReportsStep.this);

            putValue(Action.NAME,
                    "<html><body align=\"center\"><b><u>F</u>inal Notices</b>" +
                    "<br>Report</body></html>");
            putValue(Action.MNEMONIC_KEY, Integer.valueOf('F'));

            putValue("reportName",
                    "Monthly Final Notice Report");

            putValue("groups", null);

            putValue("checkBoxes",
                    new String[][] {
                            new String[] {"Single Entry Per Account"}
                    });

            putValue("period",
                    Integer.valueOf(2));

        }

        /* (non-Javadoc)
         * @see za.co.galdafen.reporting.ReportOptionsChooserAction#getReport(java.util.Date, java.util.Date, java.lang.String[], java.lang.String[], java.util.Map)
         */
        @SuppressWarnings("unchecked")
        @Override
        protected JasperDocument getReport(Date fromDate, Date toDate,
                String[] groupBy,
                String[] otherOptions, Map<String, Object> parms) {

            // The whole otherOptions array is forwarded, so FinalNoticeReport itself decides what
            // a ticked "Single Entry Per Account" means.
            return FinalNoticeReport.createInstance(fromDate, otherOptions);
        }

    }
    
    /**
     * Discount and write-off report: no grouping choices or check boxes.
     */
    private class DiscountWriteOffReportAction extends ReportOptionsChooserAction {
        
        public DiscountWriteOffReportAction() {
            super(MonthlyBillingReportsStep.this);
            
            putValue(Action.NAME,
                    "<html><body align=\"center\"><b>Discount & <u>W</u>riteOff</b>" +
                    "<br> Report</html>");
            putValue(Action.MNEMONIC_KEY, Integer.valueOf('W'));
            
            putValue("reportName",
                    "Monthly Discount WriteOff Report");
            
            putValue("groups",
                    null);
            
            putValue("checkBoxes",
                    null);
            
            putValue("period",
                    Integer.valueOf(2));
            
        }

        /* (non-Javadoc)
         * @see za.co.galdafen.reporting.ReportOptionsChooserAction#getReport(java.util.Date, java.util.Date, java.lang.String[], java.lang.String[], java.util.Map)
         */
        @SuppressWarnings("unchecked")
		@Override
        protected JasperDocument getReport(Date fromDate, Date toDate,
                String[] groupBy,
                String[] otherOptions, Map<String, Object> parms) {

            // parms goes both to the data source and, through the four-argument JasperDocument
            // constructor, to the report as its parameter map. The bill reversals report, by
            // contrast, passes it only to its data source.
            return new JasperDocument("Discount & Write Off",
                    "reports/DiscountWriteOffReport.jasper",
                    new PeriodDiscountWriteOffReportDataSource(parms), parms);
        }
        
    }

    /**
     * Pricing variance report: a "Detailed" check box switches between the detail template and the
     * summary template.
     */
    private final class PricingVarianceReportAction
            extends ReportOptionsChooserAction {

        public PricingVarianceReportAction() {
            super(MonthlyBillingReportsStep.this);

            putValue(Action.NAME,
                    "<html><body align=\"center\"><b><u>P</u>rice Varience</b>" +
                    "<br>Report</body></html>");
            putValue(Action.MNEMONIC_KEY, Integer.valueOf('P'));

            putValue("reportName",
                    "Pricing Variance Report");

            putValue("groups", null);

            putValue("checkBoxes",
                    new String[][] {
                            new String[] {"Detailed"}
                    });

            putValue("period",
                    Integer.valueOf(
                            2));

        }

        /* (non-Javadoc)
         * @see za.co.galdafen.reporting.ReportOptionsChooserAction#getReport(java.util.Date, java.util.Date, java.lang.String[], java.lang.String[], java.util.Map)
         */
        
        @SuppressWarnings("unchecked")
        @Override
        protected JasperDocument getReport(Date fromDate,
                                           Date toDate,
                                           String[] groupBy,
                                           String[] otherOptions,
                                           Map<String, Object> parms) {

            // Same scan for "Detailed" as in the month end report, so otherOptions must again be
            // non-null.
            boolean detailed = false;
            for (String other : otherOptions) {
                if (other.equals("Detailed")) {
                    detailed = true;
                    break;
                }
            }

            // Written into the caller's map before either data source is built, so whichever data
            // source is chosen sees MonthEndReport set to true. The map must therefore accept new
            // entries.
            parms.put("MonthEndReport",true);

            // The detailed case uses PriceVarianceReport.jasper with
            // PricingVarianceReportDataSource; otherwise control falls through to the summary
            // template and its data source.
            if (detailed) {
                return new JasperDocument("Pricing Variance Report", "reports/" +
                    "PriceVarianceReport.jasper",
                    new PricingVarianceReportDataSource(parms));
            }

            return new JasperDocument("Pricing Variance Report", "reports/" +
                  "PriceVarianceSummaryReport.jasper",
                  new PricingVarianceSummaryReportDataSource(parms));
        }
        
    }
}
