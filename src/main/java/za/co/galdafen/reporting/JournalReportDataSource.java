/*
 * Feeds the journal report with transactions between two dates for the current practice,
 * optionally grouped by doctor and by user. The constructor reads the date range and the period
 * from the caller's map. It then writes the heading title, the incomplete flag, the practice name
 * and the byDoctor flag back into that same map, which the report reads as its parameters.
 * getQueryString switches grouping columns and sort prefixes on the two flags, and getFieldValue
 * maps record columns 0 (date) through 11 (user id) to report fields.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;

public class JournalReportDataSource
        extends ReportDataSource {

    private Date startDate, endDate;
    private boolean byDoctor;
    private boolean byUser;

    public JournalReportDataSource(Map<String, Object> parameters, boolean byDoctor, boolean byUser) {
        // The map is kept by reference, so the entries added below also appear in the caller's
        // map.
        this.parameters = parameters;
        this.startDate = (Date)parameters.get("reportDate");
        this.endDate = (Date)parameters.get("reportEndDate");

        this.byDoctor = byDoctor;
        this.byUser = byUser;
        FormatReportHeading heading = new FormatReportHeading("Journal Report for ",
            "\n Joernaal Verslag vir ", (Integer)parameters.get("period"), startDate, endDate);
        this.parameters.put("title", heading.getTitle());
        this.parameters.put("Incomplete", heading.getIncomplete());
        this.parameters.put("practiceName", Practice.getInstance().getName());
        this.parameters.put("byDoctor", byDoctor);
    }

    @Override
    protected String getQueryString() {
        // Without doctor grouping, the query template receives the literal null for the doctor
        // column and no ordering prefix. With both flags set, the extra arguments are B.DOCTORID,
        // then B.DOCTORID with a comma, then the user ordering, which puts rows without a user
        // first.
        String doctor = "null";
        String orderBy = "";
        if (byDoctor) {
            doctor = "B.DOCTORID";
            orderBy = "B.DOCTORID,";
        }

        String userOrderBy = "";
        if(byUser){
            userOrderBy = "USERNAME nulls first, USERID nulls first, ";
        }
        return za.co.galdafen.data.Strings.formatString("JournalReport.GetQueryString", SQLUtils.valueToParam(Long
            .valueOf(Practice.getInstance().getId())), SQLUtils.valueToParam(startDate), SQLUtils.valueToParam(endDate),
            doctor, orderBy, userOrderBy);
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        if (field.getName().equals("date")) {
            return records[row][0];
        }
        else if (field.getName().equals("description")) {
            return records[row][1];
        }
        else if (field.getName().equals("subType")) {
            // Column 9 is the transaction sub-type. The known bill codes and code 99 append a
            // label to the description, and any other code returns the description alone.
            if (SQLUtils.fieldToInt(records[row][9]) == Transaction.BILL_DEBIT_NOTE) {
                return records[row][1] + " - Debit Note";
            }
            else if (SQLUtils.fieldToInt(records[row][9]) == Transaction.BILL_INTEREST) {
                return records[row][1] + " - Interest";
            }
            else if (SQLUtils.fieldToInt(records[row][9]) == Transaction.BILL_DEBIT_NOTE_NO_VAT) {
                return records[row][1] + " - Debit Note No VAT";
            }
            else if (SQLUtils.fieldToInt(records[row][9]) == Transaction.BILL_ADMIN_FEE) {
                return records[row][1] + " - Admin Fee";
            }
            else if (SQLUtils.fieldToInt(records[row][9]) == 99) {
                return records[row][1] + " (Unallocated)";
            }
            else {
                return records[row][1];
            }
        }
        else if (field.getName().equals("accNo")) {
            if ((records[row][2] != null) && (SQLUtils.fieldToLong(records[row][2]) == -9999999L)) {
                return "SUSPENSE";
            }
            return records[row][2] + "";
        }
        else if (field.getName().equals("fileRef")) {
            if (records[row][2] != null) {
                // The filing reference needs an account lookup for each row, and a null account
                // number or a failed lookup yields an empty string.
                Account account = Account.getAccount(SQLUtils.fieldToLong(records[row][2]));
                if (account != null) {
                    return account.getFilingReference();
                }
            }
            return "";
        }
        else if (field.getName().equals("account")) {
            return records[row][3];
        }
        else if (field.getName().equals("refNo")) {
            return records[row][4];
        }
        else if (field.getName().equals("rcptNo")) {
            return records[row][4];
        }
        else if (field.getName().equals("comments")) {
            return SQLUtils.fieldToString(records[row][5]);
        }
        else if (field.getName().equals("amount")) {
            // Amounts that convert to NaN are reported as 0, while a null VAT column stays null
            // rather than being converted.
            return Double.isNaN(SQLUtils.fieldToDouble(records[row][6])) ? 0d : SQLUtils
                .fieldToDouble(records[row][6]);
        }
        else if (field.getName().equals("vat")) {
            if (records[row][7] == null) {
                return null;
            }
            return SQLUtils.fieldToDouble(records[row][7]);
        }
        else if (field.getName().equals("DoctorName")) {
            // Rows without a doctor id, rows with an unknown doctor, and every row when not
            // grouping by doctor fall under the shared practice heading.
            if (byDoctor) {
                Doctor doc = null;
                if (records[row][8] != null) {
                    doc = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][8]));
                }
                return doc == null ? "Practice / Praktyk" : doc.getName(); // we
                                                                            // should
                                                                            // translate
                                                                            // this

            }
            return "Practice / Praktyk";
        }
        else if (field.getName().equals("userName")) {
            // Columns 10 and 11 are read only when grouping by user; otherwise both fields are
            // null.
            if (byUser) {
                return records[row][10];
            }
            return null;
        }
        else if (field.getName().equals("userId")) {
            if (byUser) {
                return records[row][11];
            }
            return null;
        }
        return null;
    }

}
