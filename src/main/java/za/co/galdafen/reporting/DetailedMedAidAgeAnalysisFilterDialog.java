/*
 * Collects the filter choices for a medical aid age analysis report: a break-down mode, an
 * exclude-WCA flag and a list of schemes. Each Swing component is built lazily by its getter on
 * first call, and getCenterPanel assembles them through setPanel. The three radio buttons and the
 * checkbox all report to one shared SelectionActionListener, which writes breakDownBy and
 * excludeWCA for callers to read through the public getters. The scheme table is backed by a
 * TableModel that stores validated Scheme objects and shows one blank trailing row for new
 * entries. getSchemes works only after getTable has created that model.
 */
package za.co.galdafen.reporting;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableCellEditor;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.medicalaids.ui.SchemeLookup;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.ValidatingCellEditor;

public class DetailedMedAidAgeAnalysisFilterDialog extends AgeFilterDialog {

    // Constants
    private static final int COLUMN_SCHEMENAME = 0;

    private JScrollPane scrollPane = null;
	private MesTable table;
	private JPanel panel;
	private JRadioButton schemeRadio = null;
	private JRadioButton planRadio = null;
	private JRadioButton optionRadio = null;
	private JCheckBox excludeWCABox = null;
	/**
	 * Break-down mode: 0 by scheme, 1 by plan, 2 by option, as set by the listener. It starts at 0
	 * to match the preselected scheme radio.
	 */
	private int breakDownBy = 0;
	/**
	 * Flipped on every checkbox action, starting false to match the unchecked box.
	 */
	private boolean excludeWCA = false;
	private ButtonGroup selectionGroup;
    private SelectionActionListener selectionActionListener;
    /**
     * Assigned only inside getTable, so it stays null until the table has been built.
     */
    private TableModel tableModel;

    /**
     * Cell editor for the scheme table, with scheme name lookup.
     */
    private static final class CellEditor extends ValidatingCellEditor {
        /**
         * Passes the model to the validating base class, then attaches SchemeLookup to the
         * inherited text editor's component before any cell is edited.
         */
        private CellEditor(TableModel model) {
            super(model);

			// Scheme name lookup
            SchemeLookup.attachSchemeLookup(textCellEditor.getEditor(), 0, 0, 250, 250);
		}

        /**
         * The table has a single column, so every cell uses the same text editor.
         */
        @Override
        protected TableCellEditor getCellEditor(int row, int column) {
			return textCellEditor;
		}
	}

    /**
     * Table model holding the selected schemes, with one empty row for adding a new scheme.
     */
    private static final class TableModel extends ValidatingTableModel {
        // Columns
        private static final String[] colNames = {"Schemes"};
        // .... Columns

        // Instance data
        private ArrayList<Scheme> schemes = new ArrayList<Scheme>();
        // .... Instance data

        // Construction
        public TableModel() {
		}
		// ....Construction

        // Methods
        @Override
        public boolean setCellValue(Object value, int row, int column) {
			// A row at or past the list size is the blank entry row, so it has no scheme yet.
			Scheme scheme = (row < schemes.size()) ? schemes.get(row) : null;
			switch (column) {
				case COLUMN_SCHEMENAME:
					return setSchemeName(scheme, value, row);
			}
			return false;
		}

        /**
         * Handles four cases and returns whether the input is accepted. Blank text on a filled row
         * removes that scheme, and blank text on the entry row does nothing. A name equal to the
         * row's current scheme changes nothing, and any other name is looked up and, if found,
         * placed at that row. For example, with schemes [A, B], typing C into row 2 (the entry
         * row) inserts C at index 2, and the table grows to four rows. No check is made for the
         * name already being in the list, so the same scheme can sit on two rows.
         */
        private boolean setSchemeName(Scheme scheme, Object value, int row) {
			boolean valid = true;
			// Null is treated as empty text; any other value must be a String for the casts below.
			value = (value == null) ? "" : ((String) value).trim();
			if (((String) value).length() == 0) {
				// if a row was cleared should remove it from the list.
				if (scheme != null) {
					schemes.remove(row);
					fireTableRowsDeleted(row, row);
				}
			}
			// Skipping the lookup when the name is unchanged avoids a cache call and a needless
			// refresh.
			if ((((String) value).length() > 0) && ((scheme == null) || (!((String) value).equals(scheme.getName())))) {
				Scheme schemeByName;
				try {
					schemeByName = Scheme.getSchemeByName(((String) value));
				} catch (CacheException e) {
					GaldaFen.showException(e);
					// A cache failure is reported and the edit refused, leaving the list as it
					// was.
					return false;
				}
				if (schemeByName == null) {
					GaldaFen.showValidationError("Scheme " + value + " does not exist.");
					valid = false;
				} else {
					// Removing and then adding at the same index replaces the scheme in place.
					// With no existing scheme, row equals the list size, so add appends.
					if (scheme != null)
						// If the value is not new we should remove the current value
						schemes.remove(row);
					// Add the new value
					schemes.add(row, schemeByName);
					// A full refresh is used because the row count may have changed as well as the
					// cell.
					fireTableDataChanged();
				}
            }
            return valid;
		}

