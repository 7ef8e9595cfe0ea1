package za.co.galdafen.ui;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.cache.CacheManager;

/**
 * A simple lookup's list, read from the string-list cache: its rows are held in order so that the
 * text typed into the field is found by binary search, either exactly (indexOf, giving the row's
 * key) or as the first row not before it (find). The fixed reason list of Set Stock and Stock
 * Adjustment (cached lookup STOCK_ADJ_REASON, shown by description, keyed by id) selects a row by
 * its stored reason id.
 */
public class SimpleLookupTableModelTest {

    private static final String SCHEMA = "tgap_lookup";

    @BeforeClass
    public static void startCache() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/galdafen_test", "sa", "");
             Statement st = c.createStatement()) {
            st.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE; CREATE SCHEMA " + SCHEMA);
            st.execute("CREATE TABLE " + SCHEMA + ".titles (name varchar(20), code varchar(5))");
            st.execute("INSERT INTO " + SCHEMA + ".titles VALUES ('Mr', '1'), ('dr', '2'), ('Prof', '3'), ('Adv', '4'), ('mrs', '5')");
            // as seeded in supply.sql
            st.execute("CREATE TABLE " + SCHEMA + ".stock_adj_reason (id integer PRIMARY KEY, description varchar(100) NOT NULL)");
            st.execute("INSERT INTO " + SCHEMA + ".stock_adj_reason (id, description) VALUES (0, 'STOCK COUNT'), (1, 'DAMAGED'),"
                    + " (2, 'EXPIRED'), (3, 'LOST OR STOLEN'), (4, 'RETURNED TO SUPPLIER'), (5, 'OWN USE')");
        }
        MoneyTestDatabase.settingsFolder("lookup");
        CacheManager.setServerNumber("galdafen_test?currentSchema=" + SCHEMA);
        CacheManager.startup();
    }

    @AfterClass
    public static void stopCache() throws Exception {
        CacheManager.shutdown();
    }

    @Test
    public void typedTextIsFoundInTheSortedList() {
        SimpleLookupTableModel model = SimpleLookupTableModel.createInstance("Titles");
        assertEquals(5, model.getRowCount());

        // every entry is found again at its row, whatever its case, with its key
        String[] names = { "Mr", "dr", "Prof", "Adv", "mrs" };
        String[] keys = { "1", "2", "3", "4", "5" };
        for (int i = 0; i < names.length; i++) {
            int row = model.indexOf(names[i]);
            assertEquals(names[i], model.getValueAt(row, 0));
            assertEquals(keys[i], model.getKey(row));
            assertEquals(row, model.find(names[i]));
        }
        assertEquals(-1, model.indexOf("Ms"));

        // a prefix finds the first row not before it; text after every row finds none
        assertEquals("Mr", model.getValueAt(model.find("M"), 0));
        assertEquals("mrs", model.getValueAt(model.find("mr"), 0));
        assertEquals(-1, model.find("zz"));
    }

    @Test
    public void reloadingTheListTellsTheTable() {
        SimpleLookupTableModel model = SimpleLookupTableModel.createInstance("Titles");
        final int[] events = { 0 };
        model.addTableModelListener(e -> events[0]++);
        model.reload();
        assertEquals(1, events[0]);
    }

    @Test
    public void everyReasonIdSelectsItsReason() {
        CachedLookupTableModel model = CachedLookupTableModel.getCachedLookupTableModel("STOCK_ADJ_REASON",
                "DESCRIPTION, ID", 0);
        assertEquals("DAMAGED", model.getValueAt(0, 0));
        String[] reasons = { "STOCK COUNT", "DAMAGED", "EXPIRED", "LOST OR STOLEN", "RETURNED TO SUPPLIER", "OWN USE" };
        for (int id = 0; id < reasons.length; id++) {
            assertEquals(reasons[id], model.getValueAt(model.indexOfKey(Integer.valueOf(id)), 0));
        }
    }
}
