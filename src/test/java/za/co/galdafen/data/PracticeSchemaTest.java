/*
 * Creates a fresh PostgreSQL schema from MoneyTestDatabase's schema files and runs the client's
 * bundled SQL against it. createSchema runs before any test and leaves the shared static
 * connection with its search_path on that schema. As a result, unqualified table names in every
 * later query() call and in the tests' own inserts resolve there. Three tests run chosen
 * statements with values formatted as the client formats them and check the columns the client
 * reads. The last test fills each SQL-looking bundle entry with default arguments and has the
 * server EXPLAIN it, gathering every failure into one message.
 */
package za.co.galdafen.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.utils.Encryptor;
import za.co.galdafen.utils.Utils;

/**
 * The practice schema (the files of MoneyTestDatabase.SCHEMA_FILES, data/sql's last) against the SQL of the client's bundle:
 * the logon job's statements as the code builds them, and every SQL statement of the bundle
 * checked by the server against the schema.
 */
public class PracticeSchemaTest {

    /**
     * The schema is dropped with CASCADE and recreated on each run, so nothing left by an earlier
     * run reaches the next one.
     */
    private static final String SCHEMA = "cdata_practice";
    private static Connection conn;

    @BeforeClass
    public static void createSchema() throws Exception {
        // One connection is shared by all tests; search_path is a per-session setting, so only
        // this connection resolves names into the test schema.
        conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/galdafen_test", "sa", "");
        try (Statement st = conn.createStatement()) {
            st.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE; CREATE SCHEMA " + SCHEMA);
            // This must come before the files run, because unqualified CREATE statements put their
            // objects in the first schema of the search path.
            st.execute("SET search_path TO " + SCHEMA);
            // run twice: the files may be applied again; objects the files put in schema public go
            // to the test's schema too
            for (int i = 0; i < 2; i++) {
                for (String file : MoneyTestDatabase.SCHEMA_FILES) {
                    // The replace is plain text, so every occurrence of "public." in a file is
                    // removed, not only schema prefixes of names.
                    st.execute(MoneyTestDatabase.resource(file).replace("public.", ""));
                }
            }
        }
    }

    @AfterClass
    public static void close() throws SQLException {
        // The connection is null when createSchema failed before connecting.
        if (conn != null) {
            conn.close();
        }
    }

