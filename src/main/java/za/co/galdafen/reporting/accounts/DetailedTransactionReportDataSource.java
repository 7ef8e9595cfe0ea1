/*
 * Supplies rows for the transaction report. getQueryString picks one of four query templates, by
 * transaction date or date of service and with or without reversals. Every template is filled with
 * the practice id, start, end and account id, in that order. getFieldValue maps each report field
 * name to a column of the current row, converting amounts and resolving the patient key to a
 * display name.
 */
package za.co.galdafen.reporting.accounts;

import java.io.IOException;
import java.util.Date;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.data.Strings;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reporting.ReportDataSource;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

public final class DetailedTransactionReportDataSource extends ReportDataSource {
    private Date startDate;

    private Date endDate;

    private long accountId;

    private boolean detailed;

    private boolean byTranDate;

    private boolean showReversals;

    public DetailedTransactionReportDataSource(Date start, Date end, long accId, boolean detailed, boolean byTranDate,
            boolean showReversals) {
        // Dates are copied so that later changes by the caller cannot shift the query range.
        startDate = Utils.cloneDate(start);
        endDate = Utils.cloneDate(end);
        accountId = accId;
        this.detailed = detailed;
        this.byTranDate = byTranDate;
        this.showReversals = showReversals;
    }

    /**
     * @see za.co.galdafen.reporting.ReportDataSource#getQueryString()
     */
    @Override
    protected String getQueryString() {
        // One array serves all four templates, so this order must match the placeholders in each
        // of them.
        Object[] params = {
                SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())),
                SQLUtils.valueToParam(startDate),
                SQLUtils.valueToParam(endDate),
                SQLUtils.valueToParam(Long.valueOf(accountId)) };
        // byTranDate selects the transaction-date queries and otherwise the "ByDOS" variants are
        // used; showReversals picks the "incReversals" form of either.
        if (byTranDate) {
            if (showReversals) {
                return Strings.formatString("DetailedTransactionReportincReversals.getQueryString", params);
            } else {
                return Strings.formatString("DetailedTransactionReport.getQueryString", params);
            }
        } else {
            if (showReversals) {
                return Strings.formatString("DetailedTransactionReportByDOSincReversals.getQueryString", params);
            } else {
                return Strings.formatString("DetailedTransactionReportByDOS.getQueryString", params);
            }
        }
    }

    /**
     * @see za.co.galdafen.reporting.ReportDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
     */
    @Override
    public Object getFieldValue(JRField jrField) throws JRException {
        // Columns by index: 0 date, 1 description, 2 patient key, 3 ref, 4 amount, 5 vat, 6 type,
        // 7 bill number, 8 a value read only for excludeItems. Unknown field names give null.
        if (jrField.getName().equals("date")) {
            return records[row][0];
        } else if (jrField.getName().equals("description")) {
            return records[row][1];
        } else if (jrField.getName().equals("patient")) {
            try {
                if (records[row][2] == null) {
                    return null;
                }
                // The key is parsed from its text form. A non-numeric key or an IOException from
                // the lookup is rethrown as JRException, and a key with no patient fails the
                // report instead of printing a blank.
                Patient pat = Patient.getPatient(Long.parseLong(records[row][2].toString()));
                if (pat == null) {
                    throw new JRException("Missing patient for key "+records[row][2]);
                }
                return pat.getDisplayName();
            } catch (NumberFormatException e) {
                throw new JRException(e);
            } catch (IOException e) {
                throw new JRException(e);
            }
        } else if (jrField.getName().equals("ref")) {
            return records[row][3];
        } else if (jrField.getName().equals("amount")) {
            if (records[row][4] == null) {
                return null;
            }
            // Null amount and VAT values are returned as null instead of being converted to 0.
            return SQLUtils.fieldToDouble(records[row][4]);
        } else if (jrField.getName().equals("vat")) {
            if (records[row][5] == null) {
                return null;
            }
            return SQLUtils.fieldToDouble(records[row][5]);
        } else if (jrField.getName().equals("type")) {
            return records[row][6];
        } else if (jrField.getName().equals("billNo")) {
            return records[row][7];
        } else if (jrField.getName().equals("excludeItems")) {
            // TRUE only when the report is detailed and columns 6 and 8 are both 0. Type 0 and
            // column 8 at 0 with detailed set gives TRUE, while type 1 gives FALSE whatever
            // detailed is.
            if ((SQLUtils.fieldToInt(records[row][6]) == 0) && (SQLUtils.fieldToInt(records[row][8]) == 0)) {
                return Boolean.valueOf(detailed);
            } else {
                return Boolean.FALSE;
            }
        }
        else{
            return null;
        }
    }
}
