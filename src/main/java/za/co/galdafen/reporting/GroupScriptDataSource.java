/*
 * Has no query of its own and forwards next and getFieldValue to the summary data source inherited
 * from ScriptAnalysisDataSource.
 */
package za.co.galdafen.reporting;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class GroupScriptDataSource extends ScriptAnalysisDataSource {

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
