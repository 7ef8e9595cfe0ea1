/*
 * A modal dialog that searches procedures by text and lets the user pick one. Pressing Enter in
 * the search field passes the trimmed text to the table model. The model calls
 * Procedure.findProcedure with the source list, charge rate, price date and rate type that were
 * fixed when the dialog was built, then fires a data change. A model listener then selects the
 * first row, and the selection listener copies that row into the selection field and the label
 * under the search field. Enter in the table clears the cancelled flag and closes the dialog,
 * after which callers read getSelection and isCancelled.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.administration.ViewSearchGroupStep;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;

public final class ProcedureSearchDialog extends JDialog {
    private JPanel mainPanel = null;
    private JPanel searchPanel = null;
    private JTextField searchText = null;
    private ValueLabel selectionLabel = null;
    private JScrollPane scrollPane = null;
    private JTable procedTable = null;
    private ProcedureTableModel tableModel;
    /**
     * Holds the row the selection listener last reported, or null when no row is selected;
     * getSelection returns it unchanged.
     */
    private Procedure selection = null;
    private String chargeRate;
    private String sourceList;
    private Date priceDate;
    private String rateType;
    private JButton viewGroupsButton;
    /**
     * Starts true, and only the table's chooseRow action sets it false, so closing the window any
     * other way reports the dialog as cancelled.
     */
    private boolean cancelled = true;

    /**
     * Caches the results of the last search; the four search parameters stay fixed for the model's
     * lifetime, and only the search text changes.
     */
    private static final class ProcedureTableModel extends AbstractTableModel {
        private String chargeRate;
        private String sourceList;
        private Date priceDate;
        private String rateType;

        private ProcedureTableModel(String sourceList, String chargeRate, Date priceDate, String rateType) {
            this.sourceList = sourceList;
            this.chargeRate = chargeRate;
            this.priceDate = priceDate;
            this.rateType = rateType;
        }

        private static final String[] colNames = {"Code", "Description"};
        private String searchString;
        private Procedure[] procedure;

        public void setSearchString(String searchString) {
            // The same text twice in a row skips both the lookup and the change event: pressing
            // Enter twice on the same text queries once.
            if (this.searchString == null || !this.searchString.equals(searchString)) {
                this.searchString = searchString;
                try {
                    // If the lookup throws, the error is shown and the previous results stay.
                    // searchString has already been updated, so resubmitting the same text does
                    // not query again.
                    procedure = Procedure.findProcedure(searchString, sourceList, chargeRate, priceDate, rateType, true);
                } catch (CacheException e) {
                    Application.showException(e);
                }
                // Fired even after a failed lookup; this wakes the dialog's listener that selects
                // row 0.
                this.fireTableDataChanged();
            }
        }

        public int getColumnCount() {
            return colNames.length;
        }

        public String getColumnName(int column) {
            return colNames[column];
        }

        public int getRowCount() {
            // Before the first search, procedure is null, so the table starts empty.
            return procedure == null ? 0 : procedure.length;
        }

        public Object getValueAt(int row, int column) {
            String value = null;
            // A column other than 0 or 1 yields null.
            if (row < procedure.length) {
                switch (column) {
                    case 0:
                        value = procedure[row].getCode();
                        break;
                    case 1:
                        value = procedure[row].getName();
                        break;
                    default:
                        break;
                }
            }
            return value;
        }

        public Procedure getProcedureAt(int row) {
            // JTable reports -1 when nothing is selected, which maps to null here rather than an
            // index error.
            return procedure != null && row >= 0 ? procedure[row] : null;
        }
    }

    public ProcedureSearchDialog(String sourceList, String chargeRate, Date priceDate, String rateType) {
        super(GaldaFen.getMainFrame());
        this.chargeRate = chargeRate;
        this.sourceList = sourceList;
        this.priceDate = Utils.cloneDate(priceDate);
        this.rateType = rateType;
        // Must run after the fields above are set, because initialize builds the table model from
        // them.
        this.initialize();
        // Placed after initialize because the size set there is needed to centre the dialog on its
        // parent.
        this.setLocationRelativeTo(this.getParent());
    }

    private void initialize() {
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.setResizable(false);
        this.setTitle("Search for Procedure");
        this.setSize(520, 320);
        this.setModal(true);
        this.setContentPane(this.getMainPanel());
    }

    private JTextField getSearchText() {
        if (this.searchText == null) {
            this.searchText = new JTextField();
            this.searchText.setDocument(new UppercaseDocument(40));
            this.searchText.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // Fires on Enter; text that differs only in leading or trailing spaces counts
                    // as the same search and is skipped by the model.
                    tableModel.setSearchString(searchText.getText().trim());
                }
            });
            this.searchText.putClientProperty("selectOnFocus", Boolean.FALSE);
        }
        return this.searchText;
    }

    private JButton getViewGroupsButton() {
        if (this.viewGroupsButton == null) {
            this.viewGroupsButton = new JButton("View Groups");
            this.viewGroupsButton.setMnemonic('g');
            this.viewGroupsButton.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent event) {
                    viewGroupButtonActionPerformed(event);
                }
            });
            // Kept out of the focus cycle so keyboard focus moves only between the search field
            // and the table.
            this.viewGroupsButton.setFocusable(false);
        }
        return viewGroupsButton;
    }

    private JScrollPane getScrollPane() {
        if (this.scrollPane == null) {
            this.scrollPane = new JScrollPane();
            this.scrollPane.setViewportView(this.getProcedTable());
            this.scrollPane.setFocusable(false);
            this.scrollPane.getVerticalScrollBar().setFocusable(false);
        }
        return this.scrollPane;
    }

    private JPanel getSearchPanel() {
        if (this.searchPanel == null) {
            // Created here, before getScrollPane builds the table, so the label exists before the
            // selection listener can write to it.
            this.selectionLabel = new ValueLabel();
            this.searchPanel = new JPanel();
            this.searchPanel.setLayout(new VerticalLayout(0));
            // Stacked top to bottom in this order: prompt and button, search field, then the
            // current selection.
            this.searchPanel.add(this.getGroupsPanel());
            this.searchPanel.add(this.getSearchText());
            this.searchPanel.add(this.selectionLabel);
        }
        return this.searchPanel;
    }

    private JPanel getGroupsPanel() {
        JPanel mainPnl;
        mainPnl = new JPanel();
        mainPnl.setLayout(new BorderLayout());
        mainPnl.add(new JLabel("<HTML>Please enter either a <b>group name</b> <i>or</i> <b>words(s) / syllables</b> to <u><i><b>search</b></i></u> for.</HTML>"), BorderLayout.WEST);
        mainPnl.add(getViewGroupsButton(), BorderLayout.EAST);

        return mainPnl;
    }

    private void viewGroupButtonActionPerformed(java.awt.event.ActionEvent actionEvent) {
        // Swaps the main frame's UI step for a group view, handing it the current step in both
        // step arguments.
        GaldaFen.getMainFrame().setUiStep(new ViewSearchGroupStep("View Groups", GaldaFen.getMainFrame().getUiStep(), GaldaFen.getMainFrame().getUiStep()));
    }

    private JTable getProcedTable() {
        ActionMap actionMap;
        if (this.procedTable == null) {
            this.procedTable = new JTable();
            this.tableModel = new ProcedureTableModel(this.sourceList, this.chargeRate, this.priceDate, this.rateType);
            // After every data change, row 0 is selected if any row exists, so Enter in the table
            // picks the top match with no extra click.
            this.tableModel.addTableModelListener(new TableModelListener() {
                public void tableChanged(TableModelEvent tme) {
                    if (tableModel.getRowCount() > 0) {
                        getProcedTable().getSelectionModel().setSelectionInterval(0, 0);
                    }
                }
            });
            this.procedTable.setModel(this.tableModel);
            this.procedTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            this.procedTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Skips intermediate events while a selection is still changing, so the label
                    // updates once per final selection.
                    if (!e.getValueIsAdjusting()) {
                        int selectedRow = procedTable.getSelectedRow();
                        selection = tableModel.getProcedureAt(selectedRow);
                        // Shows code and name separated by one space, for example "A1 Consult", or
                        // an empty string when nothing is selected.
                        selectionLabel.setText(selection == null ? "" : selection.getCode() + " " + selection.getName());
                    }
                }
            });
            TableColumnModel columnModel = this.procedTable.getColumnModel();
            // Setting both minimum and maximum pins the code column at 50 pixels; the description
            // column takes the remaining width.
            columnModel.getColumn(0).setMinWidth(50);
            columnModel.getColumn(0).setMaxWidth(50);
            actionMap = procedTable.getActionMap();
            actionMap.put("escape", new AbstractAction() {
                public void actionPerformed(ActionEvent actionEvent) {
                    getSearchText().requestFocus();
                }
            });
            actionMap.put("chooseRow", new AbstractAction() {
                public void actionPerformed(ActionEvent actionEvent) {
                    // Runs even when no row is selected, so a caller can see cancelled false with
                    // a null selection.
                    cancelled = false;
                    dispose();
                }
            });
            // The default input map applies only while the table has focus. Binding Enter here
            // replaces the table's usual move-to-next-row action with choosing the row.
            InputMap inputMap = procedTable.getInputMap();
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "chooseRow");
        }
        return procedTable;
    }

    private JPanel getMainPanel() {
        if (this.mainPanel == null) {
            BorderLayout gridLayout = new BorderLayout();
            this.mainPanel = new JPanel();
            this.mainPanel.setLayout(gridLayout);
            // The gaps still take effect although they are set after setLayout, because the panel
            // holds this same layout object.
            gridLayout.setHgap(3);
            gridLayout.setVgap(3);
            this.mainPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            this.mainPanel.add(this.getSearchPanel(), BorderLayout.NORTH);
            this.mainPanel.add(this.getScrollPane(), BorderLayout.CENTER);
        }
        return this.mainPanel;
    }

    public Procedure getSelection() {
        return this.selection;
    }

    /**
     * Autoboxes the field, so the result is never null.
     */
    public Boolean isCancelled() {
        return this.cancelled;
    }
}
