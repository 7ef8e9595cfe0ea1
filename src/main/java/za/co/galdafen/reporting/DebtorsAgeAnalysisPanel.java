/*
 * Builds the Swing panel of print options for the debtors age analysis and moves its choices into
 * report settings. The constructor calls initialize, which creates the whole component tree
 * through lazy getters: an include section with a three-way flagged-accounts combo and two
 * checkboxes, and an ordering section with two grouped radios. Because construction builds every
 * component, the accessors, getAgeAnalysisSettings, saveSettings and refreshSettings can read the
 * fields directly. saveSettings and refreshSettings use the same keys, so a saved state can be
 * restored, and the flagged combo is stored as its selected index.
 */
package za.co.galdafen.reporting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import za.co.galdafen.oaf.components.EnumComboModel;
import za.co.galdafen.oaf.components.EnumValue;
import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.reports.common.AgeAnalysisSettings;
import za.co.galdafen.reports.common.Settings;

/**
 * Panel containing the print options for the Debtors Age Analysis.
 */
public class DebtorsAgeAnalysisPanel extends JPanel {

	/**
	 * Cell editor for cells whose value is itself a JCheckBox. The editor component is that same
	 * box, and the editor listens to it while editing. The edit ends as soon as the box toggles,
	 * so one click commits the change.
	 */
	class JCheckBoxEditor extends DefaultCellEditor implements ItemListener {
		private JCheckBox checkBox;

		public JCheckBoxEditor(JCheckBox checkBox) {
			super(checkBox);
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// A null cell gets no editor component.
			if (value == null) {
				return null;
			}
			checkBox = (JCheckBox)value;
			// The listener is attached for each edit and removed again in getCellEditorValue when
			// the value is read back.
			checkBox.addItemListener(this);
			return (Component)value;
		}

		@Override
		public Object getCellEditorValue() {
			checkBox.removeItemListener(this);
			return checkBox;
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			// Stopping the edit here makes the table read the value back through
			// getCellEditorValue, which also detaches this listener.
			super.fireEditingStopped();
		}

	}

