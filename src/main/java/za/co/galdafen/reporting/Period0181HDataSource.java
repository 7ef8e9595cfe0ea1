/*
 * Supplies rows for the 0181H report. getQueryString fills a resource template with the practice
 * id, the date range and the code 0181H. getFieldValue maps each row's date, patient and amount
 * columns, loading the patient and their medical aid membership on demand. The patient is kept in
 * a field and reloaded only when the row's patient number changes, so consecutive rows for one
 * patient share a single load.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.Date;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.data.Strings;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

class Period0181HDataSource extends ReportDataSource {

    private Date reportDate;
    private Date reportEndDate;
    /**
     * Patient of the most recently read row, reused while the patient number stays the same.
     */
    private Patient patient;

    protected Period0181HDataSource(Date startDate, Date endDate) {
        super();
        // The dates are cloned, so later changes to the caller's Date objects do not alter the
        // query.
        this.reportDate = Utils.cloneDate(startDate);
        this.reportEndDate = Utils.cloneDate(endDate);
    }

    public Object getFieldValue(JRField field) throws JRException {

        MedicalAidMembership membership;

        // Loads before any field test, so every field sees the current row's patient.
        loadPatient();
        membership = (patient == null ? null : patient.getMedicalAidMembership());

        // Record columns: 0 date, 1 patient number, 2 amount.
        if (field.getName().equals("date"))
            return records[row][0];

        // Main member's name is shown only when both a membership and its main member exist.
        if (field.getName().equals("mainMember")) {
            if (membership != null && membership.getMainMember() != null)
                return membership.getMainMember().getFullReversedDisplayName();
            return null;
        }

        if (field.getName().equals("patient"))
            return (patient == null ? null : patient.getFullReversedDisplayName());

        // Without a membership this falls through to the final null.
        if (field.getName().equals("medAidNo")) {
            if (membership != null)
                return membership.getNumber();
        }

        if (field.getName().equals("dob"))
            return (patient == null ? null : patient.getDateOfBirth());

        if (field.getName().equals("amount"))
            return SQLUtils.fieldToDouble(records[row][2]);

        return null;
    }

    private void loadPatient() throws JRException {

        // Reloads when nothing is cached yet or the row's patient number differs. IO failures are
        // rethrown as JRException for the reporting engine.
        if (patient == null || patient.getNumber() != SQLUtils.fieldToLong(records[row][1])) {
            try {
                patient = Patient.getPatient(SQLUtils.fieldToLong(records[row][1]));
            } catch (IOException e) {
                throw new JRException(e);
            }
        }
    }

    protected String getQueryString() {
        // The template receives four arguments in order: practice id, start date, end date and the
        // code.
        return Strings.formatString("Period0181HReport.getQueryString", SQLUtils.valueToParam(Long.valueOf(Practice
                .getInstance().getId())), SQLUtils.valueToParam(reportDate), SQLUtils.valueToParam(reportEndDate),
                SQLUtils.valueToParam("0181H"));
    }
}
