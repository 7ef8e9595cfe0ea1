package za.co.galdafen.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.cache.CacheManager;

/**
 * The ICD-10 search of billing (DiagnosisSearchDialog -> Diagnosis.findDiagnoses) and the code
 * lookups, against its own practice database test_a2 built from the practice schema files.
 */
public class DiagnosisSearchTest {

    private static final String DB = "test_a2";

    @BeforeClass
    public static void createDatabase() throws Exception {
        try (Connection c = MoneyTestDatabase.connect(DB, true);
             Statement st = c.createStatement()) {
            st.execute("INSERT INTO diagnosis (code, description, parent) VALUES"
                + " ('J45', 'Asthma', NULL), ('J45.0', 'Predominantly allergic asthma', 'J45'),"
                + " ('J45.9', 'Asthma, unspecified', 'J45'), ('J46', 'Status asthmaticus', NULL)");
            st.execute("INSERT INTO diagnosis (code, description, disc_date) VALUES ('J45.8', 'Mixed asthma', '2000-01-01')");
        }
        MoneyTestDatabase.settingsFolder("sqlA2");
        CacheManager.setServerNumber(DB);
        CacheManager.startup();
    }

    @AfterClass
    public static void shutdown() throws Exception {
        CacheManager.shutdown();
    }

    @Test
    public void wordsFindCurrentDiagnosesWithTheWordsInOrder() throws Exception {
        Diagnosis[] found = Diagnosis.findDiagnoses("allergic asthma", new Date());
        assertEquals(1, found.length);
        assertEquals("J45.0", found[0].getCode());
        // words match at a word start (asthmaticus too); the discontinued J45.8 is left out
        found = Diagnosis.findDiagnoses("asthma", new Date());
        assertEquals(4, found.length);
        assertEquals(0, Diagnosis.findDiagnoses("sthma", new Date()).length);
    }

    @Test
    public void codesAreLookedUpWholeOrByTheirStart() throws Exception {
        Diagnosis diagnosis = Diagnosis.getDiagnosis("J45.9");
        assertEquals("Asthma, unspecified", diagnosis.getDescription());
        assertEquals("J45", Diagnosis.getDiagnosesByCode("J45").getCode());
        assertTrue(Diagnosis.getDiagnoses("J45.", new Date()).length >= 3);
    }
    @Test
    public void aUserAliasFindsItsDiagnosis() throws Exception {
        // as AddKeyToDiagAliasDialog.write adds the word for the chosen code
        CacheManager.addToCache("user_diag_alias", "'J46'|'wheezy'");
        Diagnosis[] found = Diagnosis.findDiagnoses("wheez", new Date());
        assertEquals(1, found.length);
        assertEquals("J46", found[0].getCode());
    }
}
