/*
 * Builds the options panel for a medical aid age analysis report. It holds a flagged-account
 * filter, check boxes for workmans compensation and credit balances, radios to group by scheme,
 * plan or option, and an editable table of schemes; in detailed mode it adds account-order radios
 * and a sub-report panel. Every component is created lazily by its getter, and all of them are
 * reached once from the constructor through initialize, so the query and settings methods find
 * their fields built, with the account-order radios built only when detailed.
 * getAgeAnalysisSettings copies the choices into an AgeAnalysisSettings, while saveSettings and
 * refreshSettings write and read matching keys in a Settings store.
 */
package za.co.galdafen.reporting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.medicalaids.ui.SchemeLookup;
import za.co.galdafen.oaf.components.EnumComboModel;
import za.co.galdafen.oaf.components.EnumValue;
import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.reports.common.AgeAnalysisSettings;
import za.co.galdafen.reports.common.Settings;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.ValidatingCellEditor;
import za.co.galdafen.utils.logging.LogUtils;

public class MedAidAgeAnalysisPanel extends JPanel {

	/**
	 * Index of the table's single column, shared by the model's switch statements and
	 * getColumnIndex.
	 */
	private static final int COLUMN_SCHEMENAME = 0;
	
	/**
	 * Editor for the scheme column that attaches a SchemeLookup to the inherited text editor's
	 * component once, at construction.
	 */
	private static final class CellEditor extends ValidatingCellEditor {

		private CellEditor(ValidatingTableModel model) {
			super(model);
			SchemeLookup.attachSchemeLookup(textCellEditor.getEditor(), 0, 0, 250, 250);
		}
		
		@Override
		protected TableCellEditor getCellEditor(int row, int column) {
			// Every row and column gets the same text editor, so the lookup applies to every
			// edited cell.
			return textCellEditor;
		}
	}
	
	/**
	 * Model over the chosen schemes whose row count is one more than the list, so the last row is
	 * always blank and typing a name there adds a scheme.
	 */
	private static final class TableModel extends ValidatingTableModel {
		private static final String[] colNames = { "Scheme Name" };

		private ArrayList<Scheme> schemes = new ArrayList<Scheme>();
		
		public TableModel() {
		}

		@Override
		public boolean setCellValue(Object value, int row, int column) {
			// A row equal to schemes.size() is the blank trailing row and maps to a null scheme.
			Scheme scheme = row < schemes.size() ? schemes.get(row) : null;
			
			switch (column) {
				case COLUMN_SCHEMENAME:
					return setSchemeName(scheme, value, row);
			}

			return false;
		}

