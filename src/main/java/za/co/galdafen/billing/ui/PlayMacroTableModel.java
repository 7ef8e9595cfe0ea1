/*
 * Builds the rows of a table in which the user ticks which items of a macro go onto a bill.
 * setItems walks the macro's top-level items inside a progress dialog and checks each procedure or
 * consultation against the bill: whether it is already billed, whether it is an allowed user
 * procedure, and whether its code resolves. It adds one row per top-level item, followed by rows
 * for that item's sub-items, and each sub-item row points back to its parent through parentRow.
 * The tick column is the only editable cell. Ticking a top-level row copies the tick to its
 * sub-item rows, and a sub-item can be toggled only while its parent is ticked.
 */
package za.co.galdafen.billing.ui;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Macro;
import za.co.galdafen.billing.MacroItem;
import za.co.galdafen.billing.Modifier;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.billing.UserProcedure;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.progress.ProgressDialog;
import za.co.galdafen.oaf.progress.ProgressWorker;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Table model for choosing which items of a macro are added to a bill.
 */

public class PlayMacroTableModel extends AbstractTableModel {

    /**
     * Column indexes. They must match the positions in colNames and the cases in getValueAt and
     * getColumnClass.
     */
    public static final int COLUMN_SELECT = 0;

    public static final int COLUMN_LINKED_ITEM = 1;

    public static final int COLUMN_CODE = 2;

    public static final int COLUMN_DESCRIPTION = 3;

    public static final int COLUMN_QUANTITY = 4;

    /**
     * Loaded once when the class initialises, and shown only beside macro items that report
     * isLinkItem.
     */
    private static final Icon linkIcon = Application.getInstance().getTinyIcon("mail-attachment.png");

    /**
     * One table row: the macro item, its tick, whether the tick may be changed, the index in items
     * of its parent row (-1 for top-level rows), and the ordinal of the top-level item it belongs
     * to.
     */
    public static final class TableItem {

        public boolean selected, isEnabled;

        public MacroItem macroItem;

        public int parentRow, ordinal;

        public TableItem(boolean selected, MacroItem macroItem, int parentRow, boolean isEnabled, int ordinal) {
            this.selected = selected;
            this.macroItem = macroItem;
            this.parentRow = parentRow;
            this.isEnabled = isEnabled;
            this.ordinal = ordinal;
        }
    }

    /**
     * The first two headers are blank because those columns hold the tick box and the link icon.
     */
    private static final String[] colNames = { " ", " ", "Code", "Description", "Qty" };

    /**
     * Stays null until setItems runs; getRowCount treats null as zero rows.
     */
    ArrayList<TableItem> items;
    /**
     * Set when a row is added with the "** " prefix and disabled, so callers can show an
     * explanation for those rows.
     */
    private boolean showInvalidCodeLabel = false;

    public boolean hasDisabledItems() {
        return showInvalidCodeLabel;
    }

    /**
     * Returning Boolean makes JTable render and edit column 0 as a check box. Columns 2 and 3 fall
     * under "column < 4" and are String; column 4 (quantity) is Double.
     */
    public Class<?> getColumnClass(int column) {
        if (column == COLUMN_SELECT)
            return Boolean.class;
        if (column == COLUMN_LINKED_ITEM)
            return Icon.class;
        else
            return column < 4 ? String.class : Double.class;
    }

    public String getColumnName(int column) {
        return colNames[column];
    }

    @Override
    public int getRowCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getColumnCount() {
        return colNames.length;
    }

