/*
 * Turns one Bill into the rows of a Swing table used to authorise its items. refresh rebuilds the
 * entry list in a fixed order: consultation, admin fee, procedures each followed by their
 * modifiers, materials, acute then chronic script each followed by its items, and finally the
 * anaesthetic item with its modifiers. Each row is a BillEntry adapter that maps the eight columns
 * onto one bill object, answering null where a column does not apply. getValueAt picks the getter
 * by column index, and getAuthorisable(row) hands back the object behind a selected row. Rows are
 * built only by refresh, so it must be called again after the bill changes.
 */
package za.co.galdafen.billing.ui;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.anaesthetic.AnaestheticBillItem;
import za.co.galdafen.billing.Authorisable;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.FeeBillItem;
import za.co.galdafen.billing.ModifierBillItem;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.dispensing.ScriptBillItem;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.ui.GaldaFen;

/**
 * Table model whose row index is the position in entries; the bill is kept so refresh can rebuild
 * from it.
 */
class AuthoriseBillTableModel extends AbstractTableModel {
    private Bill bill;
    /**
     * Replaced as a whole by refresh, never edited in place; it is non-null from the constructor
     * on.
     */
    private List<BillEntry> entries;

    public AuthoriseBillTableModel(Bill bill) {
        this.bill = bill;
        refresh();
    }

    @Override
    public int getColumnCount() {
        // Matches cases 0 to 7 in getValueAt; getWriteOff on BillEntry has no column here.
        return 8;
    }

    @Override
    public int getRowCount() {
        return entries.size();
    }

    @Override
    public Object getValueAt(final int row, final int column) {

        // An out-of-range row throws here, before the try, so it is not reported through
        // showException.
        final BillEntry entry = entries.get(row);
        // Any exception from an entry getter is shown to the user and the cell is left empty by
        // returning null.
        try {
            switch (column) {
            case 0:
                return entry.getDescription();
            case 1:
                return entry.getCode();
            case 2:
                return entry.getQuantity();
            case 3:
                return entry.getPrice();
            case 4:
                return entry.getDiscount();
            case 5:
                return entry.getLevy();
            case 6:
                return entry.getMedicalAidContribution();
            case 7:
                return entry.getPatientDue();
            default:
                return null;
            }
        } catch (Exception x) {
            GaldaFen.showException(x);
            return null;
        }
    }

    @Override
    public Class<?> getColumnClass(int col) {
        // Columns 2 to 7 hold Double values so the table renders them as numbers; description and
        // code fall back to Object.
        if (col > 1)
            return Double.class;
        return super.getColumnClass(col);
    }

    /**
     * Row order follows the call order below; for example a consultation, one procedure with one
     * price modifier and an acute script of two items give six rows in that sequence.
     */
    final void refresh() {
        // A new list rather than a cleared one, so the old rows stay intact until the swap.
        entries = new Vector<BillEntry>();
        addBillConsultationEntry(bill.getConsultationItem());
        addAdminFeeEntry(bill.getAdminFeeBillItem());
        // Unlike the other helpers this one does not test its list for null, so the bill must
        // return a list here.
        addProcedureEntries(bill.getProcedureItemList());
        addBillItemEntries(bill.getMaterialItemList());
        if (bill.getAcuteScriptItem() != null) {
            addScriptEntries(bill.getAcuteScriptItem());
        }

        if (bill.getChronicScriptItem() != null) {
            addScriptEntries(bill.getChronicScriptItem());
        }

        if (bill.getAnaestheticItem() != null) {
            addAnaestheticEntries(bill.getAnaestheticItem());
        }

        // Tells any attached JTable that all rows may have changed, since the row count can differ
        // after a rebuild.
        fireTableDataChanged();
    }

