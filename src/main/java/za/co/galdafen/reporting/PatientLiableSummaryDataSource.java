/*
 * Feeds a report from an in-memory list of account and amount pairs instead of a query. next walks
 * the list with the inherited row cursor, and getFieldValue maps the current entry to the
 * accountId, accountName and amount fields.
 */
package za.co.galdafen.reporting;

import java.util.ArrayList;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.ui.OutstandingAccountsPanel;

public class PatientLiableSummaryDataSource extends ReportDataSource {

    private ArrayList<OutstandingAccountsPanel.AccountAmount> accountAmountsList = null;

    public PatientLiableSummaryDataSource(ArrayList<OutstandingAccountsPanel.AccountAmount> accountAmountsList) {
        super();
        this.accountAmountsList = accountAmountsList;
    }

    /**
     * Empty because the rows come from the list given to the constructor, so nothing has to be
     * queried.
     */
    public void build() {
        // do nothing. allready built in constructor.
    }

    @Override
    public boolean next() throws JRException {
        // A null list yields no rows. Otherwise row is incremented before the comparison, so each
        // call moves one entry on and returns false once row reaches the list size.
        return (this.accountAmountsList == null ? false : ++row < accountAmountsList.size());
    }

    @Override
    protected String getQueryString() {
        return null;
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        // Relies on next having just returned true, so row is a valid index. A null entry gives
        // null for every field.
        OutstandingAccountsPanel.AccountAmount aa = accountAmountsList.get(row);
        if (field.getName().equals("accountId")) {
            if (aa != null && aa.acc != null)
                return aa.acc.getNumber() + "";
            else
                return null;
        } else if (field.getName().equals("accountName")) {
            if (aa != null && aa.acc != null)
                return aa.acc.getName();
            else
                return null;
        } else if (field.getName().equals("amount")) {
            if (aa != null)
                return aa.amount;
            else
                return null;
        } else
            return null;
    }

}
