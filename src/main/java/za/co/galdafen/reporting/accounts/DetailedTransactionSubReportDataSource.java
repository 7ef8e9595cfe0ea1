/*
 * Supplies the item lines of one bill. The query comes from a single template whose only parameter
 * is the bill number, and fields map by name to five columns of the current row.
 */
package za.co.galdafen.reporting.accounts;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.reporting.ReportDataSource;

public final class DetailedTransactionSubReportDataSource extends ReportDataSource {
    private long billNo;

    public DetailedTransactionSubReportDataSource(long billNo) {
        this.billNo = billNo;
    }

    /**
     * @see za.co.galdafen.reporting.ReportDataSource#getQueryString()
     */
    @Override
    protected String getQueryString() {
        return Strings.formatString("DetailedTransactionSubReport.GetQueryString", SQLUtils.valueToParam(Long
                        .valueOf(billNo)));
    }

    /**
     * @see za.co.galdafen.reporting.ReportDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
     */
    @Override
    public Object getFieldValue(JRField jrField) throws JRException {
        if (jrField.getName().equals("biCode")) {
            return records[row][0];
        } else if (jrField.getName().equals("biDescription")) {
            return records[row][1];
        } else if (jrField.getName().equals("biCharged")) {
            // toString is called on the charged value without a null check, so it must be present;
            // only the quantity column is null-checked first.
            return Double.parseDouble(records[row][2].toString());
        } else if (jrField.getName().equals("biQty")) {
            if (records[row][3] != null) {
                return Double.parseDouble(records[row][3].toString());
            }
            return null;
        } else if (jrField.getName().equals("itemno")) {
            // The item number is returned unconverted, and any other field name gives null.
            return records[row][4];
        } else {
            return null;
        }
    }
}
