/*
 * Reads rows and field values from the parent's summary data source and runs no query of its own,
 * so next and getFieldValue stay in step.
 */
package za.co.galdafen.reporting;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class DetailedGroupScriptDataSource extends
        DetailedScriptAnalysisSubReportDataSource {

    protected String getQueryString() {
        return null;
    }

    public Object getFieldValue(JRField field) throws JRException {
        return getSummaryDataSource().getFieldValue(field);
    }

    public boolean next() throws JRException {
        return getSummaryDataSource().next();
    }

}
