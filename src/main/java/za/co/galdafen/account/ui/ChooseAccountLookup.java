/*
 * Pop-up lookup that lists accounts for a text component and is driven by a LookupController. The
 * static attach methods size the lookup, wrap it in a controller with the given offsets, and
 * return it. find passes the typed text to ChooseAccountTableModel as a surname filter and then
 * tries to reselect an account in the filtered rows. Callers can read the selection back as
 * first-column text, as a model key, or as an Account.
 */
package za.co.galdafen.account.ui;

import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

import za.co.galdafen.account.Account;
import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.LookupController;

public class ChooseAccountLookup extends AbstractLookup {
    /**
     * Zero offsets and zero width and height. A zero width is replaced by the component's
     * preferred width.
     */
    public static final ChooseAccountLookup attachChooseAccountLookup(JTextComponent component) {
        return attachChooseAccountLookup(component, 0, 0, 0, 0);
    }

    public static final ChooseAccountLookup attachChooseAccountLookup(JTextComponent component, int offsetX, int offsetY, int width, int height) {
        ChooseAccountLookup chooseAccountLookup = getChooseAccountLookup(component, width, height);
        LookupController lookupController = new LookupController(component, chooseAccountLookup, offsetX, offsetY);
        lookupController.setFixedList(false);
        return chooseAccountLookup;
    }

    private static final ChooseAccountLookup getChooseAccountLookup(JTextComponent component, int width, int height) {
        // Only the width falls back to the component; the height is passed through as given, even
        // when it is 0.
        Dimension dimension = new Dimension((width == 0 ? component.getPreferredSize().width : width), height);
        return new ChooseAccountLookup(dimension);
    }

    private ChooseAccountLookup(Dimension dimension) {
        super(dimension, true, true);
        setTableModel(new ChooseAccountTableModel());
        // Only the last column absorbs resizing. Columns 0 and 1 get fixed minimums of 250 and 40.
        lookupTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        setColumnWidth(0, 250);
        setColumnWidth(1, 40);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    }

    private void setColumnWidth(int column, int width) {
        TableColumn tableColumn = lookupTable.getColumnModel().getColumn(column);
        tableColumn.setPreferredWidth(width);
        // Setting the minimum as well as the preferred width stops the column from shrinking below
        // that size.
        tableColumn.setMinWidth(width);
    }

    @Override
    /**
     * Get the selected row's value
     */
    public String getSelectedText() {
        // With no row selected this returns an empty string, so getValueAt is never called with
        // -1.
        if (lookupTable.getSelectedRow() < 0) {
            return "";
        }

        return lookupTable.getValueAt(lookupTable.getSelectedRow(), 0).toString();
    }

    /**
     * Attempt to find the specified value.
     * @param text The text to search for
     */
    @Override
    public void find(String text) {
        ((ChooseAccountTableModel) tableModel).setSurname(text);
        // After the filter changes, reads the account at the selected index in the refreshed model
        // and reselects it by equality.
        setSelectedAccount(getSelectedAccount());
    }

    @Override
    public Object getSelectedObjectKey() {
        if (lookupTable.getSelectedRow() < 0) {
            // With no selection this returns an empty string rather than null.
            return "";
        }

        return tableModel.getKey(lookupTable.getSelectedRow());
    }

    public void setSurname(String surname) {
        ((ChooseAccountTableModel) tableModel).setSurname(surname);
    }

    public Account getSelectedAccount() {
        int index = getSelectedIndex();
        // A negative index means nothing is selected and gives null.
        return index < 0 ? null : ((ChooseAccountTableModel) tableModel).getAccount(index);
    }

    /**
     * Sets the selected account to the one supplied and fires a
     * table updated event.
     * @param am The selected account.
     */
    public void setSelectedAccount(Account am) {
        // Does nothing when there is no model or the account is null.
        if (tableModel == null || am == null) {
            return;
        }

        // Matches by equals and acts on the first match only. If no row matches, the selection
        // stays as it was.
        for (int nCount = 0; nCount < tableModel.getRowCount(); ++nCount) {
            if (((ChooseAccountTableModel) tableModel).getAccount(nCount).equals(am)) {
                lookupTable.getSelectionModel().setLeadSelectionIndex(nCount);
                lookupTable.getSelectionModel().setAnchorSelectionIndex(1);
                selectRow(nCount);
                // Fires an update for just the matched row so that row is repainted.
                tableModel.fireTableRowsUpdated(nCount, nCount);
                return;
            }
        }
    }

    @Override
    public void reload() {
        ((ChooseAccountTableModel) tableModel).refresh();
    }
}
