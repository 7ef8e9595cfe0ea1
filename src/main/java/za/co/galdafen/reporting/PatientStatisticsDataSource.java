/*
 * Produces the patients-billed statistics. getQueryString picks one of four query templates and
 * fills in grouping and ordering columns from the selected check boxes. On its first call, next
 * runs that query through build, folds every row into per-key totals, and then steps through the
 * distinct keys. A key joins patient id, doctor id and scheme name, and each map holds one value
 * per key, so getFieldValue reads the entries of whichever key next last selected.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;

class PatientStatisticsDataSource extends ReportDataSource {

    private Date reportDate;
    private Date reportEndDate;
    private boolean byDoctor = false;
    private boolean byAccount = false;
    private boolean byPatient = false;
    private boolean byDateOfService = false;
    private boolean groupByScheme = false;
    /**
     * Labels of the ticked check boxes. Only the exact texts compared in initialise change the
     * flags; other labels have no effect here.
     */
    private String[] selectedCheckBoxes;
    /**
     * Created once the rows are folded; next advances it and sets key.
     */
    private Iterator<String> iter;
    /**
     * The key whose values getFieldValue returns, set only by next.
     */
    private String key;
    /**
     * Key of the row folded just before, so a run of rows with the same key skips the list search.
     */
    private String previousKey;
    /**
     * Distinct keys in the order their first row appeared, which keeps the query's ordering for
     * the output.
     */
    private ArrayList<String> keys;
    private HashMap<String, Long> accounts;
    private HashMap<String, Long> patientIds;
    /**
     * Quantity and amount are summed per key over all of its rows.
     */
    private HashMap<String, Integer> qty;
    private HashMap<String, Double> amount;
    /**
     * Outstanding balance of the account of the last row folded into each key.
     */
    private HashMap<String, Double> os;
    /**
     * Earliest and latest row dates per key, shown as first and last bill.
     */
    private HashMap<String, Date> minDate;
    private HashMap<String, Date> maxDate;
    /**
     * New-patient flag from the last row folded into each key.
     */
    private HashMap<String, Boolean> newAccount;
    private HashMap<String, Long> doctors;
    private HashMap<String, String> schemeNames;

    /**
     * The dates are cloned, so later changes to the caller's Date objects do not alter the query.
     * initialise has to run here, before any query is built, because its flags shape the query.
     */
    protected PatientStatisticsDataSource(Date startDate, Date endDate, String[] checkBoxes, Map<String, Object> parms) {
        super();
        this.parameters = parms;
        this.reportDate = Utils.cloneDate(startDate);
        this.reportEndDate = Utils.cloneDate(endDate);
        selectedCheckBoxes = checkBoxes;
        initialise();
    }

    /**
     * Creates the collections and sets the grouping and ordering flags from the selected check boxes.
     */
    private void initialise() {
        // 1000 is only an initial capacity; the collections grow as needed.
        this.keys = new ArrayList<String>(1000);
        this.accounts = new HashMap<String, Long>(1000);
        this.patientIds = new HashMap<String, Long>(1000);
        this.qty = new HashMap<String, Integer>(1000);
        this.amount = new HashMap<String, Double>(1000);
        this.minDate = new HashMap<String, Date>(1000);
        this.maxDate = new HashMap<String, Date>(1000);
        this.doctors = new HashMap<String, Long>(1000);
        this.newAccount = new HashMap<String, Boolean>(1000);
        this.schemeNames = new HashMap<String, String>(1000);
        this.os = new HashMap<String, Double>(1000);

        // Walks every label; a null checkBoxes array would throw NullPointerException here.
        for (String s : selectedCheckBoxes) {
            if (s.equals("Group by Doctor"))
                byDoctor = true;
            else if (s.equals("Group by Scheme"))
                groupByScheme = true;
            else if (s.equals("Use Date of Service"))
                byDateOfService = true;
            else if (s.equals("Order by Account No"))
                byAccount = true;
            else if (s.equals("Order by Patient Name"))
                byPatient = true;
        }
    }

    /**
     * Fills six template placeholders in order: practice id, start date, end date, extra select
     * columns, order columns and default column. Example: with Group by Doctor and Order by
     * Patient Name ticked and no scheme grouping, selectColumns becomes "B.DOCTORID,P.SURNAME,
     * P.INITIALS, ", orderColumns becomes "DOCTORID nulls first,P.SURNAME nulls first, P.INITIALS,
     * " and defaultColumn becomes "B.DOCTORID ".
     */
    protected String getQueryString() {

        Object[] queryParams;
        String selectColumns = "";
        String orderColumns = "";
        String defaultColumn = "NULL ";

        if (byDoctor) {
            selectColumns += "B.DOCTORID,";
            orderColumns += "DOCTORID nulls first,";
            defaultColumn = "B.DOCTORID ";
            if (groupByScheme) orderColumns += "S.NAME nulls first,";
        }

        // Order by Account No takes precedence over Order by Patient Name, and with neither ticked
        // rows are ordered by bill number. The scheme name is placed before those columns so rows
        // of one scheme stay together.
        if (byAccount) {
            if (groupByScheme) orderColumns += "S.NAME nulls first,";
            orderColumns += "B.ACCOUNTID nulls first, ";    // Always sort by AccountID regardless
        } else {
            if (byPatient) {
                selectColumns += "P.SURNAME, P.INITIALS, ";
                if (groupByScheme) orderColumns += "S.NAME nulls first,";
                orderColumns += "P.SURNAME nulls first, P.INITIALS, ";
            } else {
                selectColumns += "B.BILLNO, ";
                if (groupByScheme) orderColumns += "S.NAME nulls first,";
                orderColumns += "B.BILLNO nulls first, ";
            }
        }

        queryParams = new Object[]{SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())), SQLUtils
                .valueToParam(reportDate), SQLUtils.valueToParam(reportEndDate), selectColumns, orderColumns,
                defaultColumn};

        // Use Date of Service and Group by Scheme together choose between four templates from the
        // Strings resource. Without date of service, the transaction-date templates are used.
        if (byDateOfService) {
            if (groupByScheme)
                return Strings.formatString("PatientStatisticsReport.getByDOSSchemeQuery", queryParams);
            return Strings.formatString("PatientStatisticsReport.getQueryString", queryParams);
        }
        if (groupByScheme)
            return Strings.formatString("PatientStatisticsReport.getTranDateBySchemeQuery", queryParams);
        return Strings.formatString("PatientStatisticsReport.getTranDateQuery", queryParams);
    }

    /**
     * Every lookup uses the current key, so this is only meaningful after next has returned true.
     */
    public Object getFieldValue(JRField field) throws JRException {

        if (field.getName().equals("patientName")) {
            try {
                Patient patient = Patient.getPatient(patientIds.get(key));
                // Falls back to showing the key text when no patient is found.
                return (patient != null ? patient.getReversedDisplayName() : key);
            } catch (IOException e) {
                throw new JRException(e);
            }
        }
        if (field.getName().equals("accountId")) {
            if (accounts.get(key) != null) {
                // The stored Long is unboxed for the comparison. A key with no stored account
                // prints as the text null through the string concatenation below.
                if (accounts.get(key) == -9999999L) return "SUSPENSE";
            }
            return accounts.get(key) + "";
        }
        if (field.getName().equals("firstBill"))
            return minDate.get(key);
        if (field.getName().equals("lastBill"))
            return maxDate.get(key);
        if (field.getName().equals("schemeName"))
            return schemeNames.get(key);
        if (field.getName().equals("os"))
            return os.get(key);
        if (field.getName().equals("DoctorName")) {
            // Without doctor grouping every row is credited to the practice. A doctor id that
            // Doctor.getDoctor does not resolve also shows as Practice.
            if (!byDoctor)
                return "Practice";
            else {
                Object o = null;
                Doctor doctor = Doctor.getDoctor(doctors.get(key));
                if (doctor == null)
                    return "Practice";
                else
                    return doctor.getName();
            }
        }
        if (field.getName().equals("newPatient")) {
            // Unboxes the flag stored from the last row of this key.
            if (newAccount.get(key)) {
                return "New Patients Billed";
            }
            return "Existing Patients Billed";
        }
        if (field.getName().equals("thisPeriod"))
            return qty.get(key);
        if (field.getName().equals("thisPeriodAmount"))
            return amount.get(key);
        if (field.getName().equals("byDoctor"))
            return byDoctor;
        return null;
    }


    /**
     * The first call runs the query and folds all rows into the maps; later calls only advance the
     * iterator, and after the last key every call returns false. Rows that share a key accumulate.
     * Example: without doctor or scheme grouping, patient 12 gets key
     * 12|-9223372036854775808|null, and two of its rows with quantities 2 and 3 and values 100.0
     * and 50.0 give thisPeriod 5 and thisPeriodAmount 150.0.
     */
    public boolean next() throws JRException {

        if (records == null) {
            build();

            // Expected columns: 0 patient id, 1 account id, 2 date, 3 new-patient flag, 4
            // quantity, 5 value, 6 a second date, 7 doctor id, and 8 scheme name when grouping by
            // scheme. The local key declared in this loop shadows the field, so the current output
            // key is untouched while folding.
            for (int i = 0; i < records.length; i++) {
                Long patientId = SQLUtils.fieldToLong(records[i][0]);
                Long accountId = SQLUtils.fieldToLong(records[i][1]);
                Date firstDate = SQLUtils.fieldToDate(records[i][2]);
                Date lastDate = SQLUtils.fieldToDate(records[i][2]);
                boolean newPatient = SQLUtils.fieldToBoolean(records[i][3]);
                // A null quantity counts as zero.
                int quantity = SQLUtils.fieldToInt((records[i][4] == null ? 0 : records[i][4]));
                double value = SQLUtils.fieldToDouble(records[i][5]);
                Date secondDate = SQLUtils.fieldToDate(records[i][6]);
                Long doctorId = SQLUtils.fieldToLong(records[i][7]);
                // Column 8 is read only when grouping by scheme; otherwise the scheme part of the
                // key is null.
                String schemeName = groupByScheme ? za.co.galdafen.utils.SQLUtils.fieldToString(records[i][8]) : null;

                // Without doctor grouping all rows share one placeholder doctor id, so each
                // patient's rows merge into a single key.
                if (!byDoctor) {
                    doctorId = Long.MIN_VALUE;
                }

                // Create key
                String key = patientId + "|" + doctorId + "|" + schemeName;

                // Check if first and/or last date must be updated
                Date minBill = minDate.get(key);
                // The first row for a key sets both the minimum and the maximum date.
                Date maxBill = maxDate.get(key);

                if ((minBill == null) || firstDate.before(minBill)) {
                    minDate.put(key, firstDate);
                }

                if ((maxBill == null) || lastDate.after(maxBill)) {
                    maxDate.put(key, lastDate);
                }

                // Compared against the minimum including the value just stored for this row.
                if ((secondDate != null) && ((minDate.get(key) == null) || secondDate.before(minDate.get(key)))) {
                    // The second date can only lower the stored first-bill date; it never raises
                    // the last-bill date.
                    minDate.put(key, secondDate);
                }

                // Correctly update quantity amount
                if (qty.get(key) != null) {
                    // Adds to the running total, or starts it with this row's quantity.
                    qty.put(key, qty.get(key) + quantity);
                } else {
                    qty.put(key, quantity);
                }

                // Correctly update value amount
                if (amount.get(key) != null) {
                    // Same accumulation for the monetary value.
                    amount.put(key, amount.get(key) + value);
                } else {
                    amount.put(key, value);
                }

                // Balances are recalculated for every row, and os keeps the balance from the last
                // row's account.
                Account account = Account.getAccount(accountId);

                if (account != null) {
                    account.calcBalances();
                    os.put(key, account.getBalanceOutstanding());
                }

                // General values

                patientIds.put(key, patientId);
                // These maps are overwritten on each row, so they hold the key's last row values.
                newAccount.put(key, newPatient);
                accounts.put(key, accountId);
                doctors.put(key, doctorId);
                schemeNames.put(key, schemeName);

                // Update previous and list of keys

                if (!key.equals(previousKey) && (!keys.contains(key))) {
                    keys.add(key);
                    previousKey = key;
                } else {
                    previousKey = key;
                }
            }
            // Created only on the first call, because records is no longer null afterwards.
            iter = keys.iterator();
        }

        if (iter.hasNext()) {
            key = iter.next();
            return true;
        } else {
            return false;
        }
    }
}
