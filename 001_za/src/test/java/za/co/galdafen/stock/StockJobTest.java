package za.co.galdafen.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.Trigger;
import za.co.galdafen.dispensing.AcuteScriptBillItem;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.reminders.Reminder;

/**
 * Supply jobs against database test_c (the practice schema files applied in order): receive stock on
 * a goods received note and dispense it on a bill's script, seeing the quantity on hand the stock
 * classes compute; record a reminder and read it back as due.
 */
public class StockJobTest {

    private static final String DB = "test_c";
    private static final String CODE = "TSTC001";
    private static final String GRN = "GRN-TEST-C";

    @BeforeClass
    public static void createDatabase() throws Exception {
        try (Connection c = MoneyTestDatabase.connect(DB, false);
             Statement st = c.createStatement()) {
            st.execute("DELETE FROM stocktran WHERE stockcode = '" + CODE + "'");
            st.execute("DELETE FROM stock WHERE stockcode = '" + CODE + "'");
            st.execute("DELETE FROM goods_in_note WHERE grnnumber = '" + GRN + "'");
            st.execute("DELETE FROM supplier WHERE name = 'Test Supplier C'");
            st.execute("DELETE FROM reminder WHERE practiceid = 1 AND linkid = 990001");
            st.execute("DELETE FROM med007 WHERE code = '" + CODE + "'");
            st.execute("INSERT INTO med007 (code, name, pres, dosage, dosage_desc, disp_qty, pack_size, cost_price, nappi, schedule)"
                + " VALUES ('" + CODE + "', 'TESTAMOL', 'TAB', '500', 'MG', 30, 30, 60, '7000001', 2)");
        }
        CacheManager.setServerNumber(DB);
        CacheManager.startup();
        Practice practice = Practice.createNewPractice();
        practice.setPracticeId(1);
        practice.setDispensingPractice(true);
        Practice.setInstance(practice);
        User.setCurentUser(User.getDevelopmentUser());
    }

    @AfterClass
    public static void shutdown() throws Exception {
        CacheManager.shutdown();
    }

    @Test
    public void stockReceivedOnAGrnAndDispensedOnAScriptLeavesTheRestOnHand() throws Exception {
        Medicine medicine = Medicine.getMedicine(CODE);
        assertEquals("TESTAMOL 500 MG TAB", medicine.getFullName());

        Supplier supplier = new Supplier();
        supplier.setSupplierName("Test Supplier C");
        supplier.write();
        assertNotNull(Supplier.getSupplier(supplier.getId()));
        // found by the start of its name, as the supplier lookup searches
        assertEquals(supplier.getId(), Supplier.getSuppliersByName("Test Supplier")[0].getId());

        GoodsRecievedNote note = new GoodsRecievedNote();
        note.setGrnNumber(GRN);
        note.setSupplier(supplier);
        note.setGoodsInDate(new Date());
        GoodsRecievedLineItem line = new GoodsRecievedLineItem();
        line.setStockItem(new StockItem(medicine));
        line.setPacks(2);
        line.setPrice(120);
        line.setExpiryDate(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
        note.addItem(line);
        Connection connection = CacheManager.createConnection();
        try {
            note.write(connection);
        } finally {
            connection.close();
        }
        StockItem item = StockItem.getStockItem(CODE);
        assertNotNull(item);
        // 2 packs of 30; the item's price becomes the unit price of the line
        assertEquals(60, item.getQuantityOnHand(), 0.001);
        assertEquals(60, StockUtils.getStockCountForMedicine(medicine), 0.001);
        assertTrue(note.checkGrnExists());

        Bill bill = Bill.createBill((Patient) null);
        AcuteScriptBillItem scriptItem = new AcuteScriptBillItem(bill);
        Script script = Script.createAcuteScript();
        scriptItem.setScript(script);
        ScriptItem dispensed = new ScriptItem(script, medicine);
        dispensed.setQuantity(25);
        script.addItem(dispensed);
        bill.setAcuteScriptItem(scriptItem);
        connection = CacheManager.createConnection();
        try {
            new StockBillTrigger().beforeCommit(bill, Trigger.Action.INSERT, connection);
        } finally {
            connection.close();
        }
        assertEquals(35, StockItem.getStockItem(CODE).getQuantityOnHand(), 0.001);
    }

    @Test
    public void recordedReminderIsReadBackAsDue() throws Exception {
        Reminder reminder = new Reminder((Patient) null);
        reminder.setLinkId(990001);
        reminder.setSendDate(new Date(System.currentTimeMillis() - 3600 * 1000));
        reminder.setSMS(true);
        reminder.setMessage("Collect your 50% repeat");
        reminder.write();

        Reminder found = null;
        for (Reminder r : Reminder.getActiveRemindersForPractice()) {
            if ("Collect your 50% repeat".equals(r.getMessage())) {
                found = r;
            }
        }
        assertNotNull(found);
        assertTrue(found.isSMS());
        assertEquals(found.getId(), Reminder.getReminder(found.getId()).getId());
    }
}
