/*
 * Supplies an item-usage report with the billing lines for one medicine code between a start and
 * an end date, for the current practice. The constructor keeps the dates and the medicine's code,
 * and getQueryString passes them with the practice id to a named query template. getFieldValue
 * turns each record column into a report field, resolving patient names through the bill that each
 * line belongs to.
 */
package za.co.galdafen.reporting;

import java.util.Date;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.practice.Practice;

class ItemUsageDataSource
        extends ReportDataSource {

    private Date startDate, endDate;

    private String medicineCode;

    protected ItemUsageDataSource(Date startDate, Date endDate, Medicine med) {
        this.startDate = startDate;
        this.endDate = endDate;
        // Only the code is kept, so a null medicine fails here rather than when the query runs.
        this.medicineCode = med.getCode();
    }

    @Override
    protected String getQueryString() {
        return za.co.galdafen.data.Strings.formatString("ItemUsageReport.GetQueryString", SQLUtils.valueToParam(Long
            .valueOf(Practice.getInstance().getId())), SQLUtils.valueToParam(startDate), SQLUtils.valueToParam(endDate),
            SQLUtils.valueToParam(medicineCode));
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        Object[] record = records[row];
        if (field.getName().equals("reversal")) {
            // Column 0 is a flag: true labels the line Reversed, and anything else labels it
            // Billed.
            return (SQLUtils.fieldToBoolean(record[0])) ? "Reversed" : "Billed"; // we should translate this
        }
        else if (field.getName().equals("qty")) {
            return SQLUtils.fieldToDouble(record[1]);
        }
        else if (field.getName().equals("charged")) {
            return record[2];
        }
        else if (field.getName().equals("tranDate")) {
            return record[3];
        }
        else if (field.getName().equals("accountNo")) {
            if ((record[4] != null) && (SQLUtils.fieldToLong(record[4]) == -9999999L)) {
                return "SUSPENSE";
            }
            return record[4] + "";
        }
        else if (field.getName().equals("patientName")) {
            try {
                // Column 5 holds a bill id, and the patient's display name is taken from that
                // bill; a cache failure is rethrown as JRException so that filling the report
                // stops.
                return Bill.getBill(SQLUtils.fieldToLong(record[5])).getPatient().getDisplayName();
            }
            catch (CacheException e) {
                throw new JRException(e);
            }
        }

        return null;
    }

}
