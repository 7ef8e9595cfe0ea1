package za.co.galdafen.medicalaids.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.data.Medicine;
import za.co.galdafen.medicalaids.MedicineCoPayment;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;

/**
 * Read-only list of an option's medicines with co-payments. A double-click, Enter or Space tells
 * listeners which medicine was chosen.
 */
public class MedicineCoPaymentPanel extends JPanel {

    // The column widths of the table.
    private final static int[] colWidths = {
        50, 400, 100
    };
    private JTable table;
    private MedicineCoPaymentTableModel tableModel;
    private final static String CHOOSE_ROW_ACTION = "chooseRow";

    /**
     * The array and opt must be non-null: opt is read for the title, and the model reads the
     * array's length with no null check.
     */
    public MedicineCoPaymentPanel (MedicineCoPayment[] medicineCoPayments, Option opt) {
        super ();
        setLayout (new BorderLayout ());
        setBorder (new CompoundBorder (
                new TitledBorder ("Medicines with Co-Payments for " + opt.getFullDisplayName ()),
                BorderFactory.createEmptyBorder (3, 3, 3, 3))
        );
        // Created here in the constructor, so add and remove work as soon as the panel exists.
        listenerList = new EventListenerList ();
        table = new JTable (tableModel = new
                MedicineCoPaymentTableModel (medicineCoPayments));

        table.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
        table.setColumnSelectionAllowed (false);
        table.setRowSelectionAllowed (true);

        table.getActionMap ().put (CHOOSE_ROW_ACTION, new AbstractAction () {

            public void actionPerformed (ActionEvent e) {
                tableItemChosen ();
            }
        });

        table.addMouseListener (new MouseAdapter () {

            @Override
            public void mouseClicked (MouseEvent e) {
                // A double-click selects; a single click only moves the row selection.
                if (e.getClickCount () > 1) {
                    tableItemChosen ();
                }
            }
        });
        InputMap inputMap = table.getInputMap (JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put (KeyStroke.getKeyStroke (KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
        inputMap.put (KeyStroke.getKeyStroke (KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);

        setTableColumnWidths ();
        JScrollPane pane = new JScrollPane (table);
        add (pane, BorderLayout.CENTER);
    }

    /**
     * Set the widths of some of the table columns.
     */
    private void setTableColumnWidths () {

        TableColumnModel columnModel = table.getColumnModel ();
        TableColumn column;

        for (int i = 0; i < colWidths.length; i++) {
            column = columnModel.getColumn (i);
            column.setPreferredWidth (colWidths[i]);
            column.setMinWidth (colWidths[i]);
            // Never true with three widths, so no column gets a maximum and every column can
            // stretch.
            if (i > 2) {
                column.setMaxWidth (colWidths[i]);
            }
        }
    }

    private void tableItemChosen () {
        // With no row selected, getSelectedRow is -1, and listeners are still told but with a null
        // object.
        fireObjectSelected (tableModel.getMedicineAt (table.getSelectedRow ()));
    }

    /**
     * Adds the specified object selection listener to receive object selection
     * events from this panel.
     * @param listener the object selection listener.
     */
    public void addObjectSelectionListener (ObjectSelectionListener listener) {
        listenerList.add (ObjectSelectionListener.class, listener);
    }

    /**
     * Removes the specified object selection listener so that it no longer
     * receives object selection events from this panel.
     * @param listener the object selection listener.
     */
    public void removeObjectSelectionListener (ObjectSelectionListener listener) {
        listenerList.remove (ObjectSelectionListener.class, listener);
    }

    /**
     * Method invoked to notify listeners that an object has been selected.
     * @param anObject a reference to the selected object.
     * @see ObjectSelectionListener ObjectSelectionListener
     */
    private void fireObjectSelected (Object anObject) {

        // Guaranteed to return a non-null array of class/listener pairs.
        Object[] listeners = listenerList.getListenerList ();

        // Reference to the event to be passed on to listeners.
        ObjectSelectionEvent mse = null;

        /*
         * Process the listeners last to first, notifying those that are
         * interested in this event.
         */
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            // The listener list stores each class followed by its listener, hence stepping by two
            // and reading the listener at i + 1.
            if (listeners[i] == ObjectSelectionListener.class) {

                // Lazily instantiate the event, since not every
                // notification will be delivered.
                if (mse == null) {
                    mse = new ObjectSelectionEvent (this, anObject);
                }

                // For the notification to be delivered.
                ((ObjectSelectionListener) listeners[i + 1]).objectSelected (mse);
            }
        }
    }

    private final static class MedicineCoPaymentTableModel extends AbstractTableModel {

        public MedicineCoPaymentTableModel (MedicineCoPayment[] m) {
            super ();
            copayments = m;
        }
        private MedicineCoPayment[] copayments;
        private final static String[] colNames = new String[]{
            "Code", "Medicine", "Co Payment"
        };

        /**
         * The class of the each column.
         * @param col the zero based column index.
         * @return the class of object in the column.
         */
        @Override
        public Class<?> getColumnClass (int col) {
            // The code column is declared String so it is drawn as text; the other columns use the
            // base Object class.
            return (col == 0 ? String.class : super.getColumnClass (col));
        }

        public int getColumnCount () {
            return colNames.length;
        }

        public int getRowCount () {
            return copayments.length;
        }

        public Object getValueAt (int row, int col) {
            switch (col) {
                case 0:
                    return copayments[row].getMedicine ().getCode ();
                case 1:
                    return copayments[row].getMedicine ().getFullName ();
                case 2:
                    return copayments[row].getCoPayment ();
            }
            return null;
        }

        @Override
        public String getColumnName (int col) {
            return colNames[col];
        }

        public Medicine getMedicineAt (int row) {
            // Out-of-range rows, including -1 for no selection, give null rather than throwing.
            if (row < 0 || row >= copayments.length) {
                return null;
            } else {
                return copayments[row].getMedicine ();
            }
        }
    }
}