    /**
     * Returns the rows as an array indexed [row][column], as the tests read it; the statement and
     * result set are closed before the array is returned.
     */
    private static Object[][] query(String sql) throws SQLException {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return SQLUtils.resultToArray(rs);
        }
    }

    @Test
    public void seededAdministratorLogsOnToAnActivePracticeWithProcedures() throws Exception {
        // the hash as LogonDialog computes it
        byte[] hash = Encryptor.hashBytes(Utils.toByteArray("admin".toCharArray()), "MD5");
        // formatString fills the User.Logon pattern with the name and hash in parameter form;
        // exactly one row means both match the seeded user.
        Object[][] user = query(Strings.formatString("User.Logon", SQLUtils.valueToParam("ADMIN"),
            za.co.galdafen.cache.CacheManager.byteArrayToParam(hash)));
        assertEquals(1, user.length);
        // columns as User.readFromFieldArray reads them
        assertEquals("ADMIN", SQLUtils.fieldToString(user[0][1]));
        // Columns 3 and 4 must both read as true; column 5 is the practice id, which must be 1.
        assertTrue(SQLUtils.fieldToBoolean(user[0][3]));
        assertTrue(SQLUtils.fieldToBoolean(user[0][4]));
        long practiceId = SQLUtils.fieldToLong(user[0][5]);
        assertEquals(1, practiceId);

        // The hash of "Admin" differs from the seeded "admin" only in case, so the same logon must
        // return no rows.
        byte[] wrong = Encryptor.hashBytes(Utils.toByteArray("Admin".toCharArray()), "MD5");
        assertEquals(0, query(Strings.formatString("User.Logon", SQLUtils.valueToParam("ADMIN"),
            za.co.galdafen.cache.CacheManager.byteArrayToParam(wrong))).length);

        // The first column of Practice.IsActive's only row must read true for practice 1.
        assertTrue(SQLUtils.fieldToBoolean(query(Strings.formatString("Practice.IsActive",
            SQLUtils.valueToParam(Long.valueOf(practiceId))))[0][0]));

        // the practice's type gives the discipline Procedures.Exist is asked for
        Object[][] group = query(Strings.getString("Practice.GetPractices"));
        // Only the first practice row is used; its column 2 is the type code that is looked up
        // below.
        String typeCode = SQLUtils.fieldToString(group[0][2]);
        String discipline = null;
        // Column 0 of each type is compared with the code and column 2 is taken. With several
        // matches the last one wins; with none, discipline stays null and null is passed on.
        for (Object[] type : query(Strings.getString("PracticeType.GetAvailable"))) {
            if (typeCode.equals(SQLUtils.fieldToString(type[0]))) {
                discipline = SQLUtils.fieldToString(type[2]);
            }
        }
        Object[][] count = query(Strings.formatString("Procedures.Exist", SQLUtils.valueToParam(discipline)));
        // The count comes back as some Number type, so it is compared through intValue.
        assertTrue(((Number) count[0][0]).intValue() > 0);

        // the practice's doctor, 8 columns as Doctor.readFromArray reads them
        Object[][] doctors = query(Strings.formatString("Practice.GetDoctors", SQLUtils.valueToParam(practiceId)));
        assertEquals(1, doctors.length);
        assertEquals(8, doctors[0].length);
    }

    @Test
    public void patientInsertedWithTheCodesParametersReadsBackInTheCallersColumns() throws Exception {
        // The apostrophe in "O'Brien" has to survive valueToParam's quoting and read back
        // unchanged; new Date(0) is the epoch.
        Object[][] inserted = query(Strings.formatString("Patient.Insert", SQLUtils.valueToParam(Long.MIN_VALUE),
            SQLUtils.valueToParam(new java.util.Date(0)), SQLUtils.valueToParam("7001015009087"),
            SQLUtils.valueToParam("O'Brien"), SQLUtils.valueToParam("Mary Ann"), SQLUtils.valueToParam("MA"),
            SQLUtils.valueToParam("Ms"), SQLUtils.valueToParam("postgres", 'F'), SQLUtils.valueToParam("English")));
        // Column 0 of the insert's first row is the new patient's id, which GetPatient then looks
        // up.
        long id = SQLUtils.fieldToLong(inserted[0][0]);
        Object[][] read = query(Strings.formatString("Patient.GetPatient", SQLUtils.valueToParam(id)));
        // Column 3 must read back exactly as inserted, and column 7 must be the single character
        // F.
        assertEquals("O'Brien", SQLUtils.fieldToString(read[0][3]));
        assertEquals("F", SQLUtils.fieldToString(read[0][7]));
        // This pattern takes text already quoted, so the test escapes inside its own quotes. The
        // lowercase "o'brien" must still find "O'Brien", and "Mary%" must match "Mary Ann" as a
        // prefix.
        assertEquals(1, query(Strings.formatString("Practice.GetPatientsByName",
            "'" + SQLUtils.escapeString("o'brien") + "'", "'" + SQLUtils.escapeString("Mary") + "%'")).length);
    }

    @Test
    public void medicalAidStatementShowsWhatIsStillOnClaimWithItsDiagnoses() throws Exception {
        try (Statement st = conn.createStatement()) {
            // Bill 9901 has item 0, of type 0 with its own diagnosis, and item 1, of type 4, which
            // is tied to script S9901. The script's prices of 40 and 20 add up to item 1's claim
            // of 60.
            st.execute("INSERT INTO bill (billno, practiceid, accountid, patientid, billingdate, code_no, diagnosis1) VALUES (9901, 1, 9901, 9901, now(), 'MASO', 'J06.9')");
            st.execute("INSERT INTO billitem (billno, itemno, type, code) VALUES (9901, 0, 0, '0190'), (9901, 1, 4, 'GMED')");
            st.execute("INSERT INTO billitemdiagnosis (billno, itemno, diagnosis) VALUES (9901, 0, 'I10')");
            st.execute("INSERT INTO script (scriptno) VALUES ('S9901')");
            st.execute("INSERT INTO script_item (scriptno, itemno, code, medaid_price) VALUES ('S9901', 0, 'M0001', 40), ('S9901', 1, 'M0004', 20)");
            st.execute("INSERT INTO scriptbillitem (billno, itemno, scriptno) VALUES (9901, 1, 'S9901')");
            // claimed from the medical aid, which then paid the medicines in full
            st.execute("INSERT INTO tran (tranid, practiceid, accountid, trandate, trantype) VALUES (9901, 1, 9901, now(), 0), (9902, 1, 9901, now(), 2)");
            // Item 0 has 450 on claim. Item 1 has 60 claimed under tran 9901 and -60 under tran
            // 9902, so it nets to 0.
            st.execute("INSERT INTO allocation (tranid, billno, itemno, amount, medaidamount) VALUES (9901, 9901, 0, 450, 450), (9901, 9901, 1, 60, 60), (9902, 9901, 1, -60, -60)");
        }
        // The arguments are the code prefix 'MAS', bill 9901 and practice 1; placeholders 3 and 4
        // get the empty text listed for this key in FRAGMENTS.
        Object[][] rows = query(Strings.formatString("MedAidStatement.GetOnClaimQuery", "'MAS'", "9901", "1", "", ""));
        // There are three rows: item 0's allocation and both allocations of item 1, read in the
        // order returned.
        assertEquals(3, rows.length);
        assertEquals(450, SQLUtils.fieldToDouble(rows[0][4]), 0.001);
        assertEquals("I10", SQLUtils.fieldToString(rows[0][11]));
        assertEquals("J06.9", SQLUtils.fieldToString(rows[0][15]));
        // Rows 1 and 2 are item 1's 60 and -60, so their sum is 0.
        assertEquals(0, SQLUtils.fieldToDouble(rows[1][4]) + SQLUtils.fieldToDouble(rows[2][4]), 0.001);
        // The total is -60, the allocation of tran 9902 alone, and not 450, the net of all three
        // allocations.
        assertEquals(-60, SQLUtils.fieldToDouble(query(Strings.formatString("Bill.GetMAPaymentTotal", "9901"))[0][0]), 0.001);
    }

    /** Keys with quoted text that the code reads with Strings.getString, not formatString. */
    static final java.util.Set<String> READ_AS_THEY_STAND = new java.util.HashSet<String>(java.util.Arrays.asList(
        "BillItem.GetHistory", "RemoveCPT4", "Account.GetForBulkSMS"));

    /** Per key, "n=text": placeholder n takes the SQL text the caller passes there by default. */
    static final java.util.Map<String, String[]> FRAGMENTS = new java.util.HashMap<String, String[]>();
    static {
        // Arrays are shared, not copied, between keys, so editing periodEnd changes all three
        // reports. An entry "5=NULL" puts the text NULL in slot 5, and an empty entry such as "3="
        // gives an empty slot.
        String[] periodEnd = {"3=", "4=", "5=NULL", "6=,NULL", "7=,NULL", "8=", "9=", "10="};
        FRAGMENTS.put("PeriodEndReport.getQueryString", periodEnd);
        FRAGMENTS.put("PeriodEndReport.getTranQuery", periodEnd);
        FRAGMENTS.put("MonthToMonthReport.getQueryString", periodEnd);
        FRAGMENTS.put("ItemSupplierReport.getQueryString", new String[] {"0="});
        FRAGMENTS.put("StockAuditReport.getQueryString", new String[] {"2=", "3="});
        FRAGMENTS.put("MedAidStatementQuery.GetQueryString", new String[] {"1="});
        for (String key : new String[] {"BilledItemsSummaryByScheme.GetQueryString", "IncomePerConsultation.getQueryString",
            "IncomePerConsultationByVenue.getQueryString"}) {
            FRAGMENTS.put(key, new String[] {"3=", "4=", "5=NULL"});
        }
        FRAGMENTS.put("ServicedDayEndReport.getQueryString", new String[] {"3=", "4=NULL", "5=,NULL"});
        for (String key : new String[] {"PeriodProcedureAnalysisReport", "PeriodProcedureAnalysisDOSReport", "PeriodProcedureAnalysisByPOSReport",
            "PeriodProcedureAnalysisByPOSDOSReport"}) {
            // For example, "PeriodProcedureAnalysisReport" gives slot 3 "TD.DESCRIPTION," and slot
            // 4 "DESCRIPTION,"; both DOS keys get empty text in both slots.
            String grouping = key.contains("DOS") ? "" : "TD.DESCRIPTION,";
            FRAGMENTS.put(key + ".getQueryString", new String[] {"3=" + grouping, "4=" + grouping.replace("TD.", ""), "5=NULL", "6=,NULL",
                "7=,NULL", "8=,NULL", "9=,NULL"});
        }
        FRAGMENTS.put("LocationReport.getQueryString", new String[] {"3=", "4=NULL"});
        FRAGMENTS.put("DetailedOperatorReport.getQueryString", new String[] {"3=", "4=NULL"});
        for (String key : new String[] {"DetailedVenueReport", "LocationSummaryReport", "OperatorReport"}) {
            FRAGMENTS.put(key + ".getQueryString", new String[] {"3=", "4=", "5=NULL"});
        }
        String[] dosSummary = {"3=", "4=", "5=NULL", "6=,NULL", "7=,NULL", "8=,NULL", "9=", "10=", "11="};
        // The array is cloned so that replacing slot 4's text below leaves dosSummary unchanged.
        String[] dosDetailed = dosSummary.clone();
        dosDetailed[1] = "4=TYPEA nulls first, SUBTYPEA NULLS FIRST";
        for (String query : new String[] {"getQueryString", "getTranQuery"}) {
            FRAGMENTS.put("DOSSummaryReport." + query, dosSummary);
            FRAGMENTS.put("DOSDetailedReport." + query, dosDetailed);
        }
        FRAGMENTS.put("MedAidStatement.GetOnClaimQuery", new String[] {"3=", "4="});
        FRAGMENTS.put("WCAStatementDataSource.GetQueryString", new String[] {"3="});
        for (String procedures : new String[] {"ProcedureCodeReport.getQueryString", "ProcedureGroupDataSource.getQueryString"}) {
            FRAGMENTS.put(procedures, new String[] {"5=", "6=NULL"});
        }
        String[] detailed = {"4=TYPEA nulls first, CODE NULLS FIRST, SUBTYPEA NULLS FIRST, ORDERDATE NULLS FIRST", "5=NULL", "6=,NULL", "7=,NULL", "8=", "9=", "10="};
        FRAGMENTS.put("DetailedPeriodEndReport.getQueryString", detailed);
        FRAGMENTS.put("DetailedPeriodEndReport.getTranQuery", detailed);
        String[] adminFees = {"3=", "4=CODE nulls first", "5=,NULL", "6=,NULL", "7=,NULL", "8=,NULL", "9=", "10=", "11="};
        FRAGMENTS.put("AdminFees.getQueryString", adminFees);
        FRAGMENTS.put("AdminFees.getExcludingReversals", adminFees);
        FRAGMENTS.put("JournalReport.GetQueryString", new String[] {"3=null", "4=", "5="});
        FRAGMENTS.put("PaymentBatchItem.GetForBatch", new String[] {"1=pmt_item_id nulls first"});
        FRAGMENTS.put("StockUsageReport.GetQueryString", new String[] {"3=,NULL", "4=,NULL", "5=,NULL", "6=", "7=", "8=", "9=", "10="});
        FRAGMENTS.put("AccountTransPanel.GetQueryString", new String[] {"3=", "4="});
        for (String key : new String[] {"PatientStatisticsReport.getQueryString", "PatientStatisticsReport.getByDOSSchemeQuery",
            "PatientStatisticsReport.getTranDateQuery", "PatientStatisticsReport.getTranDateBySchemeQuery",
            "DetailedPatientsBilledReport.getQueryString", "DetailedPatientsBilledReport.getByDOSScheme",
            "DetailedPatientsBilledReport.getTranDateQuery", "DetailedPatientsBilledReport.getTranDateBySchemeQuery"}) {
            FRAGMENTS.put(key, new String[] {"3=B.BILLNO, ", "4=B.BILLNO nulls first, ", "5=NULL "});
        }
        for (String key : new String[] {"PeriodDiagnosisAnalysisReport.getQueryString", "PeriodDiagnosisAnalysisDOSReport.getQueryString"}) {
            FRAGMENTS.put(key, new String[] {"3=", "4=ORDER BY DIAGNOSIS nulls first", "5=null", "6=, null", "7=, null",
                "8=, NULL AS ACCOUNTID, NULL AS HOMETEL, NULL AS CELL", "9=", "10=", "11=", "12=", "13=", "14=", "15="});
        }
        for (String key : new String[] {"PeriodScriptAnalysisReport.getQueryString", "PeriodScriptAnalysisDOSReport.getQueryString",
            "DetailedScriptAnalysisReport.getQueryString", "DetailedScriptAnalysisDOSReport.getQueryString"}) {
            FRAGMENTS.put(key, new String[] {"3=", "4=", "5=NULL ", "6=,NULL ", "7=,NULL ", "8="});
        }
        for (String key : new String[] {"SchemeStatisticsReport.getQueryString", "SchemeStatisticsDOSReport.getQueryString"}) {
            FRAGMENTS.put(key, new String[] {"3=null::BIGINT", "4=null", "5=null", "6=null"});
        }
        for (String receipts : new String[] {"GetQuery", "GetByDateOfService", "GetByDoctor", "GetByDoctorDateOfService"}) {
            FRAGMENTS.put("ReceiptReport." + receipts, new String[] {"3=trantype, description nulls first, trandate nulls first"});
        }
        FRAGMENTS.put("EmailSMSReport.GetQueryString", new String[] {"5=1"});
    }

    @Test
    public void everySqlStatementOfTheBundlesParsesAgainstTheSchema() throws Exception {
        // Failures are collected instead of thrown, so one run reports every statement that does
        // not fit.
        List<String> failures = new ArrayList<String>();
        int checked = 0;
        for (String bundle : new String[] {"za.co.galdafen.data.strings", "za.co.galdafen.cache.strings",
                "za.co.galdafen.stock.strings"}) {
            ResourceBundle rb = ResourceBundle.getBundle(bundle);
            for (String key : Collections.list(rb.getKeys())) {
                String pattern = rb.getString(key);
                // Only values that, once trimmed, start with one of these keywords and then
                // whitespace are checked. (?is) makes the match case-insensitive and lets . span
                // line breaks in multi-line statements.
                if (!pattern.trim().matches("(?is)(SELECT|INSERT|UPDATE|DELETE|WITH)\\s.*")) {
                    continue;
                }
                // Sixty slots cover the placeholders; MessageFormat ignores extra arguments. Every
                // slot defaults to the SQL literal NULL.
                Object[] args = new Object[60];
                // CountRecs and GetParameter take names, not values
                java.util.Arrays.fill(args, key.equals("CountRecs") ? "users" : key.equals("GetParameter") ? "x" : "NULL");
                // placeholders the caller fills with SQL text (a column, a join, a group-by list): the caller's default
                for (String fragment : FRAGMENTS.getOrDefault(key, new String[0])) {
                    // The entry splits at its first '=': for "4=TYPEA nulls first, ..." slot 4
                    // gets everything after "4=".
                    int eq = fragment.indexOf('=');
                    args[Integer.parseInt(fragment.substring(0, eq))] = fragment.substring(eq + 1);
                }
                // E{n}: the caller hands an escaped literal in quotes; {n,number,#}: a plain number
                String sql = java.text.MessageFormat.format(pattern.replaceAll("E\\{(\\d+)\\}", "E''x''")
                    .replaceAll("\\{\\d+,number[^}]*\\}", "NULL").replaceAll("(?i)\\bIN \\{\\d+\\}", "IN (NULL)"), args)
                    .replace("?", "NULL");
                // For CountRecs, the substituted text is discarded and the raw pattern is
                // formatted with a table, a key column and a value.
                if (key.equals("CountRecs")) {
                    sql = java.text.MessageFormat.format(pattern, "users", "userid", "1");
                }
                // the code reads these with Strings.getString: their text runs as it stands
                if (READ_AS_THEY_STAND.contains(key)) {
                    // This check comes last, so it overrides everything above. Without
                    // MessageFormat, doubled quotes and braces stay as written, and only JDBC '?'
                    // markers become NULL.
                    sql = pattern.replace("?", "NULL");
                }
                try (Statement st = conn.createStatement()) {
                    // EXPLAIN plans the statement without running it, so inserts, updates and
                    // deletes change nothing, while unknown tables, columns or types still raise
                    // errors.
                    st.execute("EXPLAIN " + sql);
                    checked++;
                } catch (SQLException e) {
                    failures.add(key + ": " + e.getMessage());
                }
            }
        }
        if (!failures.isEmpty()) {
            // All failures are listed together, one per line, each as key and server message.
            fail(failures.size() + " statements do not fit the schema:\n" + String.join("\n", failures));
        }
        // At least one statement must have been explained, so a run in which no entry passes the
        // keyword filter cannot pass with nothing checked.
        assertTrue(checked > 0);
    }
}
