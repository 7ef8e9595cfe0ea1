/*
 * Supplies the stock expiry report's field values from rows fetched by the query named in the
 * stock strings resource.
 */
package za.co.galdafen.stock.ui;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.reporting.ReportDataSource;

/**
 * Rows hold the stock code, description, batch, expiry date and quantity on hand in columns 0 to
 * 4.
 */
class StockExpiryDataSource extends ReportDataSource {

	@Override
	protected String getQueryString() {
		return za.co.galdafen.stock.Strings.getString("StockExpiryReport.getQueryString");
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		// The base class sets records and row; each field name maps to a fixed column of the
		// current row.
		Object[] values = records[row];
		if (field.getName().equals("stockCode")) {
			return values[0];
		} else if (field.getName().equals("stockItem")) {
			return values[1];
		} else if (field.getName().equals("batch")) {
			return values[2];
		} else if (field.getName().equals("expiryDate")) {
			// The raw date and quantity values are converted, while the text columns are returned
			// as fetched.
			return SQLUtils.fieldToDate(values[3]);
		} else if (field.getName().equals("qty")) {
			return SQLUtils.fieldToDouble(values[4]);
		}
		// An unmapped field name yields null rather than an error.
		return null;
	}
}
