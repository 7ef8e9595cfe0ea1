/*
 * Feeds an interest-charged report with one row per record from a query that covers one month
 * starting at the report date, for the current practice. The constructor stores the date and
 * exposes it to the report as the ReportDate parameter. getQueryString builds the date-bounded
 * query, and getFieldValue maps each record column to a report field.
 */
package za.co.galdafen.reporting;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.practice.Practice;

public class InterestChargedDataSource
        extends PeriodEndReportDataSource {

    private Date reportDate;

    public InterestChargedDataSource(Date reportDate) {
        this.reportDate = reportDate;
        parameters = new HashMap<String, Object>();
        parameters.put("ReportDate", reportDate);
    }

    @Override
    protected String getQueryString() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(reportDate);
        // The upper bound is one calendar month later, and Calendar clamps the day, so a report
        // date on the 31st before a 30-day month yields the 30th.
        calendar.add(Calendar.MONTH, 1);
        Date toDate = calendar.getTime();
        return za.co.galdafen.data.Strings.formatString("InterestCharged.getQueryString", SQLUtils.valueToParam(Long
            .valueOf(Practice.getInstance().getId())), SQLUtils.valueToParam(reportDate), SQLUtils.valueToParam(toDate));
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        Object[] record = records[row];
        if (field.getName().equals("date")) {
            return record[0];
        }
        else if (field.getName().equals("account")) {
            // Account number -9999999 is shown as SUSPENSE, while a null number falls through and
            // is concatenated into the text null.
            if ((record[1] != null) && (SQLUtils.fieldToLong(record[1]) == -9999999L)) {
                return "SUSPENSE";
            }
            return record[1] + "";
        }
        else if (field.getName().equals("accountName")) {
            return record[2];
        }
        else if (field.getName().equals("charged")) {
            return record[3];
        }
        return null;
    }

}