		/**
		 * Trims the text, deletes the row when it is cleared, and looks up a new or changed name,
		 * replacing or appending the scheme. It returns false, leaving the list unchanged, when
		 * the scheme is unknown or the cache lookup fails. An unchanged name, or blank text on the
		 * blank row, returns true with no change.
		 */
		private boolean setSchemeName(Scheme scheme, Object value, int row) {
			boolean valid = true;
			// Null is treated as empty text; any other value is cast to String, the type
			// getColumnClass reports for this column.
			String name = value == null ? "" : (String) value;
			
			name = name.trim();
			
			// Example: with schemes [A, B], clearing row 0 leaves [B] and the row count drops from
			// 3 to 2.
			if (name.length() == 0 && scheme != null) {
				schemes.remove(row);
				fireTableRowsDeleted(row, row);
			}

			// The trimmed name is compared exactly, case included, so re-committing an unchanged
			// cell skips the lookup.
			if (name.length() > 0 && (scheme == null || !name.equals(scheme.getName()))) {
				Scheme schemeByName;
				
				try {
					schemeByName = Scheme.getSchemeByName(name);
				} catch (CacheException e) {
					GaldaFen.showException(e);
					return false;
				}
				
				if (schemeByName == null) {
					GaldaFen.showValidationError("Scheme " + name + " does not exist.");
					valid = false;
				} else {
					// Replace the existing scheme in this row, or append on the empty last row
					if (scheme != null) {
						schemes.remove(row);
					}
					
					// Example: with [A, B], a name typed in row 2 (the blank row) is appended at
					// index 2, while one typed in row 1 removes B and inserts the new scheme at 1.
					// Nothing checks for duplicates, so the same scheme may fill more than one
					// row.
					schemes.add(row, schemeByName);

					// A whole-table event is used because the row count may have changed.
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
		public String getColumnName(int column) {
			return colNames[column];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			switch (column) {
				case COLUMN_SCHEMENAME:
					return String.class;
			}

			return super.getColumnClass(column);
		}

		@Override
		public int getRowCount() {
			// The extra row is the blank entry row.
			return schemes.size() + 1;
		}

		@Override
		public Object getValueAt(int row, int column) {
			// The blank trailing row yields null in every column.
			Scheme scheme = row < schemes.size() ? schemes.get(row) : null;
			
			if (scheme != null) {
				switch (column) {
					case COLUMN_SCHEMENAME:
						return scheme.getName();
				}
			}

			return null;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Every row, the blank one included, is editable in column 0.
			return column == 0;
		}
		
		/**
		 * Stores the given list itself and fires no event, so the caller must fire one, as
		 * refreshSettings does.
		 */
		public void setSchemes(ArrayList<Scheme> schemes) {
			this.schemes = schemes;
		}		
		
		/**
		 * Returns a fresh array in row order that never includes the blank row; it is empty when
		 * no scheme is chosen.
		 */
		public Scheme[] getSchemes() {
			Scheme[] schemes = new Scheme[this.schemes.size()];
			
			this.schemes.toArray(schemes);
			
			return schemes;
		}
		
		/**
		 * Maps "name" to the scheme column; any other name gives -1.
		 */
		public int getColumnIndex(String column) {
			if(column.equals("name")) {
				return COLUMN_SCHEMENAME;
			}
			
			return -1;
		}
		
		/**
		 * Linear search by equals that returns the first matching index, or -1 for null or a value
		 * not in the list.
		 */
		public int getIndexOf(Object value) {
			if (value == null)
				return -1;
			
			int index = 0;
			
			for (Scheme scheme : schemes) {
				if (value.equals(scheme))
					return index;
				
				index++;
			}
			
			return -1;
		}
	}
	
	/**
	 * Editor for cells whose value is itself a JCheckBox. It returns that box as the editor
	 * component, returns null for a null value, and stops editing as soon as the box toggles.
	 */
	class JCheckBoxEditor extends DefaultCellEditor implements ItemListener {
		private JCheckBox checkBox;

		public JCheckBoxEditor(JCheckBox checkBox) {
			super(checkBox);
		}

		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {
			if (value == null)
				return null;
			checkBox = (JCheckBox) value;
			// The listener added here is removed in getCellEditorValue, so repeated edits do not
			// stack listeners on the same box.
			checkBox.addItemListener(this);
			return (Component) value;
		}

		public Object getCellEditorValue() {
			checkBox.removeItemListener(this);
			return checkBox;
		}

		public void itemStateChanged(ItemEvent e) {
			super.fireEditingStopped();
		}
	}

	/**
	 * Renders a cell's value component directly, and an empty JLabel for null.
	 */
	class CheckBoxRenderer implements TableCellRenderer {

		public Component getTableCellRendererComponent(JTable table,
				Object obj, boolean isSelected, boolean hasFocus, int row,
				int column) {
			if (obj == null)
				return new JLabel();

			return (Component) obj;
		}
	}
	
	private JPanel mainPanel = null;
	private JPanel centerPanel = null;
	private JPanel schemePlanOptionPanel = null;
	private JRadioButton schemeRadio = null;
	private JRadioButton planRadio = null;
	private JRadioButton optionRadio = null;
	private JRadioButton accNoRadio = null;
	private JRadioButton accNameRadio = null;
	private JCheckBox includeWCACheck;
	private JCheckBox creditBalancesCheck;
	private JComboBox printFlaggedCheck;
	private ButtonGroup accountOrderGroup;
	private ButtonGroup selectionGroup;
	private JPanel includePanel;
	private MesTable schemeTable;
	private TableModel schemeTableModel;
	private JScrollPane scrollPane;
	private TitleSeparator includeTitle;
	private TitleSeparator extrasTitle;
	private TitleSeparator schemeTitle;
	private TitleSeparator scrollTitle;
	/**
	 * Decides whether the extras title, sub-report panel and account-order radios are shown, and
	 * whether they feed the settings.
	 */
	private boolean detailed = false;
	private SubReportPanel subReportPanel;

	/**
	 * detailed and subReportPanel must be assigned before initialize, because getCenterPanel and
	 * getSchemePlanOptionPanel read them while building.
	 */
	public MedAidAgeAnalysisPanel(boolean detailed, SubReportPanel subReportPanel) {
		this.detailed = detailed;
		this.subReportPanel = subReportPanel;
		initialize();
	}

	private void initialize() {
		setLayout(new BorderLayout());
		add(getMainPanel(), BorderLayout.CENTER);
	}
	
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new BorderLayout(1, 1));
			mainPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
		}
		
