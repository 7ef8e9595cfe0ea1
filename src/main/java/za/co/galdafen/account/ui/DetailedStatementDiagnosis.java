/*
 * Serves one diagnoses string as a single-row rewindable Jasper data source: next is true until
 * the diagnoses field is read, and moveFirst reopens the row for another pass.
 */
package za.co.galdafen.account.ui;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

public class DetailedStatementDiagnosis implements JRRewindableDataSource {

    private String diagnoses;
    boolean complete = false;

    public DetailedStatementDiagnosis(String diagnoses) {
        this.diagnoses = diagnoses;
        complete = false;
    }

    public boolean next() throws JRException {
        return !complete;
    }

    public Object getFieldValue(JRField jrField) throws JRException {
        if (jrField.getName().equals("diagnoses")) //$NON-NLS-1$
        {
            complete = true;
            return diagnoses;
        }

        return null;
    }

    public void moveFirst() throws JRException {
        complete = false;
    }

}
