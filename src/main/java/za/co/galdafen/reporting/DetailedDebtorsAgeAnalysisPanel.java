/*
 * Swing panel that collects the options for a detailed debtors age analysis report: which accounts
 * to include, which extra details to show and how to order the accounts. setSubReportPanel builds
 * the layout, so it must run before any settings method, since those read the components it
 * creates. Each component is created lazily once by its getter and then reused.
 * getAgeAnalysisSettings copies the panel state into an AgeAnalysisSettings. saveSettings and
 * refreshSettings store and restore the same state under fixed keys, then hand off to the
 * sub-report panel, which also supplies the "details" section.
 */
package za.co.galdafen.reporting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import za.co.galdafen.oaf.components.EnumComboModel;
import za.co.galdafen.oaf.components.EnumValue;
import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.reports.common.AgeAnalysisSettings;
import za.co.galdafen.reports.common.Settings;

public class DetailedDebtorsAgeAnalysisPanel extends JPanel {
	private JPanel mainPanel = null;
	private JPanel centerPanel = null;
	private JPanel orderingPanel = null;
	private JRadioButton accNoRadio = null;
	private JRadioButton accNameRadio = null;
	private JCheckBox includeWCACheck;
	private JCheckBox creditBalancesCheck;
	private JCheckBox byDoctorCheck;
	private JCheckBox byStatusCheck;
	private JCheckBox orderedByMedAidCheckBox;
	private JComboBox printFlaggedCheck;
	/**
	 * Puts the two ordering radios in one group, so selecting either deselects the other.
	 */
	private ButtonGroup accountOrderGroup;
	private JPanel includePanel;
	private JPanel groupingPanel;
	private TitleSeparator includeTitle;
	private TitleSeparator extrasTitle;
	private TitleSeparator groupingTitle;
	private TitleSeparator orderingTitle;
	/**
	 * Which grouping check is laid out first (true means doctor before status); swapGrouping
	 * toggles it, and it is saved under "groupingByDoctorFirst".
	 */
	private boolean groupByDoctorFirst;
	private JLabel swapLabel = null;
	private SubReportPanel subReportPanel;
	/**
	 * Colour the swap label returns to when the mouse leaves it; Color.blue is used while the
	 * mouse is over it.
	 */
	private static final Color BLUE = new Color(28, 32, 130);

	/**
	 * The sub-report panel is assigned before initialize because getCenterPanel adds it to the
	 * layout.
	 */
	public void setSubReportPanel(SubReportPanel subReportPanel) {
		this.subReportPanel = subReportPanel;
		initialize();
	}

