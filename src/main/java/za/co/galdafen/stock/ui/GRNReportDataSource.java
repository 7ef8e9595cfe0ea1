/*
 * Feeds one goods received note's rows to the report. The query is built from the note number, and
 * each report field is answered from the current row by a fixed column position. The practice
 * name, the medicine's full name and the VAT are derived rather than read straight from a column.
 */
package za.co.galdafen.stock.ui;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reporting.ReportDataSource;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

class GRNReportDataSource extends ReportDataSource {
    private String grnNumber;
    /**
     * Set once in the constructor from the practice, so later changes are not seen by this
     * instance.
     */
    private boolean vatRegistered = true;

    protected GRNReportDataSource(String grnNumber) {
        this.grnNumber = grnNumber;
        vatRegistered  = Practice.getInstance().isVATRegistered();
    }

    protected String getQueryString() {
        // The number goes through SQLUtils.valueToParam before being formatted into the query text
        // under the GRNReport.getQueryString key.
        return za.co.galdafen.stock.Strings.formatString("GRNReport.getQueryString", SQLUtils.valueToParam(grnNumber));
    }

    public Object getFieldValue(JRField jrField) throws JRException {
        Object[] recordValues = records[row];
        if (jrField.getName().equals("practiceName")) {
            return Practice.getInstance().getName();
        } else if (jrField.getName().equals("supplier")) {
            return recordValues[0];
        } else if (jrField.getName().equals("grnDate")) {
            return recordValues[1];
        } else if (jrField.getName().equals("stockDescription")) {
            if (recordValues[2] != null) {
                // Column 2 holds a medicine code; a cache failure is logged and the field falls
                // through to null, as does a null code.
                try {
                    return Medicine.getMedicine((String)recordValues[2]).getFullName();
                } catch (CacheException e) {
                    LogUtils.logException(e);
                }
            }
        } else if (jrField.getName().equals("packQty")) {
            return recordValues[3];
        } else if (jrField.getName().equals("qty")) {
            return recordValues[4];
        } else if (jrField.getName().equals("price")) {
            return recordValues[5];
        } else if (jrField.getName().equals("vat")) {
            // A practice that is not VAT registered gets an empty VAT field; otherwise VAT comes
            // from the price in column 5, a null price counting as 0.
            if(!vatRegistered)  return null;
            return Utils.getVAT(recordValues[5] == null ? 0 : Double.parseDouble(recordValues[5].toString()));
        } else if (jrField.getName().equals("batch")) {
            return recordValues[8];
        } else if (jrField.getName().equals("expiryDate")) {
            return recordValues[9];
        } else if (jrField.getName().equals("ref")) {
            return recordValues[10];
        } else if (jrField.getName().equals("tranDate")) {
            return recordValues[11];
        }
        // Any field name not matched above gets null.
        return null;
    }
}
