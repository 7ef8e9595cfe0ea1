/*
 * Runs the supply classes end to end against a real practice database and checks the quantity on
 * hand that the stock classes compute after each job. The class setup first deletes every row the
 * tests write under their fixed stock codes, GRN numbers, supplier names and reminder link id, and
 * reseeds the five med007 medicines. Only after that does it start the cache on the same database
 * and install a dispensing practice 1 and the development user. Each stock test works on a stock
 * code that no other test touches, so each count starts from zero. Connections come from
 * CacheManager and are closed in finally blocks.
 */
package za.co.galdafen.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.Trigger;
import za.co.galdafen.dispensing.AcuteScriptBillItem;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.plaf.MesLookAndFeel;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.reminders.Reminder;

/**
 * Supply jobs against database test_c (the practice schema files applied in order): receive stock on
 * a goods received note and dispense it on a bill's script, seeing the quantity on hand the stock
 * classes compute; complete a goods received note saved for later and transfer from it; adjust stock
 * for a reason of the adjustment screens' list; export a day's stock and import it into an empty
 * practice database (test_c_import); record a reminder and read it back as due.
 */
public class StockJobTest {

    /**
     * Used both for the direct JDBC cleanup and as the cache's server number, so the seeding and
     * the stock classes work on one database.
     */
    private static final String DB = "test_c";
    /**
     * The medicine received on the first GRN and then dispensed on a script.
     */
    private static final String CODE = "TSTC001";
    /**
     * Cleared from goods_in_note in setup, so checkGrnExists can only be true because of this
     * run's write.
     */
    private static final String GRN = "GRN-TEST-C";
    /** Stock codes of the pending GRN and transfer, of the adjustment, and of the export */
    private static final String CODE2 = "TSTC002";
    /**
     * Adjusted by a reason from the cached list.
     */
    private static final String CODE3 = "TSTC003";
    /**
     * Its pack size of 1 makes packs and units the same in the export test.
     */
    private static final String CODE4 = "TSTC004";
    /**
     * The note saved as pending and later completed; setup clears it from goods_in_note and from
     * both pending tables.
     */
    private static final String GRN2 = "GRN-TEST-C2";
    /** Stock code of the reversed sale */
    private static final String CODE5 = "TSTC005";

    /**
     * Runs once before all tests; the seeding goes through a plain JDBC connection before the
     * cache exists.
     */
    @BeforeClass
    public static void createDatabase() throws Exception {
        try (Connection c = MoneyTestDatabase.connect(DB, false);
             Statement st = c.createStatement()) {
            // The tests assert exact counts (60, 35, 0, 30, -3, 20), so movements left over from
            // an earlier run would shift every one of them; movements are cleared before the stock
            // rows.
            st.execute("DELETE FROM stocktran WHERE stockcode IN ('" + CODE + "', '" + CODE2 + "', '" + CODE3 + "', '" + CODE4 + "', '" + CODE5 + "')");
            st.execute("DELETE FROM stock WHERE stockcode IN ('" + CODE + "', '" + CODE2 + "', '" + CODE3 + "', '" + CODE4 + "', '" + CODE5 + "')");
            st.execute("DELETE FROM goods_in_note WHERE grnnumber IN ('" + GRN + "', '" + GRN2 + "')");
            st.execute("DELETE FROM pending_goods_in_note WHERE grnnumber = '" + GRN2 + "'");
            st.execute("DELETE FROM pending_grn_items WHERE grnnumber = '" + GRN2 + "'");
            st.execute("DELETE FROM supplier WHERE name IN ('Test Supplier C', 'Other Supplier C')");
            // The same practice and link id the reminder test writes, so the read-back can only
            // find this run's reminder.
            st.execute("DELETE FROM reminder WHERE practiceid = 1 AND linkid = 990001");
            st.execute("DELETE FROM med007 WHERE code IN ('" + CODE + "', '" + CODE2 + "', '" + CODE3 + "', '" + CODE4 + "', '" + CODE5 + "')");
            // Full names are built from name, dosage, unit and form, e.g. "TESTAMOL 500 MG TAB".
            // pack_size sets the units per pack: TSTC001 receives 2 × 30 = 60, while TSTC004
            // receives 24 × 1 = 24.
            st.execute("INSERT INTO med007 (code, name, pres, dosage, dosage_desc, disp_qty, pack_size, cost_price, nappi, schedule)"
                + " VALUES ('" + CODE + "', 'TESTAMOL', 'TAB', '500', 'MG', 30, 30, 60, '7000001', 2),"
                + " ('" + CODE2 + "', 'TESTAMOL', 'TAB', '250', 'MG', 30, 30, 40, '7000002', 2),"
                + " ('" + CODE3 + "', 'TESTAMOL', 'TAB', '125', 'MG', 30, 30, 20, '7000003', 2),"
                + " ('" + CODE4 + "', 'TESTAMOL', 'SYR', '5', 'ML', 1, 1, 25, '7000004', 2),"
                + " ('" + CODE5 + "', 'TESTAMOL', 'CAP', '100', 'MG', 30, 30, 30, '7000005', 2)");
        }
        // The cache is pointed at the database that was just seeded and started only after the
        // seeding.
        CacheManager.setServerNumber(DB);
        CacheManager.startup();
        Practice practice = Practice.createNewPractice();
        // Practice id 1 matches the practiceid that the reminder cleanup removes.
        practice.setPracticeId(1);
        practice.setDispensingPractice(true);
        Practice.setInstance(practice);
        User.setCurentUser(User.getDevelopmentUser());
    }

