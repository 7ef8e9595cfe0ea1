/*
 * Wraps a caller-supplied list of account amounts in a PatientLiableSummaryDataSource. It stores
 * the practice name, the current date and the given title as report parameters, so the caller
 * controls both the heading and the rows.
 */
package za.co.galdafen.reporting;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import za.co.galdafen.account.ui.OutstandingAccountsPanel;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

public class PatientLiableSummaryReport extends JasperDocument {

    public PatientLiableSummaryReport(String title, ArrayList<OutstandingAccountsPanel.AccountAmount> accountAmountsList) {
        super(title, "reports/PatientLiableSummaryReport.jasper");
        // Keeps any parameter map the superclass already created; 3 is only the initial capacity.
        if (parms == null)
            parms = new HashMap<String, Object>(3);
        parms.put("practiceName", Practice.getInstance().getName());
        parms.put("reportDate", new Date());
        parms.put("title", title);
        dataSource = new PatientLiableSummaryDataSource(accountAmountsList);
    }


}
