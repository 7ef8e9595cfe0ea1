package za.co.galdafen.administration;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.account.AccountTypes;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.UppercaseTextCellEditor;
import za.co.galdafen.ui.ValidatingCellEditor;

/**
 * AccountTypesPanel is used to display a tabular view of account types.
 * 
 * 
 */
public class AccountTypesPanel extends JPanel
{

    /*
     * A local automatic cell editor that will retrieve the appropriate cell editors and install any validating input listeners.
     */
    private static final class TypeCellEditor extends ValidatingCellEditor
    {
        private UppercaseTextCellEditor descEditor = new UppercaseTextCellEditor();

        private TypeCellEditor(ValidatingTableModel model)
        {
            super(model);
            // Descriptions are forced to upper case and limited to 30 characters while typing.
            descEditor.setDocument(new UppercaseDocument(30));
        }

        @Override
        protected TableCellEditor getCellEditor(int row, int column)
        {
            switch (column)
            {
                // Only the description column has its own editor; any other column falls back to
                // the inherited text editor.
                case (AccountTypesTableModel.COLUMN_DESCRIPTION):
                    return descEditor;

                default:
                    return textCellEditor;
            }
        }
    }

    /** JScrollPane that will contain the table. */
    private JScrollPane scrollPane   = null;
    /** The MesTable displaying the account types */
    private MesTable    typesTable = null;
    /** The model behind the Account Types Table */
    private AccountTypesTableModel tableModel;

    /**
     * Construct the account types panel.
     */
    public AccountTypesPanel()
    {
        initialize();
    }

    /**
     * Initialize the panel for display.
     */
    private void initialize()
    {
        setLayout(new BorderLayout(3, 3));
        add(getScrollPane(), BorderLayout.CENTER);
    }

    /**
     * Retrieve the ScrollPane for the panel.
     * 
     * @return JScrollPane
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
     * Initialise the Account Types Table
     * 
     * @return MesTable
     */
    private MesTable getSettingsTable()
    {
        if (typesTable == null)
        {
            typesTable = new MesTable();
            typesTable.setModel(getTableModel());
            typesTable.setRowSelectionAllowed(false);
            typesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // The editor is built from the field, which getTableModel has already set on the line
            // above.
            TypeCellEditor editor = new TypeCellEditor(tableModel);
            typesTable.setCellEditor(editor);
            typesTable.setDefaultEditor(String.class, editor);

            TableColumnModel columnModel = typesTable.getColumnModel();
            // Description width is 100 pixels plus 7 of padding, and it may not shrink below that.
            columnModel.getColumn(AccountTypesTableModel.COLUMN_DESCRIPTION).setPreferredWidth(100 + 7);
            columnModel.getColumn(AccountTypesTableModel.COLUMN_DESCRIPTION).setMinWidth(100 + 7);
        }
        return typesTable;
    }

    /**
     * Retrieve the table model for this table.
     * 
     * @return TableModel
     */
    private AccountTypesTableModel getTableModel()
    {
        if (tableModel == null)
            tableModel = new AccountTypesTableModel(AccountTypes.getTypes());
        return tableModel;
    }

    /**
     * Retrieve the Account Types currently showing in the table
     * @return AccountTypes.Types[]
     */
    AccountTypes.Types[] getTypes()
    {
        // Valid only after the table has been built, since the model is created lazily.
        return tableModel.getTypes();
    }

    /*
     * Validate the data in the table.
     * The table model ensures valid data, so this simply returns true.
     */
    boolean validateAll()
    {

        return true;
    }
}
