/*
 * Report data source listing one supplier's transactions. getQueryString fills a query template
 * with the supplier's id, and getFieldValue maps report field names to positional columns of the
 * current row. Unlike the purchases source, it accepts a missing medicine key and a missing price:
 * the description then stays blank and VAT is worked out on zero.
 */
package za.co.galdafen.stock.ui;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reporting.ReportDataSource;
import za.co.galdafen.stock.Supplier;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

class SupplierReportDataSource extends ReportDataSource {

    private Supplier supplier;
    private boolean vatRegistered = true;

    protected SupplierReportDataSource(Supplier supplier) {
        this.supplier = supplier;
        // VAT registration is read once, at construction.
        this.vatRegistered = Practice.getInstance().isVATRegistered();
    }

    @Override
    protected String getQueryString() {
        return za.co.galdafen.stock.Strings.formatString("SupplierReport.getQueryString",
                SQLUtils.valueToParam(supplier.getId()));
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        // Columns are positional, so the query's column order must match these indexes.
        Object[] values = records[row];
        if (field.getName().equals("supplier")) {
            return values[0];
        } else if (field.getName().equals("grnNumber")) {
            return values[1];
        } else if (field.getName().equals("grnDate")) {
            return values[2];
        } else if (field.getName().equals("tranId")) {
            return values[0];
        } else if (field.getName().equals("stockDescription")) {
            // A null medicine key gives a blank description without any lookup; a cache failure is
            // logged and also gives a blank.
            if (values[3] != null) {
                try {
                    return Medicine.getMedicine((String) values[3]).getFullName();
                } catch (CacheException e) {
                    LogUtils.logException(e);
                    return null;
                }
            } else {
                return null;
            }
        } else if (field.getName().equals("packQty")) {
            return values[4];
        } else if (field.getName().equals("qty")) {
            return values[5];
        } else if (field.getName().equals("price")) {
            return values[6];
        } else if (field.getName().equals("vat")) {
            // VAT is blank when the practice is not VAT registered. Otherwise a null price counts
            // as 0.0, so a row with no price passes 0.0 to Utils.getVAT, while "230" passes 230.0.
            if (!vatRegistered)
                return null;
            return Utils.getVAT(values[6] == null ? 0.0 : Double.parseDouble(values[6].toString()));
        } else if (field.getName().equals("batch")) {
            return values[9];
        } else if (field.getName().equals("expiryDate")) {
            return values[10];
        } else if (field.getName().equals("ref")) {
            return values[11];
        } else if (field.getName().equals("tranDate")) {
            return values[12];
        } else if (field.getName().equals("user")) {
            return values[13];
        } else {
            // Field names not listed above yield null.
            return null;
        }
    }
}