		return mainPanel;
	}
	
	/**
	 * Stacks the sections top to bottom: include options, then (only when detailed) the extras
	 * title and sub-report panel, then the grouping radios and the scheme table.
	 */
	protected Component getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setLayout(new VerticalLayout());
			centerPanel.add(getIncludeTitle());
			centerPanel.add(getIncludePanel());
			if (detailed) { 
				centerPanel.add(getExtrasTitle());
				centerPanel.add(subReportPanel);
			}
			centerPanel.add(getSchemeTitle());
			centerPanel.add(getSchemePlanOptionPanel());
			centerPanel.add(getScrollTitle());
			centerPanel.add(getScrollPane());
		}
		
		return centerPanel;
	}
	
	private TitleSeparator getSchemeTitle() {
		if (schemeTitle == null) {
			schemeTitle = new TitleSeparator("Scheme / Plan / Option");
			schemeTitle.setForeground(Color.GRAY.brighter());
			schemeTitle.setHalfWidth(true);
		}
		
		return schemeTitle;
	}

	private JPanel getSchemePlanOptionPanel() {
		if (schemePlanOptionPanel == null) {
			schemePlanOptionPanel = new JPanel();			
			schemePlanOptionPanel.setLayout(new ColumnLayout(3, 3, 2));

			// Called for its side effect: it groups the three grouping radios so only one stays
			// selected, with the scheme radio selected by default.
			getSelectionGroup();
			
			schemePlanOptionPanel.add(getSchemeRadio());
			schemePlanOptionPanel.add(getPlanRadio());
			schemePlanOptionPanel.add(getOptionRadio());
			if (detailed) {
				// The account-order group exists only in detailed mode; order by name starts
				// selected.
				getAccountOrderGroup();
				
				schemePlanOptionPanel.add(getAccNameRadio());
				schemePlanOptionPanel.add(getAccNoRadio());
			}			
		}
		
		return schemePlanOptionPanel;
	}

	private TitleSeparator getScrollTitle() {
		if (scrollTitle == null) {
			scrollTitle = new TitleSeparator("For these schemes");
			scrollTitle.setForeground(Color.GRAY.brighter());
			scrollTitle.setHalfWidth(true);
		}
		
		return scrollTitle;
	}	
	
	JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.setViewportView(getTable());
		}
		
		return scrollPane;
	}
	
	private MesTable getTable() {
		if (schemeTable == null) {
			schemeTable = new MesTable();
			// The assignment inside setModel keeps schemeTableModel the same instance the editor
			// and the settings methods use.
			schemeTable.setModel(schemeTableModel = new TableModel());
			schemeTable.getTableHeader().setReorderingAllowed(false);
			schemeTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			schemeTable.setRowSelectionAllowed(false);
			schemeTable.setColumnSelectionAllowed(false);
			schemeTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			// Column 0 gets a CellEditor built on the same model instance.
			schemeTable.getColumnModel().getColumn(0).setCellEditor(new CellEditor(schemeTableModel));
		}
		
		return schemeTable;
	}

	private TitleSeparator getIncludeTitle() {
		if (includeTitle == null) {
			includeTitle = new TitleSeparator("Include accounts with");
			includeTitle.setForeground(Color.GRAY.brighter());
			includeTitle.setHalfWidth(true);
		}
		
		return includeTitle;
	}	
	
	private JPanel getIncludePanel() {
		if (includePanel == null) {
			includePanel = new JPanel();
			includePanel = new JPanel();
			includePanel.setLayout(new ColumnLayout(3,3,2));
			includePanel.add(getIncludeFlaggedAccounts());
			includePanel.add(getIncludeWCAAccounts());
			includePanel.add(getIncludeCreditBalancesCheck());
		}
		
		return includePanel;
	}
	
	private TitleSeparator getExtrasTitle() {
		if (extrasTitle == null) {
			extrasTitle = new TitleSeparator("Show these details");
			extrasTitle.setForeground(Color.GRAY.brighter());
			extrasTitle.setHalfWidth(true);
		}
		
		return extrasTitle;
	}
	
	private JComboBox getIncludeFlaggedAccounts() {
		if (printFlaggedCheck == null) {
			printFlaggedCheck = new JComboBox();
			// The prototype string fixes the combo's preferred width rather than letting the HTML
			// item labels set it.
			printFlaggedCheck.setPrototypeDisplayValue("MMMMMMMMMMMMMMMMMM");
			
			EnumComboModel model = new EnumComboModel();
			
			model.addValue(getEnumValue(0));
			model.addValue(getEnumValue(1));
			model.addValue(getEnumValue(2));
			
			printFlaggedCheck.setModel(model);
			
			// Index 0, exclude flagged accounts, is the default.
			model.setSelectedItem(model.getItem(0));
		}
		
		return printFlaggedCheck;
	}
	
	/**
	 * Ids 0, 1 and 2 match the combo positions tested by isExcludeFlaggedAccounts,
	 * isPrintFlaggedAccounts and isOnlyFlaggedAccounts; any other value falls back to id 0 with a
	 * plain label.
	 */
	private EnumValue getEnumValue(int value) {
		switch (value) {
			case 0: return new EnumValue(0,"<HTML><font color=#072779><i><b>Exclude</b></i> flagged accounts</font></HTML>");
			case 1: return new EnumValue(1,"<HTML><font color=#072779><i><b>Include</b></i> flagged accounts</font></HTML>");
			case 2: return new EnumValue(2,"<HTML><font color=#072779><i><b>Only</b></i> flagged accounts</font></HTML>");
			default: return new EnumValue(0, "Exclude flagged accounts");
		}
	}

	private JCheckBox getIncludeWCAAccounts() {
		if (includeWCACheck == null) {
			includeWCACheck = new JCheckBox("<html><b>Workmans Compensation</b></html>");
			includeWCACheck.setVerticalTextPosition(JCheckBox.TOP);
		}
		
		return includeWCACheck;
	}	

	private ButtonGroup getAccountOrderGroup() {
		if (accountOrderGroup == null) {
			accountOrderGroup = new ButtonGroup();
			accountOrderGroup.add(getAccNoRadio());
			accountOrderGroup.add(getAccNameRadio());
		}
		
		return accountOrderGroup;
	}	
	
	private JRadioButton getAccNoRadio() {
		if (accNoRadio == null) {
			accNoRadio = new JRadioButton();
			accNoRadio.setText("Order by Account Number");
			accNoRadio.setMnemonic(KeyEvent.VK_U);
		}
		
		return accNoRadio;
	}
	
	private JRadioButton getAccNameRadio() {
		if (accNameRadio == null) {
			accNameRadio = new JRadioButton();
			accNameRadio.setText("Order by Account Name");
			accNameRadio.setSelected(true);
			accNameRadio.setMnemonic(KeyEvent.VK_A);
		}
		
		return accNameRadio;
	}
	
	private JCheckBox getIncludeCreditBalancesCheck() {
		if (creditBalancesCheck == null) {
			creditBalancesCheck = new JCheckBox("<html>Credit <b>Balances</b> & " +
					"<i>unapplied</i> <b>Credits</b> Only</html>");
			creditBalancesCheck.setVerticalTextPosition(JCheckBox.TOP);
		}
		
		return creditBalancesCheck;
	}	

	/**
	 * The three flagged-account queries each test one combo index, so at most one of them is true.
	 */
	public boolean isExcludeFlaggedAccounts() {
		return printFlaggedCheck.getSelectedIndex() == 0;
	}	
	
	public boolean isPrintFlaggedAccounts() {
		return printFlaggedCheck.getSelectedIndex() == 1;
	}	

	public boolean isOnlyFlaggedAccounts() {
		return printFlaggedCheck.getSelectedIndex() == 2;
	}
	
	/** 
	 * True if the order by account number option button is selected
	 * @return boolean 
	 */
	public boolean isAccountNoOrder() {
		return accNoRadio.isSelected();
	}
	
	/** 
	 * True if the print credit balances only check box is selected
	 * @return boolean 
	 */
	public boolean isCreditBalancesOnly() {
		return creditBalancesCheck.isSelected();
	}
	
	/** 
	 * True if the Scheme option button is selected and enabled
	 * @return boolean 
	 */
	public boolean isByScheme() {
		// A disabled radio counts as not selected.
		return schemeRadio.isSelected() && schemeRadio.isEnabled();
	}
	
	/** 
	 * True if the plan option button is selected and enabled
	 * @return boolean 
	 */
	public boolean isByPlan() {
		return planRadio.isSelected() && planRadio.isEnabled();
	}
	
	/** 
	 * True if the option option button is selected and enabled
	 * @return boolean 
	 */
	public boolean isByOption() {
		return optionRadio.isSelected() && optionRadio.isEnabled();
	}
	
	/** 
	 * Gets the Group the Scheme/Plan/Option radios belong to
	 * @return ButtonGroup 
	 */
	private ButtonGroup getSelectionGroup() {
		if (selectionGroup == null) {
			selectionGroup = new ButtonGroup();
			selectionGroup.add(getSchemeRadio());
			selectionGroup.add(getPlanRadio());
			selectionGroup.add(getOptionRadio());
		}
		
		return selectionGroup;
	}	

	private JRadioButton getSchemeRadio() {
		if (schemeRadio == null) {
			schemeRadio = new JRadioButton();
			schemeRadio.setText("Use Scheme Name");
			schemeRadio.setSelected(true);
			schemeRadio.setMnemonic(KeyEvent.VK_S);
		}
		
		return schemeRadio;
	}	

	private JRadioButton getPlanRadio() {
		if (planRadio == null) {
			planRadio = new JRadioButton();
			planRadio.setText("Use Plan Name");
			planRadio.setMnemonic(KeyEvent.VK_P);
		}
		
		return planRadio;
	}	
	
	private JRadioButton getOptionRadio() {
		if (optionRadio == null) {
			optionRadio = new JRadioButton();
			optionRadio.setText("Use Option Name");
			optionRadio.setMnemonic(KeyEvent.VK_N);
		}
		
		return optionRadio;
	}

	/**
	 * Copies the panel's choices into settings. The flagged-account combo becomes three booleans,
	 * account order and sub-report choices are copied only when detailed, and the report is marked
	 * as a medical aid report rather than an account report.
	 */
	public void getAgeAnalysisSettings(AgeAnalysisSettings settings) {
		settings.setPrintFlaggedAccounts(printFlaggedCheck.getSelectedIndex() == 1);
		if (detailed) {
			settings.setAccountNoOrder(accNoRadio.isSelected());
			subReportPanel.getAgeAnalysisSettings(settings);
		}
		settings.setCreditBalancesOnly(creditBalancesCheck.isSelected());
		settings.setIncludeWCA(includeWCACheck.isSelected());
		settings.setExcludeFlaggedAccounts(printFlaggedCheck.getSelectedIndex() == 0);
		settings.setOnlyFlaggedAccounts(printFlaggedCheck.getSelectedIndex() == 2);
		settings.setByScheme(isByScheme());
		settings.setByPlan(isByPlan());
		settings.setByOption(isByOption());
		settings.setDetailed(detailed);
		
		// The blank table row is excluded, so the codes array has one entry per chosen scheme, in
		// table order, and is empty when none is chosen.
		Scheme[] schemes = this.schemeTableModel.getSchemes();
		String[] schemeCodes = new String[schemes.length];

		for (int i = 0; i < schemes.length; i++) {
			schemeCodes[i] = schemes[i].getCode();
		}
		
		settings.setSchemes(schemeCodes);
		settings.setAccount(false);
		settings.setMedAid(true);
	}

	/**
	 * Writes the keys that refreshSettings reads back. In detailed mode the sub-report panel saves
	 * under "detailed_medical_aid"; otherwise reportName is set to "medical_aid".
	 */
	protected void saveSettings(Settings settings) {
		settings.setInt("printFlaggedCheck", printFlaggedCheck.getSelectedIndex());
		settings.setBoolean("includeWCACheck", includeWCACheck.isSelected());
		settings.setBoolean("creditBalancesCheck", creditBalancesCheck.isSelected());
		settings.setBoolean("schemeRadio", schemeRadio.isSelected());
		settings.setBoolean("planRadio", planRadio.isSelected());
		settings.setBoolean("optionRadio", optionRadio.isSelected());
		
		Scheme[] schemes = this.schemeTableModel.getSchemes();
		
		// With no schemes chosen, no "schemes" key is written; null entries are skipped when
		// building the code list.
		if(schemes != null && schemes.length > 0){
			ArrayList<String> tmp = new ArrayList<String>();
			for(Scheme scheme : schemes){
				if (scheme != null) {
					tmp.add(scheme.getCode());
				}
			}
			String[] schemeCodes = new String[tmp.size()];
			tmp.toArray(schemeCodes);
			settings.setArray("schemes", schemeCodes);
		}
		
		if (detailed) {
			subReportPanel.saveSettings(settings, "detailed_medical_aid");
			settings.setBoolean("accNameRadio", accNameRadio.isSelected());
			settings.setBoolean("accNoRadio", accNoRadio.isSelected());
		} else {
			settings.setString("reportName", "medical_aid");
		}
	}
	
	/**
	 * Restores the panel from settings. Within a button group the last radio set to true stays
	 * selected, so if both schemeRadio and planRadio were stored true, planRadio ends up selected.
	 */
	public void refreshSettings(Settings settings) {
		includeWCACheck.setSelected(settings.getBoolean("includeWCACheck"));
		creditBalancesCheck.setSelected(settings.getBoolean("creditBalancesCheck"));
		schemeRadio.setSelected(settings.getBoolean("schemeRadio"));
		planRadio.setSelected(settings.getBoolean("planRadio"));
		optionRadio.setSelected(settings.getBoolean("optionRadio"));
		if (detailed) {
			accNameRadio.setSelected(settings.getBoolean("accNameRadio"));
			accNoRadio.setSelected(settings.getBoolean("accNoRadio"));
			subReportPanel.refreshSettings(settings);
		}
		// A stored value below 1 becomes index 0, exclude; for example -1 selects exclude, while 1
		// and 2 are used as stored.
		printFlaggedCheck.setSelectedIndex((settings.getInt("printFlaggedCheck") < 1? 0 : settings.getInt("printFlaggedCheck")));
		
		ArrayList<String> schemeCodes = settings.getArrayList("schemes");
		ArrayList<Scheme> schemes = new ArrayList<Scheme>(schemeCodes.size());
		// A code whose lookup throws is reported and logged, then skipped, and the remaining codes
		// are still loaded.
		for (Object scheme : schemeCodes) {
			try {
				schemes.add(Scheme.getScheme((String) scheme));
			} catch (IOException e) {
				GaldaFen.showException(e);
				LogUtils.logException(e);
			}
		}
		
		// setSchemes fires no event, so the explicit fireTableDataChanged is needed for the table
		// to show the restored rows.
		schemeTableModel.setSchemes(schemes);
		schemeTableModel.fireTableDataChanged();
	}
}
