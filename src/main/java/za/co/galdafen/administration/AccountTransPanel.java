package za.co.galdafen.administration;

import java.awt.BorderLayout;
import java.util.Date;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.jdesktop.swingx.JXTable;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.PersistingTableColumnModel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.SQLUtils;

/**
 * AccountTransPanel is used to present the transactions in the audit trail for an account
 * 
 */
public class AccountTransPanel extends JPanel
{

    /** Scroll pane for the table */
    private JScrollPane scrollPane   = null;
    /** The table display of the transactions */
    private JXTable     transTable = null;
    /** Table model behind the table display */
    private TransactionTableModel tableModel;
    /**
     * First day of the report range, taken from the "ReportDate" parameter and passed into the
     * query unchanged.
     */
    private Date reportDate;
    private Date reportEndDate;
    /** The account whose transactions need to be displayed */
    private Account account;
    /**
     * -1 means no transaction type filter was supplied; only values above -1 add a trantype
     * condition to the query.
     */
    private int type = -1;
    /**
     * -1 means no sub type filter was supplied; only values above -1 add a subtype condition to
     * the query.
     */
    private int subType = -1;

    /** Column Widths */
    private static final int[] colWidths =
    { 15, 70, 70, 120, 40, 25, 70, 70, 40, 40, 40, 40, 40 };

    /**
     * Construct a new AccountTransPanel for the provided account
     * 
     * @param account
     *            Account whose transactions are displayed
     * @param parameters
     *            report parameters (dates and optional transaction type and sub type)
     */
    public AccountTransPanel(Account account, Map<String, Object> parameters)
    {
        this.account = account;
        this.reportDate = (Date) parameters.get("ReportDate");
        this.reportEndDate = (Date) parameters.get("ReportEndDate");
        // Type and sub type are optional, so a missing key leaves the -1 default in place and the
        // query is not narrowed.
        if (parameters.get("TranType") != null)
            this.type = SQLUtils.fieldToInt(parameters.get("TranType"));
        if (parameters.get("TranSubType") != null)
            this.subType = SQLUtils.fieldToInt(parameters.get("TranSubType"));
        initialize();
    }

    /**
     * Initialise the layout of the panel
     */
    private void initialize()
    {
        setLayout(new BorderLayout(3, 3));
        add(getScrollPane(), BorderLayout.CENTER);
    }

    /**
     * This method initializes the scroll pane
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
     * Initialise and display the audit trail.
     * 
     * @return JXTable
     */
    public JXTable getSettingsTable()
    {
        if (transTable == null)
        {
            transTable = new JXTable();
            transTable.setModel(getTableModel());
            PersistingTableColumnModel model = createColumnModel();
            // Only model columns 0 to 8 show by default; 9 to 12 can be switched on through the
            // column control.
            model.setDefaultVisibleColumns(getDefaultVisibleColumns());
            transTable.setColumnControlVisible(true);
            // The column model is installed after the data model, so it replaces the columns the
            // table built from the data model.
            transTable.setColumnModel(model);
            transTable.setRowSelectionAllowed(false);
            transTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Numeric columns that are shown with the decimal renderer, if visible
            DecimalCellRenderer renderer = new DecimalCellRenderer("##0.##");
            // Model columns 4, 5, 9, 10, 11 and 12 get the decimal renderer;
            // convertColumnIndexToView returns -1 for a column the persisted model has hidden, and
            // getColumn would fail on that index.
            if (transTable.convertColumnIndexToView(4) > -1)
                transTable.getColumnModel().getColumn(transTable.convertColumnIndexToView(4)).setCellRenderer(renderer);
            if (transTable.convertColumnIndexToView(5) > -1)
                transTable.getColumnModel().getColumn(transTable.convertColumnIndexToView(5)).setCellRenderer(renderer);
            if (transTable.convertColumnIndexToView(9) > -1)
                transTable.getColumnModel().getColumn(transTable.convertColumnIndexToView(9)).setCellRenderer(renderer);
            if (transTable.convertColumnIndexToView(10) > -1)
                transTable.getColumnModel().getColumn(transTable.convertColumnIndexToView(10)).setCellRenderer(renderer);
            if (transTable.convertColumnIndexToView(11) > -1)
                transTable.getColumnModel().getColumn(transTable.convertColumnIndexToView(11)).setCellRenderer(renderer);
            if (transTable.convertColumnIndexToView(12) > -1)
                transTable.getColumnModel().getColumn(transTable.convertColumnIndexToView(12)).setCellRenderer(renderer);
        }
        return transTable;
    }

    private PersistingTableColumnModel createColumnModel()
    {
        // The key names the stored column layout; widths are given in model column order and must
        // stay in step with the table model's columns.
        return new PersistingTableColumnModel(transTable, "audittrail.transtable", colWidths);
    }

    private int[] getDefaultVisibleColumns()
    {

        return new int[]
        { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
    }

    /**
     * Retrieve the table model for the audit trail table
     * 
     * @return TransactionTableModel
     */
    private TransactionTableModel getTableModel()
    {
        if (tableModel == null)
        {
            tableModel = new TransactionTableModel(getTrans());
        }
        return tableModel;
    }

    /**
     * Retrieve the transactions from the database
     * 
     * @return Object[][] of transactions
     */
    private Object[][] getTrans()
    {
        String trantypeClause = "";
        // The optional clauses start with " and ", so the query string must end in a condition
        // they can be appended to.
        if (type > -1)
            trantypeClause =  " and t.trantype = " + za.co.galdafen.core.old.SQLUtils.valueToParam(Integer.valueOf(type));
        String subtypeClause = "";
        if (subType > -1)
            subtypeClause = " and t.subtype = " + za.co.galdafen.core.old.SQLUtils.valueToParam(Integer.valueOf(subType));
        // Order must match the placeholders of the "AccountTransPanel.GetQueryString" template:
        // account number, start date, end date, type clause, sub type clause.
        Object[] params =
        { za.co.galdafen.core.old.SQLUtils.valueToParam(Long.valueOf(account.getNumber())), za.co.galdafen.core.old.SQLUtils.valueToParam(reportDate), za.co.galdafen.core.old.SQLUtils.valueToParam(reportEndDate), trantypeClause, subtypeClause };
        try
        {
            return CacheManager.executeQuery(Strings.formatString("AccountTransPanel.GetQueryString", params));
        }
        catch (CacheException e)
        {
            GaldaFen.showException(e);
            // On a cache failure the error is shown and null is handed to the table model in place
            // of rows.
            return null;
        }

    }

}
