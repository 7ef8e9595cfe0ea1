/*
 * Presents the user procedures as an editable table and hands the edited procedures back to its
 * caller. The table is built lazily, and its ProcedureTableModel is created from
 * UserProcedure.getAll() with a reference to that table. One SettingsCellEditor is registered for
 * every value class and picks an editor per model column, with the first column edited through a
 * lookup and rendered as the procedure's source list. validateAll runs the model's validation and
 * opens the offending cell on failure, and refresh reloads the model from the stored procedures.
 */
package za.co.galdafen.administration;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.billing.UserProcedure;
import za.co.galdafen.oaf.components.table.DecimalCellEditor;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.ui.LookupController;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.ProcListLookup;
import za.co.galdafen.ui.TableFocusSetter;
import za.co.galdafen.ui.UppercaseTextCellEditor;
import za.co.galdafen.ui.ValidatingCellEditor;

/**
 * AddProcedurePanel is a panel used to create a new Procedure for use on account Administration.
 * 
 */
public class AddProcedurePanel extends JPanel
{

    /**
     * Private static class that selects the editor to use for each column.
     * 
     */
    private static final class SettingsCellEditor extends ValidatingCellEditor
    {
        /**
         * Validating editors used by this cell editor
         */
        private UppercaseTextCellEditor codeEditor        = new UppercaseTextCellEditor();
        private UppercaseTextCellEditor descriptionEditor = new UppercaseTextCellEditor();
        /**
         * Edits the procedure list column through a lookup rather than free text.
         */
        private ProcListEditor procListEditor = new ProcListEditor();

        /**
         * Constructor
         * @param model ValidatingTableModel to be edited by this editor
         */
        private SettingsCellEditor(ValidatingTableModel model)
        {
            super(model);
            // Assigns the inherited decimal editor field, so column 4 gets its own
            // DecimalCellEditor instance.
            decimalCellEditor = new DecimalCellEditor();
        }

        /* (non-Javadoc)
         * @see za.co.galdafen.ui.ValidatingCellEditor#getCellEditor(int, int)
         */
        @Override
        protected TableCellEditor getCellEditor(int row, int column)
        {
        	// The column arrives as a view index, and converting it to the model index keeps each
        	// editor on its own data after the user moves columns. Without a table, the index is
        	// used as given.
        	if (table != null)
        		column = table.convertColumnIndexToModel(column);
            // Model columns 0 to 4 are proc list, code, boolean, description and decimal value;
            // any other column falls back to the plain text editor.
            switch (column)
            {
                case 0:
                    return procListEditor;
                case 1:
                    return codeEditor;
                case 2:
                    return booleanEditor;
                case 3:
                    return descriptionEditor;
                case 4:
                    return decimalCellEditor;
                default:
                    return textCellEditor;
            }
        }
    }

    /** JScrollPane for Procedure table */
    private JScrollPane   scrollPane              = null;
    /** MesTable containing table description of the procedures */
    private MesTable      settingsTable           = null;
    /** ProcedureTableModel contains the table's data and access methods */
    private ProcedureTableModel        tableModel;

    /**
     * Constructs a new Instance of AddProcedurePanel with the fields initialised for display
     * 
     */
    public AddProcedurePanel()
    {
        initialize();
    }

    /**
     * Initialise the controllable properties of the panel
     * 
     */
    private void initialize()
    {
        setLayout(new BorderLayout(3, 3));
        add(getScrollPane(), BorderLayout.CENTER);

    }