    @Override
    public Object getValueAt(int row, int column) {
        TableItem item;
        item = items.get(row);
        switch (column) {
        case COLUMN_SELECT: {
            return item.selected;
        }
        case COLUMN_QUANTITY: {
            return item.macroItem.getQuantity();
        }
        case COLUMN_DESCRIPTION: {
            return item.macroItem.getDescription();
        }
        case COLUMN_CODE: {
            return item.macroItem.getCode();
        }
        case COLUMN_LINKED_ITEM: {
            // A null value leaves the icon cell empty for items that are not linked.
            return item.macroItem.isLinkItem() ? linkIcon : null;
        }
        }
        return null;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        TableItem item = items.get(row);
        if (column == COLUMN_SELECT) {
            // Rows disabled during loading (a disallowed user procedure or an unresolvable code)
            // can never be ticked.
            if (item.isEnabled) {
                // if this a modifier and the parent item is not selected then
                // don't allow this to be edited
                if (item.parentRow > -1)
                    return items.get(item.parentRow).selected;
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        boolean selected;
        if (column == COLUMN_SELECT) {
            // A null value is treated as unticked.
            selected = value == null ? false : ((Boolean) value).booleanValue();
            items.get(row).selected = selected;
            // only mass select / unselect if toggling a top level item
            if (items.get(row).parentRow < 0) {
                // any dependent item should be the same as parent
                for (TableItem ti : items) {
                    // Child rows are found by their parentRow equalling this row's index. This
                    // relies on rows never being reordered after setItems.
                    if (ti.parentRow == row)
                        ti.selected = selected;
                }
                fireTableRowsUpdated(row, row);
            }
        }
    }

    /**
     * Replaces the rows with those for the given macro. The bill must be non-null whenever the
     * macro holds procedure or consultation items. When linkedMacro is true, codes already on the
     * bill stay ticked.
     */
    public void setItems(final Macro macro, final Bill bill, final boolean linkedMacro) {
        showInvalidCodeLabel = false;
        ProgressDialog pd = new ProgressDialog(new ProgressWorker() {

            public String getDescription() {
                return "Loading Macro";
            }

            // A determinate bar is used, because run reports a percentage after each top-level
            // item.
            public boolean isIndeterminate() {
                return false;
            }

            public boolean isInteruptable() {
                return false;
            }

            @Override
            public void run() {
                // itemNum always holds the index of the newest row, so after a top-level row is
                // added it is that row's index, and sub-item rows can point back to it.
                int ordinal, itemNum, pNum;
                double perOne;
                boolean canBill, isUserProcedure, userProcedureAllowed, invalidCode;
                pNum = 0;
                // index of the last row added
                itemNum = -1;
                ordinal = 0;
                // These three flags describe only the current top-level item and are cleared at
                // the end of each pass.
                isUserProcedure = userProcedureAllowed = invalidCode = false;
                if (macro != null) {
                    MacroItem[] macItems = macro.getItems();
                    if (macItems != null && macItems.length > 0) {
                        // Gives the percentage per top-level item, using floating-point division.
                        // With 3 items perOne is 33.33, so after the third item the progress is
                        // (int) 99.99 = 99.
                        perOne = 100 / ((double) macItems.length);
                        // The list is replaced and announced before the loop, so the table shows
                        // as empty while the rows are being built.
                        items = new ArrayList<TableItem>(macItems.length);
                        PlayMacroTableModel.this.fireTableDataChanged();
                        for (MacroItem item : macItems) {
                            // A top-level modifier does not advance ordinal, so it shares the
                            // number of the item before it.
                            if(item.getType() != MacroItem.Type.MODIFIER){
                                ordinal++;
                            }
                            canBill = true;
                            // Only procedures and consultations are checked against the bill.
                            // Every other type is added ticked and enabled.
                            if (item.getType() == MacroItem.Type.PROCEDURE || item.getType() == MacroItem.Type.CONSULTATION) {
                                // if any of the procedures are already on the
                                // bill then unselect this for billing.
                                ProcedureBillItem[] pbis = bill.getProcedureBillItems();
                                if (pbis != null) {
                                    for (ProcedureBillItem pbi : pbis) {
                                        // Any bill line with the same code unticks this item
                                        // unless the macro is linked. The row still stays enabled,
                                        // so the user can tick it again.
                                        if (pbi.getCode().equals(item.getCode())) {
                                            if (!linkedMacro)
                                                canBill = !true;
                                        }
                                    }
                                }
                                // A user procedure is judged by procedureAllowed. Any other code
                                // must resolve to a Procedure for this bill.
                                if (isUserProcedure(item.getCode())) {
                                    isUserProcedure = true;
                                    if (procedureAllowed(bill, item.getCode())) {
                                        userProcedureAllowed = true;
                                    }
                                } else if (!codeValidForBill(item.getCode())) {
                                    invalidCode = true;
                                }
                            }
                            pNum++;
                            fireProgressUpdated((int) (perOne * pNum), "Adding " + item.getDescription());
                            // An allowed user procedure is ticked even when canBill is false. A
                            // disallowed user procedure or an invalid code is prefixed, unticked
                            // and disabled. Everything else is ticked exactly when canBill is
                            // true.
                            if (isUserProcedure && userProcedureAllowed) {
                                items.add(new TableItem(true, item, -1, true, ordinal));
                                itemNum++;
                            } else if (isUserProcedure) {
                                // This changes the code on the macro's own item object, not on a
                                // copy held by the row.
                                item.setCode("** " + item.getCode());
                                showInvalidCodeLabel = true;
                                items.add(new TableItem(false, item, -1, false, ordinal));
                                itemNum++;
                            } else if (invalidCode) {
                                item.setCode("** " + item.getCode());
                                showInvalidCodeLabel = true;
                                items.add(new TableItem(false, item, -1, false, ordinal));
                                itemNum++;
                            } else {
                                items.add(new TableItem(canBill, item, -1, true, ordinal));
                                itemNum++;
                            }
                            // The parent index is saved here because itemNum moves on as each
                            // sub-item row is added.
                            int lastParentIndex = itemNum;
                            // A disallowed user procedure or an invalid code gets no sub-item rows
                            // at all. getSubItems is iterated directly, so it must not return
                            // null.
                            for (MacroItem subItem : item.getSubItems()) {
                                if (isUserProcedure) {
                                    if (userProcedureAllowed) {
                                        processSubItem(bill, lastParentIndex, subItem,ordinal, canBill);
                                        itemNum++;
                                    }
                                } else if (!invalidCode) {
                                    processSubItem(bill, lastParentIndex, subItem, ordinal,canBill);
                                    itemNum++;
                                }
                            }
                            isUserProcedure = false;
                            userProcedureAllowed = false;
                            invalidCode = false;
                        }
                        PlayMacroTableModel.this.fireTableDataChanged();
                    }
                } else {
                    // A null macro leaves the table with zero rows.
                    items = new ArrayList<TableItem>();
                    PlayMacroTableModel.this.fireTableDataChanged();
                }
            }

            // Looks the code up with the bill's source list, charge rate, date of service, place
            // of service and unit list. A null result means the code is treated as invalid.
            private boolean codeValidForBill(String code) {
                Procedure p = Procedure.getProcedure(code, bill.getProcedureSourceList(), bill.getDefaultChargeRate(),
                        bill.getDateOfService(), false, bill.getPlaceOfService(), bill.getProcedureUnitList());
                return p != null;
            }

            // A sub-item row is ticked unless its parent is unbillable or it is a modifier that
            // requires parameters. For example, with canBill false the row is always unticked. If
            // the modifier lookup fails, the error is logged and shown, and the row is still added
            // ticked.
            private void processSubItem(Bill bill, int lastParentIndex, MacroItem subItem,int ordinal, boolean canBill)  {
                boolean select = true;
                if (subItem.getType() == MacroItem.Type.MODIFIER) {
                    try {
                        Modifier m = Modifier.getModifier(bill.getMedicalAidOption(), bill.getDateOfService(), subItem.getCode(), bill
                                .getProcedureSourceList(), 'P');
                        if (m != null && m.requiresParameters()) {
                            select = false;
                        }
                    } catch (CacheException e) {
                        LogUtils.logException(e);
                        Application.showException(e);
                    }
                }
                items.add(new TableItem(canBill ? select : false, subItem, lastParentIndex, true, ordinal));
            }

            // Scans every user procedure for an exact code match.
            private boolean isUserProcedure(String code) {
                boolean isUserProcedure = false;
                UserProcedure[] proceds = UserProcedure.getAll();
                for (UserProcedure proc : proceds) {
                    if (proc.getCode().equals(code)) {
                        isUserProcedure = true;
                    }
                }
                return isUserProcedure;
            }

            // Allows a user procedure only when two things hold: the bill's option is private or
            // insurance, and some user procedure with this code has a source list equal to the
            // bill's.
            private boolean procedureAllowed(Bill bill, String code) {
                // allow user procedures only for private and insurance patients
                if (bill.getMedicalAidOption().isPrivate() || bill.getMedicalAidOption().isInsuranceMedical()) {
                    for (UserProcedure proc : UserProcedure.getAll()) {
                        if (proc.getCode().equals(code)) {
                            // check source list
                            if (bill.getProcedureSourceList().equals(proc.getSourceList())) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        });
        pd.doWork();

    }

    /*
     * selects every item
     */
    public void selectAll() {
        // Ticks every row, including disabled rows and sub-items, and ignores isEnabled. items
        // must already have been set.
        for (int i = 0; i < items.size(); i++) {
            TableItem ti = items.get(i);
            ti.selected = true;
            items.set(i, ti);
        }
        fireTableDataChanged();
    }

    /**
     * Returns the live row object, so changes made to it show in the table.
     */
    public TableItem getItem(int row) {
        return items.get(row);
    }

}
