/*
 * Presents a Bill as rows of a Swing table: refresh flattens the bill's procedures, materials,
 * scripts and anaesthetic item into a list of BillEntry adapters, and getValueAt reads nine
 * columns from whichever adapter sits at a row. Each adapter maps one kind of item onto the same
 * getters and returns null where a column does not apply. Child rows (modifiers and script lines)
 * carry indented descriptions and follow straight after their parent. The row list is rebuilt only
 * by refresh, which the constructor calls, and the row-based query methods let callers reach the
 * item behind a selected row.
 */
package za.co.galdafen.billing.ui;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.anaesthetic.AnaestheticBillItem;
import za.co.galdafen.billing.Authorisable;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.ModifierBillItem;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.dispensing.ScriptBillItem;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;

/**
 * TableModel that represents Bill Items.
 */
class BillItemTableModel extends AbstractTableModel {

    /**
     * Column indexes used both as positions in colNames and as the cases in getValueAt, so all
     * three must stay in the same order.
     */
    public static final int COL_BILL_ITEM = 0;
    public static final int COL_CODE = 1;
    public static final int COL_QTY = 2;
    public static final int COL_PRICE = 3;
    public static final int COL_DIAGNOSIS = 4;
    public static final int COL_LEVY = 5;
    public static final int COL_DISCOUNT = 6;
    public static final int COL_ONCLAIM = 7;
    public static final int COL_DUE = 8;
    /**
     * Nine headers in COL_ order; only the last two are looked up through Strings, the rest are
     * fixed text.
     */
    private static String[] colNames = {"Bill Item", "Code", "Qty", "Price", "Diagnosis", "Levy", "Discount", Strings.getString("Claim"), Strings.getString("Due")};
    private Bill bill;
    /**
     * Display rows in table order, replaced with a fresh Vector on every refresh.
     */
    private List<BillEntry> entries;

    /**
     * Builds the rows straight away, so the bill must already answer getProcedureItemList and the
     * other getters used by refresh.
     */
    public BillItemTableModel(Bill bill) {
        this.bill = bill;
        refresh();
    }

    /**
     * Fixed at 9 to match colNames and the COL_ constants.
     */
    public int getColumnCount() {
        return 9;
    }

    public int getRowCount() {
        return entries.size();
    }

    /**
     * Any exception from an entry getter is reported through GaldaFen and the cell shows as empty
     * instead of breaking table painting.
     */
    public Object getValueAt(int row, int column) {
        // The list lookup sits outside the try, so only failures inside an entry getter are
        // reported through GaldaFen.
        BillEntry entry = entries.get(row);
        try {
            switch (column) {
                case COL_BILL_ITEM:
                    return entry.getDescription();
                case COL_CODE:
                    return entry.getCode();
                case COL_QTY:
                    return entry.getQuantity();
                case COL_PRICE:
                    return entry.getPrice();
                case COL_DIAGNOSIS:
                    return entry.getDiagnosis();
                case COL_LEVY:
                    return entry.getLevy();
                case COL_DISCOUNT:
                    // Discount is shown negated, so a discount of 15.0 appears as -15.0; a null
                    // discount stays an empty cell.
                    return entry.getDiscount() == null ? null : new Double(-entry.getDiscount());
                case COL_ONCLAIM:
                    return entry.getMedicalAidContribution();
                case COL_DUE:
                    return entry.getPatientDue();
            }
        } catch (Exception e) {
            GaldaFen.showException(e);
        }
        // Also reached for any column outside 0 to 8, which gives an empty cell.
        return null;
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Columns 0, 1 and 4 (bill item, code, diagnosis) are text; every other column is numeric,
        // which lets the table pick a numeric renderer.
        if (column <= COL_CODE || column == COL_DIAGNOSIS) {
            return String.class;
        }
        return Double.class;
    }

    public String getColumnName(int column) {
        return colNames[column];
    }

    /**
     * Only swaps the bill; the rows still show the old bill until refresh is called.
     */
    public void setBill(Bill bill) {
        this.bill = bill;
    }

    /**
     * Called from the constructor; being final, it cannot be overridden. Row order is procedures
     * with their modifiers, then materials, acute script, chronic script and finally the
     * anaesthetic item.
     */
    final void refresh() {
        entries = new Vector<>();
        // First add all procedures and modifiers
        addProcedureEntries(bill.getProcedureItemList());
        // Then other items
        addBillItemEntries(bill.getMaterialItemList());
        // Scripts and the anaesthetic item are optional, so each is added only when the bill has
        // one.
        if (bill.getAcuteScriptItem() != null) {
            addScriptEntries(bill.getAcuteScriptItem());
        }
        if (bill.getChronicScriptItem() != null) {
            addScriptEntries(bill.getChronicScriptItem());
        }
        if (bill.getAnaestheticItem() != null) {
            addAnaestheticEntries(bill.getAnaestheticItem());
        }
        // Tell model content has changed
        fireTableDataChanged();
    }

