/*
 * Has no query of its own; it walks the rows of the inherited summary data source and answers
 * every field from it.
 */
package za.co.galdafen.reporting;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class GroupPeriodEndReportDataSource extends PeriodEndReportDataSource {

	@Override
	protected String getQueryString() {
		return null;
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		return getSummaryDataSource().getFieldValue(field);
	}

	@Override
	public boolean next() throws JRException {
		return getSummaryDataSource().next();
	}
	
}
