package za.co.galdafen.reporting;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.practice.Practice;

/**
 * A data source whose rows are the result of one query of the data strings (a key filled with
 * the practice, the start date, the end date and any further arguments); each report field is the
 * column at the position of its name in the list of fields. The report heading (title,
 * Incomplete, practiceName) is put in the parameters.
 */
class QueryDataSource extends ReportDataSource {
	private final String queryKey;
	private final Object[] arguments;
	private final List<String> fields;

	QueryDataSource(Map<String, Object> parameters, String queryKey, String[] fields, Date from, Date to,
			Object... extraArguments) {
		super(parameters);
		this.queryKey = queryKey;
		this.fields = Arrays.asList(fields);
		// Practice id, from and to always take indexes 0 to 2, and the extra arguments follow from
		// index 3, e.g. two extras give an array of 5.
		arguments = new Object[3 + extraArguments.length];
		arguments[0] = SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId()));
		arguments[1] = SQLUtils.valueToParam(from);
		arguments[2] = SQLUtils.valueToParam(to);
		for (int i = 0; i < extraArguments.length; i++) {
			Object argument = extraArguments[i];
			// Numbers are passed in numeric form; anything else is passed as its string, and null
			// stays null.
			arguments[3 + i] = argument instanceof Number ? SQLUtils.valueToParam((Number) argument)
					: SQLUtils.valueToParam(argument == null ? null : argument.toString());
		}
	}

	/**
	 * Puts the bilingual heading for the period of the parameters (a range when none is set) into
	 * the parameters.
	 */
	QueryDataSource heading(String title, String afrikaansTitle, Date from, Date to) {
		Object period = parameters.get("period");
		FormatReportHeading heading = new FormatReportHeading(title, afrikaansTitle,
				period instanceof Integer ? (Integer) period : 4, from, to);
		parameters.put("title", heading.getTitle());
		parameters.put("Incomplete", heading.getIncomplete());
		parameters.put("practiceName", Practice.getInstance().getName());
		return this;
	}

	@Override
	protected String getQueryString() {
		return za.co.galdafen.data.Strings.formatString(queryKey, arguments);
	}

	public Object getFieldValue(JRField field) throws JRException {
		// The column is the field's position in the field list, so the list must follow the
		// query's column order. An unknown name or a column past the end of the record gives null.
		int column = fields.indexOf(field.getName());
		Object[] record = records[row];
		if (column < 0 || column >= record.length) {
			return null;
		}
		// Account number -9999999 shows as SUSPENSE, as in PreviousBillsDataSource.
		if ("accNo".equals(field.getName()) && record[column] != null
				&& SQLUtils.fieldToLong(record[column]) == -9999999L) {
			return "SUSPENSE";
		}
		return record[column];
	}
}