	private void initialize() {
		this.setLayout(new java.awt.BorderLayout());
		this.add(getMainPanel(), java.awt.BorderLayout.CENTER);
	}

	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new java.awt.BorderLayout(1, 1));
			mainPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			mainPanel.add(getCenterPanel(), java.awt.BorderLayout.CENTER);
		}
		return mainPanel;
	}

	/**
	 * The order of the adds sets the top-to-bottom order in the VerticalLayout.
	 */
	protected Component getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setLayout(new VerticalLayout());
			centerPanel.add(getIncludeTitle());
			centerPanel.add(getIncludePanel());
			centerPanel.add(getExtrasTitle());
			centerPanel.add(subReportPanel);
			// grouping checks are created but not shown; their state is still saved and restored
			this.getByDoctorCheck();
			this.getByStatusCheck();
			centerPanel.add(getOrderingTitle());
			centerPanel.add(getOrderingPanel());
			centerPanel.add(new JLabel());
		}
		return centerPanel;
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
	
	private TitleSeparator getExtrasTitle() {
		if(extrasTitle==null) {
			extrasTitle = new TitleSeparator("Show these details");
			extrasTitle.setForeground(Color.GRAY.brighter());
			extrasTitle.setHalfWidth(true);
		}
		return extrasTitle;
	}
	
	private TitleSeparator getGroupingTitle() {
		if (groupingTitle == null) {
			groupingTitle = new TitleSeparator("Group By");
			groupingTitle.setForeground(Color.GRAY.brighter());
			groupingTitle.setHalfWidth(true);
		}
		return groupingTitle;
	}

	private JPanel getGroupingPanel() {
		if (groupingPanel == null) {
			groupingPanel = new JPanel();
			groupingPanel = new JPanel();
			groupingPanel.setLayout(new ColumnLayout(3, 3, 2));
			groupingPanel.add(getByDoctorCheck());
			groupingPanel.add(getByStatusCheck());
		}
		return groupingPanel;
	}
	
	/**
	 * Shows the swap label only while both grouping checks are selected. Container.remove does
	 * nothing when the label is not a child, so removing it again is harmless. The panel is then
	 * validated and repainted so the changed children are laid out again.
	 */
	protected void addRemoveSwapLabel() {
		if (byStatusCheck.isSelected() && byDoctorCheck.isSelected())
			groupingPanel.add(getSwapLabel());
		else
			groupingPanel.remove(getSwapLabel());
		groupingPanel.invalidate();
		groupingPanel.validate();
		groupingPanel.repaint();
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
			// Called only to create the button group, so the two radios are mutually exclusive
			// before they are added.
			getAccountOrderGroup();
			orderingPanel.add(getOrderedByMedAidCheckBox());
			orderingPanel.add(new JLabel());
			orderingPanel.add(getAccNameRadio());
			orderingPanel.add(getAccNoRadio());
		}
		return orderingPanel;
	}

	private JCheckBox getOrderedByMedAidCheckBox() {
		if (orderedByMedAidCheckBox == null) {
			orderedByMedAidCheckBox = new JCheckBox("<html>by Medical Aid</html>");
			orderedByMedAidCheckBox.setVerticalTextPosition(JCheckBox.TOP);
		}
		return orderedByMedAidCheckBox;
	}
	
	private JCheckBox getByDoctorCheck() {
		if (byDoctorCheck == null) {
			byDoctorCheck = new JCheckBox("<html>by Doctor</html>");
			byDoctorCheck.setVerticalTextPosition(JCheckBox.TOP);
			byDoctorCheck.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					addRemoveSwapLabel();
				}
			});
			byDoctorCheck.setSelected(false);
		}
		return byDoctorCheck;
	}
	
	private JCheckBox getByStatusCheck() {
		if (byStatusCheck == null) {
			byStatusCheck = new JCheckBox("<html>by Status</html>");
			byStatusCheck.setVerticalTextPosition(JCheckBox.TOP);
			// The listener fires on user clicks, not on setSelected, so refreshSettings does not
			// trigger this adjustment.
			byStatusCheck.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					addRemoveSwapLabel();
					// When grouping by status is switched on while the combo is on Exclude (index
					// 0), it moves to Include (index 1). Unticking the box does not change it
					// back.
					if (byStatusCheck.isSelected() && printFlaggedCheck.getSelectedIndex()==0)
						printFlaggedCheck.setSelectedIndex(1);
				}
			});
			byStatusCheck.setSelected(false);
		}
		return byStatusCheck;
	}

	/**
	 * The item order matters: index 0 is Exclude, 1 is Include and 2 is Only.
	 * getAgeAnalysisSettings, saveSettings and refreshSettings all work with these indexes. The
	 * prototype value sets the combo width regardless of the HTML text.
	 */
	private JComboBox getIncludeFlaggedAccounts() {
		if (printFlaggedCheck == null) {
			printFlaggedCheck = new JComboBox();
			printFlaggedCheck.setPrototypeDisplayValue("MMMMMMMMMMMMMMMMMM");
			EnumComboModel model = new EnumComboModel();
			model.addValue(getEnumValue(0));
			model.addValue(getEnumValue(1));
			model.addValue(getEnumValue(2));
			printFlaggedCheck.setModel(model);
			model.setSelectedItem(model.getItem(0));
		}
		return printFlaggedCheck;
	}

	/**
	 * Maps an index to a combo item whose id equals the index; any other value falls back to id 0
	 * with plain text.
	 */
	private EnumValue getEnumValue(int value) {
		switch (value) {
		case 0:
			return new EnumValue(0,
					"<HTML><font color=#072779><i><b>Exclude</b></i> flagged accounts</font></HTML>");
		case 1:
			return new EnumValue(1,
					"<HTML><font color=#072779><i><b>Include</b></i> flagged accounts</font></HTML>");
		case 2:
			return new EnumValue(2,
					"<HTML><font color=#072779><i><b>Only</b></i> flagged accounts</font></HTML>");
		default:
			return new EnumValue(0, "Exclude flagged accounts");
		}
	}

	private JCheckBox getIncludeWCAAccounts() {
		if (includeWCACheck == null) {
			includeWCACheck = new JCheckBox(
					"<html><b>Workmans Compensation</b></html>");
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
			// Ordering by account name is the default before any settings are restored.
			accNameRadio.setSelected(true);
			accNameRadio.setMnemonic(KeyEvent.VK_A);
		}
		return accNameRadio;
	}

	private JCheckBox getIncludeCreditBalancesCheck() {
		if (creditBalancesCheck == null) {
			creditBalancesCheck = new JCheckBox(
					"<html>Credit <b>Balances</b> & <i>unapplied</i> <b>Credits</b> Only</html>");
			creditBalancesCheck.setVerticalTextPosition(JCheckBox.TOP);
		}
		return creditBalancesCheck;
	}

	/**
	 * Turns the combo index into three mutually exclusive flags. For example, index 2 gives
	 * printFlagged false, excludeFlagged false and onlyFlagged true. Account and medical aid are
	 * always set to true. The sub-report panel receives the same object last, so it can add to or
	 * overwrite values.
	 */
	public void getAgeAnalysisSettings(AgeAnalysisSettings settings) {
		settings.setPrintFlaggedAccounts(printFlaggedCheck.getSelectedIndex()==1);
		settings.setAccountNoOrder(accNoRadio.isSelected());
		settings.setCreditBalancesOnly(creditBalancesCheck.isSelected());
		settings.setIncludeWCA(includeWCACheck.isSelected());
		settings.setExcludeFlaggedAccounts(printFlaggedCheck.getSelectedIndex()==0);
		settings.setOnlyFlaggedAccounts(printFlaggedCheck.getSelectedIndex()==2);
		settings.setOrderByMedAid(orderedByMedAidCheckBox.isSelected());
		settings.setAccount(true);
		settings.setMedAid(true);
		subReportPanel.getAgeAnalysisSettings(settings);
	}

	/**
	 * The combo is stored as its selected index. The sub-report panel saves its own state and is
	 * passed the "detailed_debtors" name.
	 */
	public void saveSettings(Settings settings) {
		settings.setBoolean("byDoctorCheck", byDoctorCheck.isSelected());
		settings.setBoolean("byStatusCheck", byStatusCheck.isSelected());
		settings.setInt("printFlaggedCheck", printFlaggedCheck.getSelectedIndex());
		settings.setBoolean("includeWCACheck", includeWCACheck.isSelected());
		settings.setBoolean("creditBalancesCheck", creditBalancesCheck
				.isSelected());
		settings.setBoolean("byDoctorCheck", byDoctorCheck.isSelected());
		settings.setBoolean("byStatusCheck", byStatusCheck.isSelected());
		settings.setBoolean("isOrderedByMedAidCheckBox", orderedByMedAidCheckBox.isSelected());
		settings.setBoolean("accNameRadio", accNameRadio.isSelected());
		settings.setBoolean("accNoRadio", accNoRadio.isSelected());
		settings.setBoolean("groupingByDoctorFirst", groupByDoctorFirst);
		subReportPanel.saveSettings(settings, "detailed_debtors");
	}

	/**
	 * Reads the keys written by saveSettings. The radios share a button group, so the one restored
	 * as true ends up selected.
	 */
	public void refreshSettings(Settings settings) {
		byDoctorCheck.setSelected(settings.getBoolean("byDoctorCheck"));
		byStatusCheck.setSelected(settings.getBoolean("byStatusCheck"));
		includeWCACheck.setSelected(settings.getBoolean("includeWCACheck"));
		creditBalancesCheck.setSelected(settings
				.getBoolean("creditBalancesCheck"));
		orderedByMedAidCheckBox.setSelected(settings.getBoolean("isOrderedByMedAidCheckBox"));
		accNameRadio.setSelected(settings.getBoolean("accNameRadio"));
		accNoRadio.setSelected(settings.getBoolean("accNoRadio"));
		groupByDoctorFirst = settings.getBoolean("groupingByDoctorFirst");
		// Any stored index below 1 becomes 0. For example, -1 (nothing selected) restores as
		// Exclude, while a stored 2 restores as Only.
		printFlaggedCheck.setSelectedIndex(settings.getInt("printFlaggedCheck")<1?0:settings.getInt("printFlaggedCheck"));
		subReportPanel.refreshSettings(settings);		
	}
	
	/**
	 * Created once and used as a clickable link: clicking swaps the order of the grouping checks,
	 * and hovering changes its colour.
	 */
	private JLabel getSwapLabel() {
		if(swapLabel==null) {
			swapLabel = new JLabel("Swap Grouping");
			swapLabel.setBorder(new EmptyBorder(4,0,0,0));
			swapLabel.addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent evt) { swapGrouping(); }
				public void mouseEntered(MouseEvent e) { swapLabel.setForeground(Color.blue); }
				public void mouseExited(MouseEvent e) { swapLabel.setForeground(BLUE); }
				});
		}
		return swapLabel;
	}
	
	/**
	 * Toggles the flag and reorders the two checks by removing and re-adding them. The label is
	 * removed first and added back last so it stays after both checks. For example, with the flag
	 * false, the result is true with doctor first and status second.
	 */
	private void swapGrouping() {
		groupingPanel.remove(getSwapLabel());
		if(groupByDoctorFirst) {
			groupByDoctorFirst = false;
			groupingPanel.remove(getByDoctorCheck());
			groupingPanel.remove(getByStatusCheck());
			groupingPanel.add(getByStatusCheck());
			groupingPanel.add(getByDoctorCheck());
		} else {
			groupByDoctorFirst = true;
			groupingPanel.remove(getByStatusCheck());
			groupingPanel.remove(getByDoctorCheck());
			groupingPanel.add(getByDoctorCheck());
			groupingPanel.add(getByStatusCheck());
		}
		groupingPanel.add(getSwapLabel());
		groupingPanel.invalidate();
		groupingPanel.validate();
	}
	
	/**
	 * Lays out the checks in the order the current flag gives, without toggling it. The swap label
	 * is removed beforehand and added back only when both checks are selected.
	 */
	private void setGrouping() {
		if(byStatusCheck.isSelected() && byDoctorCheck.isSelected())
			groupingPanel.remove(getSwapLabel());
		if(groupByDoctorFirst) {
			groupingPanel.remove(getByStatusCheck());
			groupingPanel.remove(getByDoctorCheck());
			groupingPanel.add(getByDoctorCheck());
			groupingPanel.add(getByStatusCheck());
		} else {
			groupingPanel.remove(getByDoctorCheck());
			groupingPanel.remove(getByStatusCheck());
			groupingPanel.add(getByStatusCheck());
			groupingPanel.add(getByDoctorCheck());
		}
		if(byStatusCheck.isSelected() && byDoctorCheck.isSelected())
			groupingPanel.add(getSwapLabel());
		groupingPanel.invalidate();
		groupingPanel.validate();
	}

	/**
	 * Table cell editor for cells whose value is itself a JCheckBox. Any change to the box ends
	 * editing straight away.
	 */
	class JCheckBoxEditor extends DefaultCellEditor implements ItemListener {
		private JCheckBox checkBox;

		public JCheckBoxEditor(JCheckBox checkBox) {
			super(checkBox);
		}

		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {

			// A null cell gives no editor component.
			if (value == null) {
				return null;
			}
			checkBox = (JCheckBox) value;
			// Paired with the removal in getCellEditorValue, so repeated edits do not pile up
			// listeners on the same box.
			checkBox.addItemListener(this);
			return (Component) value;
		}

		public Object getCellEditorValue() {
			checkBox.removeItemListener(this);
			return checkBox;
		}

		public void itemStateChanged(ItemEvent e) {
			// Stops editing as soon as the box toggles, so a single click commits the value.
			super.fireEditingStopped();
		}
	}

	/**
	 * Renders a cell by returning the cell's own component; a null cell shows an empty label.
	 */
	class CheckBoxRenderer implements TableCellRenderer {

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			if (value == null)
				return new JLabel();
			return (Component) value;
		}
	}
}
