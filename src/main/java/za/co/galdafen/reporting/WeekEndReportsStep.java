/*
 * Builds a weekly report menu step holding one action, the claim status report. That action runs
 * through the shared report options chooser and returns a document backed by a data source built
 * from the chosen parameters map. The step's panel is a logo label, created once and reused, and
 * accept always returns false.
 */
package za.co.galdafen.reporting;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.utils.validation.ValidationException;

final class WeekEndReportsStep extends AbstractUIStep {

    private LogoLabel ui;
    
    private final class ClaimStatusReportAction extends ReportOptionsChooserAction {
        public ClaimStatusReportAction() {
            super(WeekEndReportsStep.this);
            putValue(AbstractAction.NAME, "<html><body align=\"center\"><b><u>C</u>laim Status</b><br>Report</body></html>");
            putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_C);
            putValue("reportName", "Weekly Claim Status Report");
            putValue("groups", null);
            putValue("checkBoxes", null);
            putValue("period", 1);
        }

        protected JasperDocument getReport(Date startDate, Date endDate, String[] user, String[] selectedSchemes,
                                           Map<String, Object> parameters) {
            // Of the chooser's inputs, only the parameters map is given to the data source and the
            // document.
            return new JasperDocument("Claim Status Report", "reports/ClaimStatus.jasper",
                    new ClaimStatusReportDataSource(parameters), parameters);
        }

    }

    public WeekEndReportsStep(String title, UIStep parent) {
        // The fixed step name goes first and the caller's title second.
        super("Week End Reports", title, parent);
        ActionGroup actionGroup = new ActionGroup();
        actionGroup.addAction(new ClaimStatusReportAction());
        addActionGroup(actionGroup);
    }

    public JComponent getUI() {
        if ( ui == null ) ui = new LogoLabel("mesdim.gif");
        return ui;
    }

    public boolean accept() throws ValidationException, IOException {
        return false;
    }
}