    @AfterClass
    public static void shutdown() throws Exception {
        // Stops the cache started in createDatabase.
        CacheManager.shutdown();
    }

    @Test
    public void stockReceivedOnAGrnAndDispensedOnAScriptLeavesTheRestOnHand() throws Exception {
        Medicine medicine = Medicine.getMedicine(CODE);
        // Checks that the medicine is read from the seeded med007 row.
        assertEquals("TESTAMOL 500 MG TAB", medicine.getFullName());

        Supplier supplier = new Supplier();
        supplier.setSupplierName("Test Supplier C");
        // write assigns the supplier id that getSupplier then reads back.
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
        // One year ahead is 365 × 24 × 3600 × 1000 = 31,536,000,000 ms. The 365L literal keeps the
        // product in long, since it is far above the int maximum of 2,147,483,647.
        line.setExpiryDate(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
        note.addItem(line);
        Connection connection = CacheManager.createConnection();
        try {
            // The note and its line are written on one cache connection, which the finally block
            // closes even when the write throws.
            note.write(connection);
        } finally {
            connection.close();
        }
        StockItem item = StockItem.getStockItem(CODE);
        assertNotNull(item);
        // 2 packs of 30; the item's price becomes the unit price of the line
        assertEquals(60, item.getQuantityOnHand(), 0.001);
        // StockUtils' count for the medicine must agree with the stock item's own quantity.
        assertEquals(60, StockUtils.getStockCountForMedicine(medicine), 0.001);
        assertTrue(note.checkGrnExists());

        // A bill without a patient is enough for the stock trigger.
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
            // Calls the trigger directly, as if the bill were being inserted. It books the
            // script's 25 units as a sale, leaving 60 − 25 = 35.
            new StockBillTrigger().beforeCommit(bill, Trigger.Action.INSERT, connection);
        } finally {
            connection.close();
        }
        assertEquals(35, StockItem.getStockItem(CODE).getQuantityOnHand(), 0.001);
    }

