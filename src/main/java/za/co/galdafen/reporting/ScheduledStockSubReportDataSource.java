/*
 * Jasper data source for a sub-report about one item. The query is a stored template formatted
 * with the item as a parameter, and each result row supplies a name field and an address field.
 */
package za.co.galdafen.reporting;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.core.old.SQLUtils;

public class ScheduledStockSubReportDataSource extends ReportDataSource {

	private String item;

	public ScheduledStockSubReportDataSource(String item) {
		this.item = item;
	}

	@Override
	protected String getQueryString() {
		return za.co.galdafen.data.Strings.formatString(
				"ScheduledStockSubReport.getQueryString", SQLUtils
						.valueToParam(item));
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		Object[] record = records[row];

		if (field.getName().equals("name")) {
			return record[0];
		} else if (field.getName().equals("address")) {
			// The address joins columns 1 to 4 with single spaces and skips nulls. For example,
			// "12 Main", null, "Town", "0001" gives "12 Main Town 0001", and four nulls give null.
			String value = null;
			if (record[1] != null) {
				value = record[1].toString();
			}

			if (record[2] != null)
				value = value == null ? record[2].toString() : value + " " + record[2].toString();

			if (record[3] != null)
				value = value == null ? record[3].toString() : value + " " + record[3].toString();

			if (record[4] != null)
				value = value == null ? record[4].toString() : value + " " + record[4].toString();

			return value;
		}

		return null;
	}

}
