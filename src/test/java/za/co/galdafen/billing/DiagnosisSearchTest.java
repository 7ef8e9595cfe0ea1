/*
 * Checks the diagnosis search and the code lookups against database test_a2. The class setup
 * rebuilds that database's schema and inserts four current asthma codes plus one with a
 * discontinuation date. It then writes a settings folder and starts the CacheManager on the
 * database. Each test then queries the same rows through Diagnosis, the alias cache, the alias
 * dialog or the bill's lookup model. The started cache and the rows are shared by every test, and
 * an alias a test adds is not removed afterwards.
 */
package za.co.galdafen.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;

import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.ui.AddKeyToDiagAliasDialog;
import za.co.galdafen.billing.ui.BillDiagnosisLookup;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.plaf.MesLookAndFeel;
import za.co.galdafen.utils.SQLUtils;

/**
 * The ICD-10 search of billing (DiagnosisSearchDialog -> Diagnosis.findDiagnoses) and the code
 * lookups, against its own practice database test_a2 built from the practice schema files.
 */
public class DiagnosisSearchTest {

    private static final String DB = "test_a2";

    @BeforeClass
    public static void createDatabase() throws Exception {
        // With fresh set, connect drops the public schema and applies the schema files again, so
        // these inserts run on a new schema each time rather than colliding with rows from an
        // earlier run.
        try (Connection c = MoneyTestDatabase.connect(DB, true);
             Statement st = c.createStatement()) {
            // J45.0 and J45.9 name J45 as their parent, while J45 and J46 have none; the search
            // counts below rely on exactly these four being current.
            st.execute("INSERT INTO diagnosis (code, description, parent) VALUES"
                + " ('J45', 'Asthma', NULL), ('J45.0', 'Predominantly allergic asthma', 'J45'),"
                + " ('J45.9', 'Asthma, unspecified', 'J45'), ('J46', 'Status asthmaticus', NULL)");
            // The disc_date of 2000-01-01 lies before the date the tests search with, which is
            // what keeps the count of current asthma matches at four rather than five.
            st.execute("INSERT INTO diagnosis (code, description, disc_date) VALUES ('J45.8', 'Mixed asthma', '2000-01-01')");
        }
        // The settings file is written and the application folder property set before the cache
        // starts, so both are in place when startup runs.
        MoneyTestDatabase.settingsFolder("sqlA2");
        CacheManager.setServerNumber(DB);
        CacheManager.startup();
    }

    @AfterClass
    public static void shutdown() throws Exception {
        // Stops the cache that createDatabase started for this class.
        CacheManager.shutdown();
    }

    @Test
    public void wordsFindCurrentDiagnosesWithTheWordsInOrder() throws Exception {
        // Only J45.0 has both words, and in this order, in its description.
        Diagnosis[] found = Diagnosis.findDiagnoses("allergic asthma", new Date());
        assertEquals(1, found.length);
        assertEquals("J45.0", found[0].getCode());
        // words match at a word start (asthmaticus too); the discontinued J45.8 is left out
        found = Diagnosis.findDiagnoses("asthma", new Date());
        assertEquals(4, found.length);
        // The letters occur inside every asthma description but start no word, so a match needs
        // the word's start, not any substring.
        assertEquals(0, Diagnosis.findDiagnoses("sthma", new Date()).length);
    }

    @Test
    public void codesAreLookedUpWholeOrByTheirStart() throws Exception {
        Diagnosis diagnosis = Diagnosis.getDiagnosis("J45.9");
        assertEquals("Asthma, unspecified", diagnosis.getDescription());
        // Looking up the code J45 gives the J45 row itself, not one of its children.
        assertEquals("J45", Diagnosis.getDiagnosesByCode("J45").getCode());
        // Of the inserted rows, J45.0, J45.8 and J45.9 start with "J45."; the assertion sets a
        // minimum, not an exact count.
        assertTrue(Diagnosis.getDiagnoses("J45.", new Date()).length >= 3);
    }
    @Test
    public void aUserAliasFindsItsDiagnosis() throws Exception {
        // as AddKeyToDiagAliasDialog.write adds the word for the chosen code
        CacheManager.addToCache("user_diag_alias", "'J46'|'wheezy'");
        // The typed "wheez" is the start of the alias word "wheezy", which the cache row ties to
        // J46 alone.
        Diagnosis[] found = Diagnosis.findDiagnoses("wheez", new Date());
        assertEquals(1, found.length);
        assertEquals("J46", found[0].getCode());
    }

    @Test
    public void aWordAddedInTheAliasDialogIsTheTypedCodesAlias() throws Exception {
        // the dialog opened on J45, J46 typed over its code without Enter, a word, then Ok
        UIManager.setLookAndFeel(new MesLookAndFeel());
        // The dialog is opened on J45, but its code field is overwritten below, so the alias must
        // follow the typed code.
        AddKeyToDiagAliasDialog dialog = new AddKeyToDiagAliasDialog(Diagnosis.getDiagnosis("J45"));
        for (String[] typed : new String[][] { { "codeText", "J46" }, { "keyText", "BREATHLESS" } }) {
            // The private text fields are set by reflection, as typing does, without firing any
            // Enter action on them.
            java.lang.reflect.Field field = AddKeyToDiagAliasDialog.class.getDeclaredField(typed[0]);
            field.setAccessible(true);
            ((JTextField) field.get(dialog)).setText(typed[1]);
        }
        ModalDialogs.button(dialog.getContentPane(), "Ok").doClick();
        // The alias must be stored once under J46 and never under J45, the code the dialog was
        // opened on; a null query result counts as zero rows.
        for (String code : new String[] { "J46", "J45" }) {
            Object[][] alias = CacheManager.executeQuery(Strings.formatString("UserDiagAlias.Select",
                SQLUtils.valueToParam("BREATHLESS"), SQLUtils.valueToParam(code)));
            assertEquals(code.equals("J46") ? 1 : 0, alias == null ? 0 : alias.length);
        }
    }

    @Test
    public void theBillDiagnosisLookupFindsEachOfTheBillsCodes() throws Exception {
        // as BillDiagnosisLookup on a line's diagnosis cell: the bill's own diagnoses, by code
        Bill bill = Bill.createBill(new Account());
        // The bill carries J46 as primary and three secondaries in slots 0 to 2, four diagnoses in
        // all.
        bill.setPrimaryDiagnosis(Diagnosis.getDiagnosis("J46"));
        bill.setSecondaryDiagnosis(Diagnosis.getDiagnosis("J45.9"), 0);
        bill.setSecondaryDiagnosis(Diagnosis.getDiagnosis("J45.0"), 1);
        bill.setSecondaryDiagnosis(Diagnosis.getDiagnosis("J45"), 2);
        BillDiagnosisLookup.BillDiagnosisLookupTableModel model = new BillDiagnosisLookup.BillDiagnosisLookupTableModel(bill);
        // An empty filter lists all four of the bill's diagnoses.
        model.setFilter("");
        assertEquals(4, model.getRowCount());
        // The filter J45 keeps J45, J45.0 and J45.9 and drops J46, leaving three rows.
        model.setFilter("J45");
        assertEquals(3, model.getRowCount());
        assertEquals("J45.0", model.getDiagnosis(model.indexOf("J45.0")).getCode());
        // The lower-case "j45.9" still finds the J45.9 row, so indexOf matches codes without
        // regard to case.
        assertEquals("J45.9", model.getDiagnosis(model.indexOf("j45.9")).getCode());
    }
}