	/**
	 * Draws the component stored in the cell directly, and an empty label for a null cell, which
	 * matches what the editor above hands out.
	 */
	class CheckBoxRenderer implements TableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (value == null) {
				return new JLabel();
			}
			return (Component)value;
		}
	}
	
	private JPanel mainPanel = null;

	private JPanel centerPanel = null;
	private JRadioButton accNoRadio = null;
	private JRadioButton accNameRadio = null;
	private JCheckBox includeWCACheck;
	private JCheckBox creditBalancesCheck;
	private JCheckBox paymentDetailsCheck = new JCheckBox();
	private JComboBox printFlaggedCheck;
	private ButtonGroup accountOrderGroup;
	private JPanel includePanel;

	private JPanel orderingPanel = null;
	private TitleSeparator includeTitle;
	private TitleSeparator orderingTitle;

	/**
	 * This is the default constructor
	 */
	public DebtorsAgeAnalysisPanel() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 *
	 */
	private void initialize() {
		setLayout(new BorderLayout());
		add(getMainPanel(), BorderLayout.CENTER);
	}

	/**
	 * This method initializes mainPanel
	 *
	 * @return javax.swing.JPanel
	 */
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
	 * This method initializes centerPanel
	 *
	 * @return javax.swing.JPanel
	 */
	protected Component getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			// VerticalLayout stacks the sections in the order they are added: include title,
			// include options, ordering title, ordering radios.
			centerPanel.setLayout(new VerticalLayout());
			centerPanel.add(getIncludeTitle());
			centerPanel.add(getIncludePanel());
			centerPanel.add(getOrderingTitle());
			centerPanel.add(getOrderingPanel());
		}
		return centerPanel;
	}

	private TitleSeparator getOrderingTitle() {
		if (orderingTitle == null) {
			orderingTitle = new TitleSeparator("Account Ordering");
			orderingTitle.setForeground(Color.GRAY.brighter());
			orderingTitle.setHalfWidth(true);
		}
		return orderingTitle;
	}

	private JPanel getOrderingPanel() {
		if (orderingPanel == null) {
			orderingPanel = new JPanel();
			orderingPanel.setLayout(new ColumnLayout(2, 3, 2));
			// The group is created first, so both radios are already linked before they are
			// placed. The name radio is shown first.
			getAccountOrderGroup();
			orderingPanel.add(getAccNameRadio());
			orderingPanel.add(getAccNoRadio());
		}
		return orderingPanel;
	}

	private ButtonGroup getAccountOrderGroup() {
		if (accountOrderGroup == null) {
			accountOrderGroup = new ButtonGroup();
			accountOrderGroup.add(getAccNoRadio());
			accountOrderGroup.add(getAccNameRadio());
		}
		return accountOrderGroup;
	}

	/**
	 * This method initializes accNoRadio
	 *
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getAccNoRadio() {
		if (accNoRadio == null) {
			accNoRadio = new JRadioButton();
			accNoRadio.setText("Order by Account Number");
			accNoRadio.setMnemonic(KeyEvent.VK_U);
		}
		return accNoRadio;
	}

	/**
	 * This method initializes accNameRadio
	 *
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getAccNameRadio() {
		if (accNameRadio == null) {
			accNameRadio = new JRadioButton();
			accNameRadio.setText("Order by Account Name");
			// Name ordering is the default, so isAccountNoOrder starts out false.
			accNameRadio.setSelected(true);
			accNameRadio.setMnemonic(KeyEvent.VK_A);
		}
		return accNameRadio;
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
			includePanel.setLayout(new ColumnLayout(3, 3, 2));
			includePanel.add(getIncludeFlaggedAccounts());
			includePanel.add(getIncludeWCAAccounts());
			includePanel.add(getIncludeCreditBalancesCheck());
		}
		return includePanel;
	}

	private JComboBox getIncludeFlaggedAccounts() {
		if (printFlaggedCheck == null) {
			printFlaggedCheck = new JComboBox();
			// The prototype string sets the combo width instead of letting Swing measure the HTML
			// entries.
			printFlaggedCheck.setPrototypeDisplayValue("MMMMMMMMMMMMMMMMMM");
			EnumComboModel comboModel = new EnumComboModel();
			// Entries are added in index order 0, 1, 2, meaning exclude, include and only. The
			// is...FlaggedAccounts accessors, getAgeAnalysisSettings, saveSettings and
			// refreshSettings all read the combo by this index.
			comboModel.addValue(getEnumValue(0));
			comboModel.addValue(getEnumValue(1));
			comboModel.addValue(getEnumValue(2));
			printFlaggedCheck.setModel(comboModel);
			// Exclude is preselected, so isExcludeFlaggedAccounts starts out true.
			comboModel.setSelectedItem(comboModel.getItem(0));
		}
		return printFlaggedCheck;
	}

	private EnumValue getEnumValue(int i) {
		switch (i) {
			case 0:
				return new EnumValue(0, "<HTML><font color=#072779><i><b>Exclude</b></i> flagged accounts</font></HTML>");
			case 1:
				return new EnumValue(1, "<HTML><font color=#072779><i><b>Include</b></i> flagged accounts</font></HTML>");
			case 2:
				return new EnumValue(2, "<HTML><font color=#072779><i><b>Only</b></i> flagged accounts</font></HTML>");
		}
		// Any index outside 0 to 2 falls back to a plain-text exclude entry with id 0.
		return new EnumValue(0, "Exclude flagged accounts");
	}

	private JCheckBox getIncludeWCAAccounts() {
		if (includeWCACheck == null) {
			includeWCACheck = new JCheckBox("<html><b>Workmans Compensation</b></html>");
			includeWCACheck.setVerticalTextPosition(JCheckBox.TOP);
		}
		return includeWCACheck;
	}

	private JCheckBox getIncludeCreditBalancesCheck() {
		if (creditBalancesCheck == null) {
			creditBalancesCheck = new JCheckBox("<html>Credit <b>Balances</b> & <i>unapplied</i> <b>Credits</b> Only</html>");
			creditBalancesCheck.setVerticalTextPosition(JCheckBox.TOP);
		}
		return creditBalancesCheck;
	}
	
	/**
	 * These accessors need the panel built first; paymentDetailsCheck is not shown on this panel,
	 * so isPrintPaymentDetails returns false.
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

	public boolean isPrintPaymentDetails() {
		return paymentDetailsCheck.isSelected();
	}
	
	public boolean isAccountNoOrder() {
		return accNoRadio.isSelected();
	}

	public boolean isCreditBalancesOnly() {
		return creditBalancesCheck.isSelected();
	}
	
	/**
	 * Copies the current choices into s. The three flagged flags all come from one combo index, so
	 * at most one of them is true; for example, index 2 sets only onlyFlaggedAccounts. setAccount
	 * and setMedAid are always called with true.
	 */
	public void getAgeAnalysisSettings(AgeAnalysisSettings s) {
		s.setPrintFlaggedAccounts(printFlaggedCheck.getSelectedIndex() == 1);
		s.setCreditBalancesOnly(creditBalancesCheck.isSelected());
		s.setIncludeWCA(includeWCACheck.isSelected());
		s.setAccountNoOrder(accNoRadio.isSelected());
		s.setExcludeFlaggedAccounts(printFlaggedCheck.getSelectedIndex() == 0);
		s.setOnlyFlaggedAccounts(printFlaggedCheck.getSelectedIndex() == 2);
		s.setAccount(true);
		s.setMedAid(true);
	}

	protected void saveSettings(Settings settings) {
		settings.setInt("printFlaggedCheck", printFlaggedCheck.getSelectedIndex());
		settings.setBoolean("includeWCACheck", includeWCACheck.isSelected());
		settings.setBoolean("creditBalancesCheck", creditBalancesCheck.isSelected());
		// Both radios are written even though the group lets only one be selected; refreshSettings
		// reads both back.
		settings.setBoolean("accNameRadio", accNameRadio.isSelected());
		settings.setBoolean("accNoRadio", accNoRadio.isSelected());
		settings.setString("reportName", "debtors");
	}

	public void refreshSettings(Settings settings) {
		// Reads the same keys that saveSettings writes, and needs the components built, which the
		// constructor guarantees.
		includeWCACheck.setSelected(settings.getBoolean("includeWCACheck"));
		creditBalancesCheck.setSelected(settings.getBoolean("creditBalancesCheck"));
		// The radios share a ButtonGroup. Selecting one clears the other, and setting a grouped
		// button to false does not deselect it. So the radio stored as true ends up selected
		// whichever order the two calls run in.
		accNameRadio.setSelected(settings.getBoolean("accNameRadio"));
		accNoRadio.setSelected(settings.getBoolean("accNoRadio"));
		// Stored indexes below 1, including negatives, select exclude at index 0. Values of 1 and
		// above are passed straight to setSelectedIndex.
		printFlaggedCheck.setSelectedIndex(settings.getInt("printFlaggedCheck") < 1 ? 0 : settings.getInt("printFlaggedCheck"));
	}

}
