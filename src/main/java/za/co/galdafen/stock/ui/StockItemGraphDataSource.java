package za.co.galdafen.stock.ui;

import java.util.Date;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.reporting.ReportDataSource;

/**
 * Rows hold the day, the movement type and the quantity moved on that day, in columns 0 to 2,
 * for one stock item between the report's start and end dates.
 */
class StockItemGraphDataSource extends ReportDataSource {

	/**
	 * Every row reports this code, not a value read from the query.
	 */
	private String stockCode;
	private Date startDate;
	private Date endDate;

	protected StockItemGraphDataSource(String stockCode, Map<String, Object> parms) {
		this.stockCode = stockCode;
		// Callers must put Date values under reportDate and reportEndDate. A value of another type
		// throws ClassCastException here, and a missing key leaves that date null when it is
		// turned into a query parameter.
		startDate = (Date) parms.get("reportDate");
		endDate = (Date) parms.get("reportEndDate");
	}

	@Override
	protected String getQueryString() {
		// The three values fill the query template in order: stock code, start date, end date.
		return za.co.galdafen.stock.Strings.formatString("StockItemGraph.getQueryString", SQLUtils.valueToParam(stockCode),
				SQLUtils.valueToParam(startDate), SQLUtils.valueToParam(endDate));
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		Object[] values = records[row];
		if (field.getName().equals("stockCode")) {
			return stockCode;
		} else if (field.getName().equals("day")) {
			return SQLUtils.fieldToDate(values[0]);
		} else if (field.getName().equals("type")) {
			return values[1];
		} else if (field.getName().equals("qty")) {
			return SQLUtils.fieldToDouble(values[2]);
		}
		return null;
	}
}
