/*
 * Supplies the patient name and date of birth for one bill as a single-row Jasper data source. The
 * row stays open until the patDOB field is read, and after that next returns false.
 */
package za.co.galdafen.account.ui;

import java.io.IOException;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.billing.AdditionalBillDetails;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.utils.logging.LogUtils;

public class DetailedStatementBasicDetails implements JRDataSource {

    private Bill bill;
    boolean      complete = false;

    public DetailedStatementBasicDetails(Bill bill) {
        this.bill = bill;
        complete = false;
    }

    public boolean next() throws JRException {
        return !complete;
    }

    public Object getFieldValue(JRField jrField) throws JRException {
        if (jrField.getName().equals("patName")) //$NON-NLS-1$
        {
            // The patient name from the bill's additional details takes precedence over the
            // patient's display name. If the details cannot be read, the error is logged and the
            // display name is used.
            if (getAdditionalDetails() != null) {
                return getAdditionalDetails().getPatientName();
            }
            return bill.getPatient().getDisplayName();
        } else if (jrField.getName().equals("patDOB")) //$NON-NLS-1$
        {
            // Nothing after this value
            complete = true;
            return bill.getPatient().getDateOfBirth();
        }

        return null;
    }

    public AdditionalBillDetails getAdditionalDetails() {
        AdditionalBillDetails bd = null;
        try {
            bd = bill.getAdditionalDetails();
        }
        catch (IOException e) {
            LogUtils.logException(e);
        }
        return bd;
    }
}