    /**
     * Each procedure row is followed by one row per price modifier and then one row per billable
     * modifier; a procedure with 2 price modifiers and 1 billable modifier gives 4 rows. Both
     * modifier arrays are read without a null check, so they must be non-null.
     */
    private void addProcedureEntries(List<? extends ProcedureBillItem> items) {
        for (ProcedureBillItem item : items) {
            entries.add(new ProcedureItemEntry(item));
            ModifierBillItem[] modifiers = item.getPriceModifiers();
            for (int i = 0; i < modifiers.length; i++) {
                entries.add(new ProcedureModifierEntry(modifiers[i]));
            }
            modifiers = item.getBillableModifiers();
            for (int i = 0; i < modifiers.length; i++) {
                entries.add(new ChildItemEntry(modifiers[i]));
            }
        }
    }

    /**
     * Same layout as a procedure: the anaesthetic row, then its price modifiers, then its billable
     * modifiers as indented child rows.
     */
    private void addAnaestheticEntries(AnaestheticBillItem item) {
        if (item == null) {
            return;
        }
        entries.add(new AnaestheticEntry(item));
        ModifierBillItem[] modifiers = item.getPriceModifiers();
        for (int i = 0; i < modifiers.length; i++) {
            entries.add(new ProcedureModifierEntry(modifiers[i]));
        }
        modifiers = item.getBillableModifiers();
        for (int i = 0; i < modifiers.length; i++) {
            entries.add(new ChildItemEntry(modifiers[i]));
        }
    }

    /**
     * Adds a header row for the script, then one row per ScriptItem in the order the script
     * enumerates them; nothing is added when there is no script.
     */
    private void addScriptEntries(ScriptBillItem item) {
        if (item == null || item.getScript() == null) {
            return;
        }
        entries.add(new ScriptEntry(item));
        Enumeration items = item.getScript().getItems();
        while (items.hasMoreElements()) {
            entries.add(new ScriptItemEntry(item, (ScriptItem) items.nextElement()));
        }
    }

    /**
     * A null list adds no rows.
     */
    private void addBillItemEntries(List<? extends BillItem> items) {
        if (items == null) {
            return;
        }
        for (BillItem item : items) {
            entries.add(new BillItemEntry(item));
        }
    }

    /**
     * Adapts a plain BillItem to a row; procedure and child rows reuse it and override only what
     * differs.
     */
    private class BillItemEntry implements BillEntry {

        /**
         * Protected so subclasses can cast it back to the item type they were built with.
         */
        protected BillItem item;

        public BillItemEntry(BillItem item) {
            this.item = item;
        }

        @Override
        public String getDescription() {
            return item.getDescription();
        }

        @Override
        public String getCode() {
            return item.getCode();
        }

        @Override
        public Double getQuantity() {
            return item.getQuantity();
        }

        @Override
        public Double getPrice() {
            return item.getPrice();
        }

        @Override
        public Double getWriteOff() {
            // Boxes the item's write-off into a new Double.
            return new Double(item.getWriteOff());
        }

        @Override
        public Double getMedicalAidContribution() {
            return item.getMedicalAidContribution();
        }

        @Override
        public Double getPatientDue() {
            return item.getPatientDue();
        }

        @Override
        public Double getDiscount() {
            return item.getDiscount();
        }

        @Override
        public Double getLevy() {
            return item.getLevy();
        }

        @Override
        public Authorisable getAuthorisable() {
            return item;
        }

        @Override
        public String getDiagnosis() {
            // An item without a diagnosis shows an empty string rather than null.
            return item.getDiagnosis() == null ? "" : item.getDiagnosis().getCode();
        }

        @Override
        public boolean isAuthorised() {
            // Counts as authorised only when the authorisation number is both present and
            // non-empty.
            return item.getAuthorisationNumber() != null && item.getAuthorisationNumber().length() > 0;
        }

        @Override
        public boolean isTimeBased() {
            return false;
        }
    }

    /**
     * Procedure rows show the unmodified price, claim and due, while each price modifier appears
     * on its own row beneath.
     */
    private class ProcedureItemEntry extends BillItemEntry {

        public ProcedureItemEntry(ProcedureBillItem item) {
            super(item);
        }

        @Override
        public Double getMedicalAidContribution() {
            return ((ProcedureBillItem) item).getUnmodifiedMedicalAidContribution();
        }

        @Override
        public Double getPrice() {
            return ((ProcedureBillItem) item).getUnmodifiedPrice();
        }

