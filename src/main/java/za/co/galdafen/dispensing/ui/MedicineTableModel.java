/*
 * Shows the medicines of a MedicineListLoaderViewModel as a five-column table. setViewModel swaps
 * the observable entry list, moves itemsListener from the old list to the new one, and copies the
 * bill and script type from the application's current interaction node. getValueAt then reads rows
 * from that list and prices them with the copied values. itemsListener turns each list change into
 * the matching table event, so the grid stays in step without full reloads.
 */
package za.co.galdafen.dispensing.ui;

import java.util.List;

import org.jdesktop.observablecollections.ObservableList;
import org.jdesktop.observablecollections.ObservableListListener;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.MedicineUtils;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.usecase.InteractionNode;

public class MedicineTableModel
        extends
        AbstractMedicineLookupTableModel<MedicineViewModel> {

    /**
     * Column indices used by getValueAt and getColumnClass; getColumnCount returns five, matching
     * 0 to 4.
     */
    public static final int  COLUMN_MEDICINE_NAME    = 0;
    public static final int  COLUMN_SIZE             = 1;
    public static final int  COLUMN_STANDARD_PRICE   = 2;
    public static final int  COLUMN_PRICE_DIFFERENCE = 3;
    public static final int  COLUMN_STOCK_QTY        = 4;

    private Bill             bill;
    private int              scriptType;
    private MedicineListLoaderViewModel viewModel;
    ObservableList<MedicineViewModel> entries;

    protected ObservableListListener itemsListener = new ObservableListListener() {

        @SuppressWarnings({ "rawtypes", "unchecked" })
        public void listElementsRemoved(ObservableList list, int index,
                List oldElements) {
            // Swing row ranges are inclusive: removing 3 elements at index 2 fires rows 2 to 4.
            // The max keeps the end at index when the removal is empty.
            MedicineTableModel.this.fireTableRowsDeleted(index, index
                    + Math.max(0, oldElements.size() - 1));
        }

        @SuppressWarnings({ "rawtypes", "unchecked" })
        public void listElementsAdded(ObservableList list, int index, int length) {
            // Adding 2 elements at index 5 fires rows 5 to 6.
            MedicineTableModel.this.fireTableRowsInserted(index, index + length - 1);
        }

        @SuppressWarnings("rawtypes")
        public void listElementReplaced(ObservableList list, int index,
                Object oldElement) {
            MedicineTableModel.this.fireTableRowsUpdated(index, index);
        }

        @SuppressWarnings("rawtypes")
        public void listElementPropertyChanged(ObservableList list, int index) {
            MedicineTableModel.this.fireTableRowsUpdated(index, index);
        }
    };

    public MedicineTableModel() {
    }

    @Override
    public int getRowCount() {
        // Counts rows from the view model's list, which setViewModel also stores in entries, so
        // both stay in agreement.
        return viewModel == null ? 0 : viewModel.getEntries().size();
    }

    @Override
    public int getColumnCount() {
        return 5;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (entries == null || rowIndex >= entries.size())
            return null;

        MedicineViewModel entry = entries.get(rowIndex);
        if (entry != null) {
            Medicine medicine = entry.getMedicine();

            switch (columnIndex) {

                case COLUMN_MEDICINE_NAME:
                    return entry.getDescription();

                case COLUMN_SIZE:
                    return entry.getPackSize();

                // The standard price is worked out on every read from the medicine, using the bill
                // and script type copied in setViewModel. Rows with no medicine, such as group
                // rows, show nothing.
                case COLUMN_STANDARD_PRICE:
                    return medicine == null ? null : MedicineUtils.getStandardPrice(medicine,
                            bill, scriptType);

                case COLUMN_PRICE_DIFFERENCE:
                    return entry.getPriceDifference();

                case COLUMN_STOCK_QTY:
                    return entry.getStockLevel();
            }
        }
        return null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {

        switch (columnIndex) {
            case COLUMN_MEDICINE_NAME:
                return String.class;
            case COLUMN_SIZE:
                return Double.class;
            case COLUMN_STANDARD_PRICE:
                return Double.class;
            case COLUMN_PRICE_DIFFERENCE:
                return Double.class;
            case COLUMN_STOCK_QTY:
                return Double.class;
        }
        return Object.class;
    }

    @Override
    public MedicineViewModel getEntryAt(int selectedRow) {
        // A negative row, which JTable reports when nothing is selected, gives null.
        return selectedRow < 0 ? null : viewModel.getEntries().get(selectedRow);
    }

    public MedicineListLoaderViewModel getViewModel() {
        return viewModel;
    }

    public void setViewModel(MedicineListLoaderViewModel entryViewModel) {
        if (this.viewModel != entryViewModel) {
            MedicineListLoaderViewModel oldViewModel = this.viewModel;
            // Detach before attaching, so later changes to the old list no longer fire events on
            // this table.
            if (oldViewModel != null)
                oldViewModel.getEntries().removeObservableListListener(this.itemsListener);

            this.viewModel = entryViewModel;

            if (entryViewModel != null)
                entryViewModel.getEntries().addObservableListListener(this.itemsListener);

            entries = entryViewModel == null ? null : entryViewModel.getEntries();

            // Assumes a current interaction node exists. If the node holds no script, the previous
            // scriptType is kept.
            InteractionNode currentNode = Application.getInstance().getCurrentNode();
            this.bill = (Bill) currentNode.get("bill");

            Script script = (Script) currentNode.get("script");
            if (script != null)
                this.scriptType = script.getType();
            // One full refresh after everything is swapped, since the row count and the prices may
            // all have changed.
            fireTableDataChanged();
        }
    }
}