    /**
     * This method initializes the scroll pane for the table
     * 
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getScrollPane()
    {
        if (scrollPane == null)
        {
            scrollPane = new JScrollPane();
            scrollPane.setViewportView(getSettingsTable());
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        }
        return scrollPane;
    }

    /**
     * Get the table used to display this panel's data
     * 
     * @return MesTable containing the data
     */
    private MesTable getSettingsTable()
    {
        if (settingsTable == null)
        {
            // The field is assigned before getTableModel runs, so the model is built with this
            // table rather than null.
            settingsTable = new MesTable();
            settingsTable.setModel(getTableModel());
            settingsTable.setRowSelectionAllowed(false);
            settingsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            settingsTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
            // tableModel is already set by the getTableModel call above, and this editor depends
            // on it.
            SettingsCellEditor editor = new SettingsCellEditor(tableModel);
            settingsTable.setCellEditor(editor);
            // Registering one editor for all four value classes routes every editable cell of
            // those classes through SettingsCellEditor, which then picks the real editor by
            // column.
            settingsTable.setDefaultEditor(Integer.class, editor);
            settingsTable.setDefaultEditor(String.class, editor);
            settingsTable.setDefaultEditor(Boolean.class, editor);
            settingsTable.setDefaultEditor(Double.class, editor);
            DefaultTableCellRenderer centreRenderer = new DefaultTableCellRenderer()
            {

                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
                {
                    setHorizontalAlignment(SwingConstants.CENTER);
                    return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                }
            };
            DecimalCellRenderer rightRenderer = new DecimalCellRenderer();
            settingsTable.setDefaultRenderer(Double.class, rightRenderer);
            // Double cells use the decimal renderer and String cells a plain default renderer.
            settingsTable.setDefaultRenderer(String.class, new DefaultTableCellRenderer());
            // getColumn takes a view index, but no columns have been moved yet, so the model
            // constants address the same columns.
            settingsTable.getColumnModel().getColumn(ProcedureTableModel.COLUMN_TYPE).setCellRenderer(centreRenderer);
            DefaultTableCellRenderer proclistRenderer = new DefaultTableCellRenderer()
            {

                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
                {
                	// Calling super first applies the usual selection colours and border; the text
                	// is then replaced with the row's procedure source list, or cleared when the
                	// model has no procedure for that row.
                	Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                	UserProcedure proc = tableModel.getUserProc(row);
                    setText(proc == null? null : proc.getSourceList());
                    setHorizontalAlignment(SwingConstants.LEFT);
                    return c;
                }
            };
            settingsTable.getColumnModel().getColumn(ProcedureTableModel.COLUMN_PROCLIST).setCellRenderer(proclistRenderer);

            TableColumnModel columnModel = settingsTable.getColumnModel();
            // Minimum widths match the preferred ones, so resizing cannot shrink a column below
            // its start width, and most of the width goes to the description.
            columnModel.getColumn(ProcedureTableModel.COLUMN_PROCLIST).setPreferredWidth(20);
            columnModel.getColumn(ProcedureTableModel.COLUMN_PROCLIST).setMinWidth(20);
            columnModel.getColumn(ProcedureTableModel.COLUMN_CODE).setPreferredWidth(20);
            columnModel.getColumn(ProcedureTableModel.COLUMN_CODE).setMinWidth(20);
            columnModel.getColumn(ProcedureTableModel.COLUMN_TYPE).setPreferredWidth(30);
            columnModel.getColumn(ProcedureTableModel.COLUMN_TYPE).setMinWidth(30);
            columnModel.getColumn(ProcedureTableModel.COLUMN_DESC).setPreferredWidth(330);
            columnModel.getColumn(ProcedureTableModel.COLUMN_DESC).setMinWidth(330);
            columnModel.getColumn(ProcedureTableModel.COLUMN_PRICE).setPreferredWidth(40);
            columnModel.getColumn(ProcedureTableModel.COLUMN_PRICE).setMinWidth(40);

            // Queued with invokeLater so it runs after the current setup on the event queue, and
            // it targets the last row at column 0.
            SwingUtilities.invokeLater(new TableFocusSetter(settingsTable, tableModel.getRowCount() -1 , 0));
        }
        return settingsTable;
    }

    /**
     * Get or create the model behind the table
     * 
     * @return ProcedureTableModel used to model the data in the table
     */
    private ProcedureTableModel getTableModel()
    {
        if (tableModel == null)
        {
            tableModel = new ProcedureTableModel(UserProcedure.getAll(), settingsTable);
        }
        return tableModel;
    }

    /**
     * Specific editor to use to edit the procedure list.
     *
     */
    private static class ProcListEditor extends UppercaseTextCellEditor
    {
        /**
         * Supplies both the text shown in the field and the value handed to the model for a proc
         * list cell.
         */
        private ProcListLookup lookup;

        /* (non-Javadoc)
    	 * @see za.co.galdafen.ui.UppercaseTextCellEditor#getCellEditorValue()
    	 */
    	@Override
    	public Object getCellEditorValue()
    	{
    		// Returns the lookup's selected key rather than the typed text, so the model receives
    		// the key of the chosen entry.
    		return lookup.getSelectedObjectKey();
    	}

    	/* (non-Javadoc)
    	 * @see za.co.galdafen.ui.UppercaseTextCellEditor#setCellEditorValue(java.lang.Object)
    	 */
    	@Override
    	public void setCellEditorValue(Object value)
    	{
    		// The lookup is set from the model value first and its display text is then placed in
    		// the field, so the cell opens showing the text for the stored key.
    		this.lookup.selectItem(value);
  			super.setCellEditorValue(lookup.getSelectedText());
    	}

    	public ProcListEditor()
        {
            super();
            // The lookup is sized 60 wide with zero height, bound to the inherited text field by
            // LookupController, and not restricted to a fixed list.
            Dimension size = new Dimension(60, 0);
            this.lookup = new ProcListLookup(size);
            new LookupController(editor, lookup, 0, 0);
            lookup.setFixedList(false);
        }
    }
    
    public UserProcedure[] getProcedure()
    {
        return tableModel.getUserProcs();
    }

    /**
     * Validate the fields in this panel
     * 
     * @return boolean true indicates success.
     */
    public boolean validateAll()
    {
        try
        {
            // A bad cell is reported by an exception carrying its row and column, so reaching the
            // return means validation passed.
            tableModel.validate();
            return true;
        }
        catch (ProcedurePricesTableModel.FieldValidationException e)
        {
            GaldaFen.showValidationError(e.getMessage());
            // The reported row and column are used to open that cell for editing, select its row
            // and column, and move focus to the table so the user can correct it at once.
            int row = e.getRow();
            int col = e.getColumn();
            settingsTable.editCellAt(row, col);
            settingsTable.getSelectionModel().setSelectionInterval(row, row);
            settingsTable.getColumnModel().getSelectionModel().setSelectionInterval(col, col);
            settingsTable.requestFocus();
            return false;
        }
    }

    /**
     * Retrieve the Userprocedures represented by the panel
     * 
     * @return UserProcedure[]
     */
    public UserProcedure[] getUserProcedures()
    {
    	return tableModel.getUserProcs();
    }

    /**
     * Reload the table's procedures.
     * 
     */
	public void refresh()
	{
		// Hands a fresh UserProcedure.getAll() list to the existing model instead of building a
		// new one, so the table and its editors stay in place.
		tableModel.updateProcedures(UserProcedure.getAll());
	}
}