        @Override
        public Double getPatientDue() {
            return ((ProcedureBillItem) item).getUnmodifiedPatientDue();
        }

        @Override
        public boolean isTimeBased() {
            // A procedure counts as time based whenever a start time is set.
            return ((ProcedureBillItem) item).getStartTime() != null;
        }
    }

    /**
     * Used for billable modifiers so they read as children of the row above.
     */
    private class ChildItemEntry extends BillItemEntry {

        public ChildItemEntry(BillItem item) {
            super(item);
        }

        /**
         * Return a description indented by 4 spaces.
         */
        @Override
        public String getDescription() {
            return "    " + super.getDescription();
        }
    }

    /**
     * BillEntry implementation for Anaesthetic Bill Items.
     */
    private static final class AnaestheticEntry implements BillEntry {

        /**
         * Static because no row type needs the outer model's state.
         */
        private AnaestheticBillItem billItem;

        public AnaestheticEntry(AnaestheticBillItem billItem) {
            this.billItem = billItem;
        }

        @Override
        public String getDescription() {
            return billItem.getDescription();
        }

        @Override
        public String getCode() {
            return billItem.getCode();
        }

        @Override
        public Double getQuantity() {
            // Anaesthetic rows leave the quantity column empty.
            return null;
        }

        @Override
        public Double getPrice() {
            return billItem.getPrice();
        }

        @Override
        public Double getDiscount() {
            return billItem.getDiscount();
        }

        @Override
        public Double getLevy() {
            return billItem.getLevy();
        }

        @Override
        public Double getWriteOff() {
            return new Double(billItem.getWriteOff());
        }

        @Override
        public Double getMedicalAidContribution() {
            return billItem.getMedicalAidContribution();
        }

        @Override
        public Double getPatientDue() {
            return billItem.getPatientDue();
        }

        @Override
        public Authorisable getAuthorisable() {
            return billItem;
        }

        @Override
        public String getDiagnosis() {
            return billItem.getDiagnosis() == null ? "" : billItem.getDiagnosis().getCode();
        }

        @Override
        public boolean isAuthorised() {
            return billItem.getAuthorisationNumber() != null && billItem.getAuthorisationNumber().length() > 0;
        }

        @Override
        public boolean isTimeBased() {
            return false;
        }
    }

    /**
     * Encapsulate a script bill item.
     */
    private static final class ScriptEntry implements BillEntry {

        private ScriptBillItem scriptBillItem;

        public ScriptEntry(ScriptBillItem scriptBillItem) {
            this.scriptBillItem = scriptBillItem;
        }

        @Override
        public String getDescription() {
            return scriptBillItem.getDescription();
        }

        @Override
        public String getCode() {
            // Script header rows always show this fixed code and a price of 0; the amounts on
            // claim and due come from the script bill item as a whole.
            return "GMED";
        }

        @Override
        public Double getQuantity() {
            return null;
        }

        @Override
        public Double getPrice() {
            return 0d;
        }

        @Override
        public Double getWriteOff() {
            return null;
        }

        @Override
        public Double getMedicalAidContribution() {
            return scriptBillItem.getMedicalAidContribution();
        }

        @Override
        public Double getPatientDue() {
            return scriptBillItem.getPatientDue();
        }

        @Override
        public Double getDiscount() {
            return scriptBillItem.getDiscount();
        }

        @Override
        public Double getLevy() {
            return scriptBillItem.getLevy();
        }

        @Override
        public Authorisable getAuthorisable() {
            return scriptBillItem;
        }

        @Override
        public String getDiagnosis() {
            return scriptBillItem.getDiagnosis() == null ? "" : scriptBillItem.getDiagnosis().getCode();
        }

        @Override
        public boolean isAuthorised() {
            return scriptBillItem.getAuthorisationNumber() != null && scriptBillItem.getAuthorisationNumber().length() > 0;
        }

        @Override
        public boolean isTimeBased() {
            return false;
        }
    }

    /**
     * A price modifier shown under its procedure or anaesthetic row; discount, levy, write-off,
     * diagnosis and authorisable are all null.
     */
    private static final class ProcedureModifierEntry implements BillEntry {

        private ModifierBillItem modifier;

        public ProcedureModifierEntry(ModifierBillItem modifier) {
            this.modifier = modifier;
        }

        /**
         * Return a description indented by 4 spaces.
         */
        @Override
        public String getDescription() {
            return "    " + modifier.getDescription();
        }

        @Override
        public String getCode() {
            return modifier.getCode();
        }

        @Override
        public Double getQuantity() {
            return null;
        }

        @Override
        public Double getPrice() {
            return modifier.getPrice();
        }

