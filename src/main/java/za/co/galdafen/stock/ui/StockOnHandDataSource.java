/*
 * Supplies rows for the stock-on-hand Jasper report. A query built from a cut-off date returns
 * each stock item's code, description and quantity. getFieldValue maps each report field onto the
 * current row. Fields other than code and quantity look up the medicine by code. From it they
 * derive the description, index letter and NAPPI code, plus cost, VAT and value figures based on
 * its cost price and dispensing pack size.
 */
package za.co.galdafen.stock.ui;

import java.util.Calendar;
import java.util.Date;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.reporting.ReportDataSource;
import za.co.galdafen.utils.Utils;

class StockOnHandDataSource extends ReportDataSource
{
    private Date reportDate;

    protected StockOnHandDataSource(Date reportDate)
    {
        super();

        // The stored date is the day after the one given, and that later date is what the query
        // receives.
        Calendar today = Calendar.getInstance();
        today.setTime(reportDate);
        today.add(Calendar.DAY_OF_MONTH, 1);
        this.reportDate = today.getTime();
    }

    @Override
    protected String getQueryString()
    {
        return za.co.galdafen.stock.Strings.formatString("StockOnHandReport.getQueryString", SQLUtils.valueToParam(reportDate));
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException
    {
        Object value = null;

        // Column 0 holds the stock code, column 1 the item description and column 2 the quantity,
        // as the branches below read them.
        Object[] row = records[this.row];
        if (field.getName().equals("stockCode"))
        {
            value = row[0];
        }
        else if (field.getName().equals("qty"))
        {
            value = za.co.galdafen.utils.SQLUtils.fieldToDouble(row[2]);
        }
        else
        {
            Medicine medicine;
            try
            {
                medicine = Medicine.getMedicine((String)row[0]);
            }
            catch (CacheException cx)
            {
                // Cache failures are rethrown as JRException, the report engine's exception type,
                // with the cause attached.
                throw new JRException(cx);
            }

            if (field.getName().equals("stockItem"))
            {
                value = getDescription((String)row[1], medicine);
            }
            else if (field.getName().equals("index"))
            {
                String ind = getDescription((String)row[1], medicine);
                // The index is the first character of the description, or null when there is none.
                value = (ind == null || ind.length() == 0) ? null : ind.substring(0, 1);
            }
            else if (medicine == null)
            {
                // no medicine details available; the value stays null
            }
            else if (field.getName().equals("nappi"))
            {
                value = medicine.getNappiCode();
            }
            else if (field.getName().equals("unitDesc"))
            {
                value = "";
            }
            else if (field.getName().equals("cost"))
            {
                // Cost scales the quantity by the unit cost, which is cost price over dispensing
                // pack size: 10 units of a 100-unit pack costing 50 give 10 × 0.5 = 5; a negative
                // result is floored at 0.
                double cost = SQLUtils.fieldToDouble(row[2]);
                cost = cost * (medicine.getCostPrice() / medicine.getDispensingPackSize());
                if (cost < 0)
                {
                    cost = 0;
                }
                value = new Double(cost);
            }
            else if (field.getName().equals("vat"))
            {
                double vat = SQLUtils.fieldToDouble(row[2]);
                double cost = vat * (medicine.getCostPrice() / medicine.getDispensingPackSize());
                // VAT is the tax added to that same quantity-based cost, and a negative result is
                // floored at 0.
                vat = Utils.addVAT(cost) - cost;
                if (vat < 0)
                {
                    vat = 0;
                }
                value = new Double(vat);
            }
            else if (field.getName().equals("value"))
            {
                double value2 = SQLUtils.fieldToDouble(row[2]);
                double cost = value2 * (medicine.getCostPrice() / medicine.getDispensingPackSize());
                // Value is the VAT-inclusive cost, so when neither figure is floored it equals
                // cost plus vat.
                cost = Utils.addVAT(cost);
                if (cost < 0)
                {
                    cost = 0;
                }
                value = new Double(cost);
            }
        }

        return value;
    }

    private static final String DISCONTINUED = " (Discontinued)";
    /**
     * Uses the stored description, or the medicine's full name when that is blank. It then appends
     * the dispensing pack size unless that size is 1 or the volume-pack flag is non-zero, and
     * appends a discontinued marker; with no medicine and no description it returns null.
     */
    private String getDescription(String itemDesc, Medicine medicine)
    {
        String description = itemDesc;
        if ((description == null || description.length() == 0) && medicine != null)
        {
            description = medicine.getFullName();
        }

        if (medicine != null && medicine.getDispensingPackSize() != 1 && medicine.getVolumePackFlag() == 0)
        {
            description += (" (" + Utils.doubleToString(medicine.getDispensingPackSize()) + " PACK)");
        }

        if (medicine != null && medicine.isDiscontinued())
        {
            description += DISCONTINUED;
        }
        return description;
    }
}