    @Test
    public void saleReversedOnABillGoesBackIntoStockAtTheSoldUnitPrice() throws Exception {
        // The bill is never written, so its number, 990005, is set through the private field; both
        // the sale and its reversal are tied to this bill.
        Bill bill = Bill.createBill((Patient) null);
        Field number = Bill.class.getDeclaredField("billNumber");
        number.setAccessible(true);
        number.setLong(bill, 990005L);
        AcuteScriptBillItem scriptItem = new AcuteScriptBillItem(bill);
        Script script = Script.createAcuteScript();
        scriptItem.setScript(script);
        ScriptItem dispensed = new ScriptItem(script, Medicine.getMedicine(CODE5));
        dispensed.setQuantity(10);
        // A unit price of 4.5, which both movement rows must carry.
        dispensed.setPrice(4.5);
        script.addItem(dispensed);
        bill.setAcuteScriptItem(scriptItem);
        Connection connection = CacheManager.createConnection();
        try {
            // The sale and its reversal run on one connection, the sale first.
            new StockBillTrigger().beforeCommit(bill, Trigger.Action.INSERT, connection);
            // as Bill.reverse does for a stock-control user
            StockTransaction.reverseTransactionsForBill(connection, bill);
        } finally {
            connection.close();
        }
        // No stock was received for TSTC005, so −10 sold and +10 reversed nets to 0.
        assertEquals(0, StockItem.getStockItem(CODE5).getQuantityOnHand(), 0.001);
        // Reads the raw movements in id order, so the sale row comes before the reversal row.
        try (Connection c = MoneyTestDatabase.connect(DB, false);
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT type, quantity, price FROM stocktran WHERE stockcode = '" + CODE5
                 + "' ORDER BY stocktranid")) {
            assertTrue(rs.next());
            assertEquals(StockTransaction.TYPE_GOODS_SOLD, rs.getInt(1));
            // A sale is stored as a negative quantity.
            assertEquals(-10, rs.getDouble(2), 0.001);
            assertEquals(4.5, rs.getDouble(3), 0.001);
            assertTrue(rs.next());
            assertEquals(StockTransaction.TYPE_REVERSAL, rs.getInt(1));
            assertEquals(10, rs.getDouble(2), 0.001);
            // a unit price, as on the sold row: the reversal's value cancels the sale's
            assertEquals(4.5, rs.getDouble(3), 0.001);
        }
    }

    @Test
    public void grnTotalTypedAndTabbedAwayIsKeptOnTheNote() throws Exception {
        // Receive into Stock: a G.R.N. total typed, then focus leaves the field (Tab)
        UIManager.setLookAndFeel(new MesLookAndFeel());
        // The panel class is loaded by name and its no-argument constructor opened through
        // reflection. Its private total field and note are then read directly.
        Constructor<?> created = Class.forName("za.co.galdafen.stock.ui.GoodsRecievedPanel").getDeclaredConstructor();
        created.setAccessible(true);
        Object panel = created.newInstance();
        Field total = panel.getClass().getDeclaredField("checkTotalText");
        Field note = panel.getClass().getDeclaredField("goodsRecievedNote");
        total.setAccessible(true);
        note.setAccessible(true);
        JTextField totalText = (JTextField) total.get(panel);
        // invokeAndWait runs the edit and the focus-lost dispatch on the event thread and waits,
        // so the asserts below see their effect.
        EventQueue.invokeAndWait(() -> {
            totalText.setText("103.50");
            // Each registered focus listener gets a FOCUS_LOST event by hand, which needs no shown
            // window or real focus change.
            for (FocusListener listener : totalText.getFocusListeners()) {
                listener.focusLost(new FocusEvent(totalText, FocusEvent.FOCUS_LOST));
            }
        });
        assertEquals("103.50", totalText.getText());
        // The note keeps the typed text parsed as 103.5.
        assertEquals(103.5, ((GoodsRecievedNote) note.get(panel)).getGRNAmount(), 0.001);
    }

    @Test
    public void grnSavedForLaterIsCompletedAndAGoodsTransferFollows() throws Exception {
        // This one connection is used for the sequence alignment and later for the write and the
        // transfer.
        Connection connection = CacheManager.createConnection();
        try (Statement st = connection.createStatement()) {
            // as in a new practice database, the pending items' ids and the movements' ids run level
            st.execute("SELECT setval('pending_grn_items_seq', nextval('stocktran_seq'))");
        }
        Supplier supplier = new Supplier();
        supplier.setSupplierName("Other Supplier C");
        supplier.write();
        Medicine medicine = Medicine.getMedicine(CODE2);
        GoodsRecievedNote saved = new GoodsRecievedNote();
        saved.setGrnNumber(GRN2);
        saved.setSupplier(supplier);
        saved.setGoodsInDate(new Date());
        GoodsRecievedLineItem line = new GoodsRecievedLineItem();
        line.setStockItem(new StockItem(medicine));
        line.setPacks(2);
        line.setPrice(80);
        saved.addItem(line);
        // save keeps the note as pending instead of booking it into stock.
        saved.save();

        // opened again from the pending notes, as OpenGRNPanel and GoodsRecievedPanel.setGRN do, and accepted
        GoodsRecievedNote note = null;
        // The pending list is read through a fresh note; if several notes match GRN2, the last one
        // is kept.
        for (GoodsRecievedNote pending : new GoodsRecievedNote().getPendingGRNs()) {
            if (GRN2.equals(pending.getGrnNumber())) {
                note = pending;
            }
        }
        assertNotNull(note);
        // Loads the pending note's lines, here the single line of 2 packs.
        note.checkPendingItems();
        assertEquals(1, note.getItemCount());
        try {
            // With auto-commit off, the completed note and the transfer are each committed
            // explicitly after their write.
            connection.setAutoCommit(false);
            note.write(connection);
            connection.commit();
            GoodsTransferNote transfer = new GoodsTransferNote();
            // Assigns the next transfer number before the note is written.
            transfer.getNextTransferNo();
            transfer.setSupplier(supplier);
            transfer.setTransferDate(new Date());
            GoodsTransferLineItem out = new GoodsTransferLineItem();
            out.setStockItem(StockItem.getStockItem(CODE2));
            out.setPacks(1);
            out.setPrice(40);
            transfer.addItem(out);
            transfer.write(connection);
            connection.commit();
        } finally {
            connection.close();
        }
        // 2 packs × 30 = 60 received, minus 1 pack × 30 = 30 transferred, leaves 30.
        assertEquals(30, StockItem.getStockItem(CODE2).getQuantityOnHand(), 0.001);
    }

    @Test
    public void stockAdjustedForAReasonOfTheAdjustmentScreensList() throws Exception {
        // the fixed list of Set Stock and Stock Adjustment, as their reason editors' lookup reads it
        Object[][] reasons = CacheManager.getCachedData("STOCK_ADJ_REASON", "DESCRIPTION, ID", 0);
        // At least one reason is needed, because the first row supplies both the id and the
        // expected description.
        assertTrue(reasons.length > 0);
        StockItem item = new StockItem(Medicine.getMedicine(CODE3));
        StockTransaction adjustment = new StockTransaction(StockTransaction.TYPE_ADJUSTMENT);
        adjustment.setStockItem(item);
        adjustment.setQuantity(-3);
        // Column 1 of the lookup row is the id ("DESCRIPTION, ID"), converted to an int. Column 0,
        // the description, is compared after the write.
        adjustment.setReasonId(SQLUtils.fieldToInt(reasons[0][1]));
        Connection connection = CacheManager.createConnection();
        try {
            // The stock item is written before its movement.
            item.write(connection);
            adjustment.write(connection);
        } finally {
            connection.close();
        }
        assertEquals(reasons[0][0], adjustment.getReasonDescription());
        // The only movement on TSTC003 is the −3 adjustment.
        assertEquals(-3, StockItem.getStockItem(CODE3).getQuantityOnHand(), 0.001);
    }

    @Test
    public void daysStockExportedImportsIntoAnEmptyPracticeDatabase() throws Exception {
        // Min 10, max 50 and price 25 are set on the source item and must reappear in the imported
        // row.
        StockItem item = new StockItem(Medicine.getMedicine(CODE4));
        item.setMinStockLevel(10);
        item.setMaxStockLevel(50);
        StockTransaction received = new GoodsRecievedLineItem();
        received.setStockItem(item);
        // With a pack size of 1, 24 packs are 24 units. After the −4 adjustment, 20 are on hand.
        received.setPacks(24);
        received.setPrice(600);
        received.setReference("GRN-TEST-C4");
        StockTransaction adjustment = new StockTransaction(StockTransaction.TYPE_ADJUSTMENT);
        adjustment.setStockItem(item);
        adjustment.setQuantity(-4);
        adjustment.setReasonId(1);
        Connection connection = CacheManager.createConnection();
        try {
            item.setPrice(25);
            item.write(connection);
            received.write(connection);
            adjustment.write(connection);
        } finally {
            connection.close();
        }

        // today's rows of ExportStockDialog, each value as its text in the file, into the SQL of
        // ImportStockDialog with the columns it reads
        Calendar day = Calendar.getInstance();
        // Midnight today up to midnight tomorrow, the range of a day's export; the day rolls over
        // months by Calendar.add.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        Date from = day.getTime();
        day.add(Calendar.DATE, 1);
        // Both bounds are converted to SQL parameter text for the export queries.
        Object[] range = { SQLUtils.valueToParam(from), SQLUtils.valueToParam(day.getTime()) };
        Object[][] items = CacheManager.executeQuery(Strings.formatString("ExportStockDialog.exportTransactions", range));
        // Two export queries: one for the stock items and one for the movements within the range.
        Object[][] movements = CacheManager.executeQuery(Strings.formatString("ExportStockDialog.exportTransactions2", range));
        try (Connection empty = MoneyTestDatabase.connect("test_c_import", true);
             Statement st = empty.createStatement()) {
            for (Object[] row : items) {
                // Columns 0–4 of each exported item row fill StockItem.Insert.
                st.execute(Strings.formatString("StockItem.Insert", asImported(row, 0, 1, 2, 3, 4)));
            }
            for (Object[] row : movements) {
                // Maps 16 parameters from the movement row's columns. Slots 0, 13 and 14 are
                // overwritten just below with 0, 1 and 1, so column 0 only survives in slot 1.
                Object[] params = asImported(row, 0, 0, 5, 4, 3, 8, 6, 7, 9, 10, 11, 12, 2, 0, 0, 13);
                params[0] = SQLUtils.valueToParam(0);
                params[13] = SQLUtils.valueToParam(1);
                params[14] = SQLUtils.valueToParam(1);
                st.execute(Strings.formatString("StockTransaction.Insert", params));
            }
            // The summed quantity of the imported movements must equal the source's quantity on
            // hand.
            ResultSet rs = st.executeQuery("SELECT s.description, s.price, s.minstocklevel, s.maxstocklevel,"
                + " (SELECT sum(quantity) FROM stocktran t WHERE t.stockcode = s.stockcode) FROM stock s WHERE s.stockcode = '" + CODE4 + "'");
            assertTrue(rs.next());
            // The source item is read from test_c through the cache, not from the import database.
            StockItem source = StockItem.getStockItem(CODE4);
            assertEquals(source.getDescription(), rs.getString(1));
            assertEquals(25, rs.getDouble(2), 0.001);
            assertEquals(10, rs.getDouble(3), 0.001);
            assertEquals(50, rs.getDouble(4), 0.001);
            assertEquals(20, source.getQuantityOnHand(), 0.001);
            assertEquals(20, rs.getDouble(5), 0.001);
        }
    }

    /** The columns of a row as ImportStockDialog reads the exported file: the text "null" is no value */
    private static Object[] asImported(Object[] row, int... columns) {
        // Builds one parameter per requested column, in the order of the column list; a column may
        // be listed more than once.
        Object[] params = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // String.valueOf also turns a null cell into "null", so a null value and the exported
            // text "null" both end up as no value. Any other value goes in as its text, e.g. 25
            // becomes "25".
            String text = String.valueOf(row[columns[i]]);
            params[i] = text.equals("null") ? null : SQLUtils.valueToParam(text);
        }
        return params;
    }

    @Test
    public void recordedReminderIsReadBackAsDue() throws Exception {
        // The reminder has no patient; its link id, 990001, is the one setup clears.
        Reminder reminder = new Reminder((Patient) null);
        reminder.setLinkId(990001);
        // The send date is one hour in the past (3600 × 1000 ms), so the reminder is already due
        // when the active list is read.
        reminder.setSendDate(new Date(System.currentTimeMillis() - 3600 * 1000));
        reminder.setSMS(true);
        reminder.setMessage("Collect your 50% repeat");
        reminder.write();

        Reminder found = null;
        // The reminder is found by its exact message; if several match, the last one is kept.
        for (Reminder r : Reminder.getActiveRemindersForPractice()) {
            if ("Collect your 50% repeat".equals(r.getMessage())) {
                found = r;
            }
        }
        assertNotNull(found);
        assertTrue(found.isSMS());
        // Looking the reminder up by id returns the same row.
        assertEquals(found.getId(), Reminder.getReminder(found.getId()).getId());
    }
}