        @Override
		public int getColumnCount() {
			return colNames.length;
		}

        @Override
		public String getColumnName(int columnIndex) {
			return colNames[columnIndex];
		}

        @Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
				case (COLUMN_SCHEMENAME):
					return String.class;
			}
            return super.getColumnClass(columnIndex);
		}

        @Override
		public int getRowCount() {
			// The extra row is the blank entry row, so an empty list still shows one editable row.
			return schemes.size() + 1;
		}

        @Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// The entry row yields null so it renders blank.
			Scheme scheme = (rowIndex < schemes.size()) ? schemes.get(rowIndex) : null;
			if (scheme != null) {
				switch (columnIndex) {
					case (COLUMN_SCHEMENAME):
						return scheme.getName();
				}
			}
			return null;
		}

        @Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			switch (columnIndex) {
				case (COLUMN_SCHEMENAME):
					return true;
				default:
					return false;
			}
		}

        /**
         * Copies into an array sized to the list, so the blank entry row is never included.
         */
        public Scheme[] getSchemes() {
			Scheme[] schemes = new Scheme[this.schemes.size()];
			this.schemes.toArray(schemes);
			return schemes;
		}

        /**
         * Maps the attribute "name" to the scheme column; any other attribute yields -1.
         */
        public int getColumnIndex(String attribute) {
			if (attribute.equals("name"))
				return COLUMN_SCHEMENAME;
			return -1;
		}

        /**
         * Returns the index of the first scheme equal to key by equals, or -1 for a null key or no
         * match.
         */
        public int getIndexOf(Object key) {
			if (key == null)
				return -1;
			int i = 0;
			for (Iterator<Scheme> s = schemes.iterator(); s.hasNext();) {
				if (key.equals(s.next()))
					return i;
				i++;
			}
			return -1;
		}
		// ... Methods
	}


    public DetailedMedAidAgeAnalysisFilterDialog() {
        super(GaldaFen.getMainFrame());
        setTitle("Medical Aid Age Analysis");
    }

    /**
     * Builds the panel once, stacking from top to bottom the break-down group, the exclude-WCA
     * group and the scheme table. Later calls return the same panel.
     */
    private JPanel setPanel() {
		if (panel == null) {
			panel = new JPanel();
			panel.setLayout(new VerticalLayout());

            JPanel breakDownPanel = new JPanel();
			breakDownPanel.setBorder(BorderFactory.createTitledBorder(null, "Break Down", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
			breakDownPanel.setLayout(new ColumnLayout(3, 2, 2));
			breakDownPanel.add(getSchemeRadio());
			breakDownPanel.add(getPlanRadio());
			breakDownPanel.add(getOptionRadio());
			panel.add(breakDownPanel);
			

            JPanel excludeWCAPanel = new JPanel();
            excludeWCAPanel.setBorder(BorderFactory.createTitledBorder(null, "Exclude WCA", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
			excludeWCAPanel.setLayout(new ColumnLayout(1, 2, 2));
			excludeWCAPanel.add(getExcludeWCABox());
			panel.add(excludeWCAPanel);
			
			panel.add(getScrollPane());
		}		
		return panel;
	}

    private JRadioButton getSchemeRadio() {
		if (schemeRadio == null) {
			schemeRadio = new JRadioButton();
			schemeRadio.setText("By Scheme");
			// Preselected to agree with the initial breakDownBy of 0.
			schemeRadio.setSelected(true);
			schemeRadio.setActionCommand(SelectionActionListener.ACTION_SCHEME);
			// Sharing one ButtonGroup keeps the three radio buttons mutually exclusive.
			getSelectionGroup().add(schemeRadio);
			schemeRadio.setMnemonic(java.awt.event.KeyEvent.VK_3);
			schemeRadio.addActionListener(getSelectionActionListener());
		}
		return schemeRadio;
	}

    private JRadioButton getPlanRadio() {
		if (planRadio == null) {
			planRadio = new JRadioButton();
			planRadio.setText("By Plan");
			planRadio.setActionCommand(SelectionActionListener.ACTION_PLAN);
			getSelectionGroup().add(planRadio);
			planRadio.setMnemonic(java.awt.event.KeyEvent.VK_3);
			planRadio.addActionListener(getSelectionActionListener());
		}
		return planRadio;
	}

    private JRadioButton getOptionRadio() {
		if (optionRadio == null) {
			optionRadio = new JRadioButton();
			optionRadio.setText("By Option");
			optionRadio.setActionCommand(SelectionActionListener.ACTION_OPTION);
			getSelectionGroup().add(optionRadio);
			optionRadio.setMnemonic(java.awt.event.KeyEvent.VK_3);
			optionRadio.addActionListener(getSelectionActionListener());
		}
		return optionRadio;
	}	

    private JCheckBox getExcludeWCABox() {
		if (excludeWCABox == null) {
			excludeWCABox = new JCheckBox();
			excludeWCABox.setText("Exclude Workmans Compensation Claims");
			// The action command "3" tells the shared listener to flip excludeWCA instead of
			// changing the break-down.
			excludeWCABox.setActionCommand(SelectionActionListener.ACTION_BOX);
			excludeWCABox.addActionListener(getSelectionActionListener());
		}
		return excludeWCABox;
	}

    /**
     * One listener instance serves all four controls and tells them apart by action command.
     */
    private SelectionActionListener getSelectionActionListener() {
        if (selectionActionListener == null)
			selectionActionListener = new SelectionActionListener();
		return selectionActionListener;
	}
	
	// Selection button group
    private ButtonGroup getSelectionGroup() {
		if (selectionGroup == null)
            selectionGroup = new ButtonGroup();
		return selectionGroup;
	}
	// ...Selection button group



    /**
     * SelectionActionListener
     *
     */
    private final class SelectionActionListener implements ActionListener {
        // Constants
        protected static final String ACTION_SCHEME = "0";
        protected static final String ACTION_PLAN = "1";
        protected static final String ACTION_OPTION = "2";
        protected static final String ACTION_BOX = "3";
        // ... Constants

        @Override
        public void actionPerformed(ActionEvent e) {
			// Radio commands set breakDownBy to 0, 1 or 2, the same numbers their action command
			// strings hold.
			String command = e.getActionCommand();

			if (command.equals(ACTION_SCHEME)) {
				breakDownBy = 0;
			}
			if (command.equals(ACTION_PLAN)) {
				breakDownBy = 1;
			}
			if (command.equals(ACTION_OPTION)) {
				breakDownBy = 2;
			}
			
            if (command.equals(ACTION_BOX)) {
                // Toggles the flag instead of reading the checkbox, so checking and then
                // unchecking leaves it false.
                if (excludeWCA == false) {
					excludeWCA = true;
				} else {
					excludeWCA = false;
				}
			}
			
		}
	}

    JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new javax.swing.JScrollPane();
            scrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.setViewportView(getTable());
		}
		return scrollPane;
	}
	
    /**
     * Creating the table also creates the model and stores it in tableModel, which getSchemes and
     * the cell editor depend on.
     */
    private MesTable getTable() {
		if (table == null) {
			table = new MesTable();
			table.setPreferredScrollableViewportSize(new Dimension(275, 250));
			table.setModel(tableModel = new TableModel());
			table.getTableHeader().setReorderingAllowed(false);
			table.getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
			table.setRowSelectionAllowed(false);
			table.setColumnSelectionAllowed(false);
			
			// Cell editors
			table.getColumnModel().getColumn(COLUMN_SCHEMENAME).setCellEditor(new CellEditor(tableModel));
			// ...Cell editors
			
			// Column widths
			table.setColumnWidth(COLUMN_SCHEMENAME, 250);
			
			// ...Column widths

		}
		return table;
	}

    /**
     * Delegates to the model, so getTable must already have run, normally through getCenterPanel.
     */
    public Scheme[] getSchemes() {
		return tableModel.getSchemes();
	}

    /**
     * Returns 0 for scheme, 1 for plan and 2 for option.
     */
    public int getBeakdownBy() {
		return breakDownBy;
	}

    public boolean getExcludeWCA() {
		return excludeWCA;
	}

    @Override
    protected Component getCenterPanel() {
		return setPanel();
	}
	
}
