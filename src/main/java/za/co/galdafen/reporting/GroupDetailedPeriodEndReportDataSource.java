/*
 * Has no query of its own and forwards both row iteration and field lookup to the details data
 * source inherited from NewDetailedPeriodEndReportDataSource.
 */
package za.co.galdafen.reporting;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class GroupDetailedPeriodEndReportDataSource extends NewDetailedPeriodEndReportDataSource {

	@Override
	protected String getQueryString() {
		return null;
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		return getDetailsDataSource().getFieldValue(field);
	}

	@Override
	public boolean next() throws JRException {
		return getDetailsDataSource().next();
	}

}