    /**
     * Each procedure row is followed first by its price modifiers, shown with a computed patient
     * amount, then by its billable modifiers, shown as full indented bill items; both arrays must
     * be non-null.
     */
    private void addProcedureEntries(final List<ProcedureBillItem> items) {

        for (ProcedureBillItem item : items) {
            entries.add(new ProcedureItemEntry(item));
            ModifierBillItem[] mods = item.getPriceModifiers();
            for (int i = 0; i < mods.length; i++)
                entries.add(new ProcedureModifierEntry(mods[i]));
            mods = item.getBillableModifiers();
            for (int i = 0; i < mods.length; i++)
                entries.add(new ChildItemEntry(mods[i]));
        }
    }

    /**
     * Price and medical aid columns use the unmodified amounts, while the other columns come
     * straight from the item; the modifier amounts appear on the rows that follow it.
     */
    private class ProcedureItemEntry extends BillItemEntry {
        public ProcedureItemEntry(final ProcedureBillItem item) {
            super(item);
        }

        @Override
        public Double getMedicalAidContribution() {
            return new Double(((ProcedureBillItem) item).getUnmodifiedMedicalAidContribution());
        }

        @Override
        public Double getPrice() {
            return new Double(((ProcedureBillItem) item).getUnmodifiedPrice());
        }

    }

    /**
     * Indents the description by four spaces to mark the row as belonging to the item above; all
     * values and the authorisable are those of the wrapped item.
     */
    private class ChildItemEntry extends BillItemEntry {
        public ChildItemEntry(BillItem item) {
            super(item);
        }

        @Override
        public String getDescription() {
            return "    " + super.getDescription();
        }
    }

    /**
     * Same layout as a procedure: the anaesthetic row, then its price modifiers, then its billable
     * modifiers.
     */
    private void addAnaestheticEntries(AnaestheticBillItem item) {

        //add the item and any modifiers and billable modifiers

        if (item == null)
            return;

        entries.add(new AnaestheticEntry(item));
        ModifierBillItem[] mods = item.getPriceModifiers();
        for (int i = 0; i < mods.length; i++) {
            entries.add(new ProcedureModifierEntry(mods[i]));
        }

        mods = item.getBillableModifiers();
        for (int i = 0; i < mods.length; i++) {
            entries.add(new ChildItemEntry(mods[i]));
        }

    }

    /**
     * Adds a header row for the script and one indented row per script item; nothing is added when
     * there is no script.
     */
    private void addScriptEntries(final ScriptBillItem item) {
        if (item == null || item.getScript() == null)
            return;

        entries.add(new ScriptEntry(item));

        // The enumeration is untyped, so each element is cast to ScriptItem.
        final Enumeration items = item.getScript().getItems();
        while (items.hasMoreElements()) {
            entries.add(new ScriptItemEntry((ScriptItem) items.nextElement()));
        }
    }

    private void addBillConsultationEntry(final BillItem consultationItem) {
        if (consultationItem == null)
            return;
        entries.add(new BillItemEntry(consultationItem));
    }

    private void addAdminFeeEntry(FeeBillItem item) {
        if (item == null)
            return;
        entries.add(new BillItemEntry(item));
    }

    /**
     * Adds one plain row per item in list order; a null list adds nothing.
     */
    private void addBillItemEntries(final List<? extends BillItem> billItems) {
        if (billItems == null)
            return;

        final Iterator<? extends BillItem> i = billItems.iterator();
        while (i.hasNext()) {
            entries.add(new BillItemEntry((BillItem) i.next()));
        }
    }

    /**
     * One table row; a null value shows as an empty cell, and a null authorisable means the row
     * cannot be authorised by itself.
     */
    private interface BillEntry {

        public String getDescription();

        public String getCode();

        public Double getQuantity();

        public Double getPrice();

        public Double getDiscount();

        public Double getLevy();

        public Double getWriteOff();

        public Double getMedicalAidContribution();

        public Double getPatientDue();

        public Authorisable getAuthorisable();
    }

    /**
     * Passes each value through from the wrapped bill item, boxing it as a Double, and authorises
     * the item itself.
     */
    private class BillItemEntry implements BillEntry {
        /**
         * Protected so subclasses can cast it to their own item type.
         */
        protected BillItem item;