        @Override
        public Double getDiscount() {
            return null;
        }

        @Override
        public Double getLevy() {
            return null;
        }

        @Override
        public Double getWriteOff() {
            return null;
        }

        @Override
        public Double getMedicalAidContribution() {
            return modifier.getMedicalAidContribution();
        }

        @Override
        public Double getPatientDue() {
            // Derived rather than read: price 100.0 with a claim of 80.0 gives 20.0. Both values
            // are unboxed, so a null from either throws, which getValueAt reports and shows as an
            // empty cell.
            return modifier.getPrice() - modifier.getMedicalAidContribution();
        }

        @Override
        public Authorisable getAuthorisable() {
            return null;
        }

        @Override
        public String getDiagnosis() {
            return null;
        }

        @Override
        public boolean isAuthorised() {
            // Follows the parent's authorisation number; a modifier with no parent is never
            // authorised.
            boolean authorised = false;
            if (modifier.getParent() != null) {
                return modifier.getParent().getAuthorisationNumber() != null && modifier.getParent().getAuthorisationNumber().length() > 0;
            }
            return authorised;
        }

        @Override
        public boolean isTimeBased() {
            return false;
        }
    }

    /**
     * One medicine line of a script, kept with its parent script bill item so authorisation can be
     * read from it.
     */
    private static final class ScriptItemEntry implements BillEntry {

        private ScriptBillItem parent;
        private ScriptItem item;

        public ScriptItemEntry(ScriptBillItem parent, ScriptItem item) {
            this.parent = parent;
            this.item = item;
        }

        /**
         * Indent the name by 4 spaces.
         */
        @Override
        public String getDescription() {
            // Empty when the line has no medicine; otherwise the medicine's full name indented
            // under the script row.
            return item.getMedicine() == null ? "" : "    " + item.getMedicine().getFullName();
        }

        @Override
        public String getCode() {
            return null;
        }

        @Override
        public Double getQuantity() {
            return item.getQuantity();
        }

        @Override
        public Double getPrice() {
            return item.getPrice();
        }

        @Override
        public Double getWriteOff() {
            return new Double(item.getWriteOff());
        }

        /**
         * Claim, due, discount and levy are only shown on the script header row, so medicine lines
         * leave them empty.
         */
        @Override
        public Double getMedicalAidContribution() {
            return null;
        }

        @Override
        public Double getPatientDue() {
            return null;
        }

        @Override
        public Double getDiscount() {
            return null;
        }

        @Override
        public Double getLevy() {
            return null;
        }

        @Override
        public Authorisable getAuthorisable() {
            return null;
        }

        @Override
        public String getDiagnosis() {
            return item.getDiagnosis() == null ? "" : item.getDiagnosis().getCode();
        }

        @Override
        public boolean isAuthorised() {
            // Authorised only when the parent script bill item has a non-empty authorisation
            // number.
            return parent != null && parent.getAuthorisationNumber() != null && parent.getAuthorisationNumber().length() > 0;
        }

        @Override
        public boolean isTimeBased() {
            return false;
        }
    }

    /**
     * Common view of a row; getValueAt reads the display getters, while getAuthorisable,
     * isAuthorised and isTimeBased are reached through the row-based methods of the model.
     */
    private interface BillEntry {

        String getDescription();

        String getDiagnosis();

        String getCode();

        Double getQuantity();

        Double getPrice();

        Double getLevy();

        Double getMedicalAidContribution();

        Double getDiscount();

        Double getPatientDue();

        Double getWriteOff();

        Authorisable getAuthorisable();

        boolean isAuthorised();

        boolean isTimeBased();
    }

    /**
     * A negative row, such as -1, gives null; modifier and script line rows also give null because
     * they return no authorisable. A row past the end throws from the list lookup.
     */
    public Authorisable getAuthorisable(int row) {
        Authorisable authorisable = null;
        if (row >= 0) {
            BillEntry entry = entries.get(row);
            if (entry != null) {
                authorisable = entry.getAuthorisable();
            }
        }
        return authorisable;
    }

    /**
     * False for a negative row; otherwise the entry decides, so a modifier follows its parent and
     * a script line follows its script.
     */
    boolean isAuthorised(int row) {
        boolean authorised = false;
        if (row >= 0) {
            BillEntry entry = entries.get(row);
            if (entry != null) {
                authorised = entry.isAuthorised();
            }
        }
        return authorised;
    }

    /**
     * False for a negative row; only procedure rows with a start time return true.
     */
    boolean isTimeBased(int row) {
        boolean timeBased = false;
        if (row >= 0) {
            BillEntry entry = entries.get(row);
            if (entry != null) {
                timeBased = entry.isTimeBased();
            }
        }
        return timeBased;
    }
}
