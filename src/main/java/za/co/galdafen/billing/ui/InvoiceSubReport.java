/*
 * Single-row data source for the invoice sub report, holding the diagnoses, authorisation and time
 * details text. next() keeps reporting a row until the "diagnoses" field has been read, and after
 * that reports the end.
 */
package za.co.galdafen.billing.ui;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * Single-row data source supplying the diagnoses, authorisation and time details to the invoice
 * sub report.
 */
public class InvoiceSubReport implements JRDataSource {
    private String diagnoses;
    private String auth;
    private String timeDetails;

    /**
     * Set only when the diagnoses field is read, so a report that never asks for it would see
     * next() return true indefinitely.
     */
    boolean complete = false;

    public InvoiceSubReport(String diagnoses, String auth, String timeDetails) {
        super();
        this.diagnoses = diagnoses;
        this.auth = auth;
        this.timeDetails = timeDetails;
        complete = false;
    }

    @Override
    public boolean next() throws JRException {
        return !complete;
    }

    @Override
    public Object getFieldValue(JRField jrField) throws JRException {
        // Reading this field marks the single row as consumed.
        if (jrField.getName().equals("diagnoses")) {
            complete = true;
            return diagnoses;
        }
        if (jrField.getName().equals("auth")) {
            return auth;
        }
        if (jrField.getName().equals("timeDetails")) {
            return timeDetails;
        }
        return null;
    }
}