        public BillItemEntry(final BillItem item) {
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
            return new Double(item.getQuantity());
        }

        @Override
        public Double getPrice() {
            return new Double(item.getPrice());
        }

        @Override
        public Double getWriteOff() {
            return new Double(item.getWriteOff());
        }

        @Override
        public Double getMedicalAidContribution() {
            return new Double(item.getMedicalAidContribution());
        }

        @Override
        public Double getPatientDue() {
            return new Double(item.getPatientDue());
        }

        @Override
        public Double getDiscount() {
            return new Double(item.getDiscount());
        }

        @Override
        public Double getLevy() {

            return new Double(item.getLevy());
        }

        @Override
        public Authorisable getAuthorisable() {
            return item;
        }

    }

    /**
     * Header row for a script: fixed code, zero price and no quantity, while the money split comes
     * from the script bill item.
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
            return "GMED";
        }

        @Override
        public Double getQuantity() {
            return null;
        }

        @Override
        public Double getPrice() {
            return new Double(0.00);
        }

        @Override
        public Double getWriteOff() {
            return null;
        }

        @Override
        public Double getMedicalAidContribution() {
            return new Double(scriptBillItem.getMedicalAidContribution());
        }

        @Override
        public Double getPatientDue() {
            return new Double(scriptBillItem.getPatientDue());
        }

        @Override
        public Double getDiscount() {
            return new Double(scriptBillItem.getDiscount());
        }

        @Override
        public Double getLevy() {
            return new Double(scriptBillItem.getLevy());
        }

        @Override
        public Authorisable getAuthorisable() {
            return scriptBillItem;
        }
    }

    /**
     * Modifier row with no discount, levy or write-off; patient due is price minus medical aid
     * contribution, so 120.00 with a contribution of 90.00 shows 30.00.
     */
    private static final class ProcedureModifierEntry implements BillEntry {
        private ModifierBillItem modifier;

        public ProcedureModifierEntry(ModifierBillItem modifier) {
            this.modifier = modifier;
        }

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
            return new Double(modifier.getPrice());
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
            return new Double(modifier.getMedicalAidContribution());
        }

        @Override
        public Double getPatientDue() {
            return new Double(modifier.getPrice() - modifier.getMedicalAidContribution());
        }

        @Override
        public Authorisable getAuthorisable() {
            // modifiers cannot be authorised separately
            return null;
        }
    }

    /**
     * Shows only quantity, price and write-off for one script item; the money split columns are
     * left empty and belong to the script row above.
     */
    private static final class ScriptItemEntry implements BillEntry {
        private ScriptItem item;

        public ScriptItemEntry(ScriptItem item) {
            this.item = item;
        }

        @Override
        public String getDescription() {
            // With no medicine the description is empty and not indented.
            return item.getMedicine() == null ? "" : "    " + item.getMedicine().getFullName();
        }

        @Override
        public String getCode() {
            return null;
        }

        @Override
        public Double getQuantity() {
            return new Double(item.getQuantity());
        }

        @Override
        public Double getPrice() {
            return new Double(item.getPrice());
        }

        @Override
        public Double getWriteOff() {
            return new Double(item.getWriteOff());
        }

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
            // script items cannot be authorised separately
            return null;
        }
    }

    /**
     * Price, medical aid contribution and patient due are passed back as the bill item gives them,
     * without a new Double.
     */
    private static final class AnaestheticEntry implements BillEntry {
        private AnaestheticBillItem billItem;

        public AnaestheticEntry(final AnaestheticBillItem billItem) {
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
            return null;
        }

        @Override
        public Double getPrice() {
            return billItem.getPrice();
        }

        @Override
        public Double getDiscount() {
            return new Double(billItem.getDiscount());
        }

        @Override
        public Double getLevy() {
            return new Double(billItem.getLevy());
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
    }

    /**
     * A negative row, such as -1 when nothing is selected, gives null; a row at or past the row
     * count throws from the list.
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

}
