/*
 * Previews interest for an in-memory list of interest table items, without a query: next advances
 * an index through the array, and getFieldValue reads the current item. The index starts at -1, so
 * next must be called before any field is read, and it returns false once the index passes the
 * last item. The ReportDate parameter is the time of construction, and each date field is the time
 * it is read.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.billing.ChargeInterestTableItem;
import za.co.galdafen.utils.Utils;

public class LatestInterestChargedDataSource
        extends PeriodEndReportDataSource {

    private int idx = -1;
    private ChargeInterestTableItem[] items;
    private double pctInterest;

    public LatestInterestChargedDataSource(ChargeInterestTableItem[] items, double pctInterest) {
        this.items = items;
        this.pctInterest = pctInterest;
        parameters = new HashMap<String, Object>();
        parameters.put("ReportDate", new Date());
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        ChargeInterestTableItem record = null;
        record = items[idx];
        if (record != null) {
            record.getClass().getFields();
            if (field.getName().equals("date")) {
                return new Date();
            }
            else if (field.getName().equals("account")) {
                // A null account is returned as null before any number lookup, and "accountName"
                // is guarded the same way.
                if ((record == null) || (record.account == null)) {
                    return null;
                }
                else if ((record.account == null) || (record.account.getNumber() != -9999999L)) {
                    return record.account.getNumber() + "";
                }
                else {
                    return "SUSPENSE";
                }
            }
            else if (field.getName().equals("accountName")) {
                return (record.account == null) ? null : record.account.getName();
            }
            else if (field.getName().equals("charged")) {
                // Unselected items get no charge, and the selected field flags them as Not
                // Selected.
                if (!record.selected) {
                    return null;
                }
                // Monthly interest is the liable amount times the annual rate divided by 12, then
                // rounded: 1200 liable at 12 percent gives 1200 times 0.12 divided by 12, which is
                // 12.0.
                return Utils.roundDecimalValue(record.liable * (pctInterest / 100.0) / 12.0);
            }
            else if (field.getName().equals("pct")) {
                return pctInterest;
            }
            else if (field.getName().equals("selected")) {
                if (!record.selected) {
                    return "Not Selected";
                }
                else {
                    return null;
                }
            }

            return null;
        }
        else {
            return null;
        }

    }

    @Override
    public boolean next() throws JRException {
        idx++;
        if (idx < items.length) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    protected String getQueryString() {
        // No query is issued; rows come only from the items array.
        return null;
    }

}
