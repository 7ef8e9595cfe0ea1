/*
 * Swing panel that collects patient age-analysis options: a three-way flagged-accounts combo, a
 * Workmans Compensation check, a credit-balance check, doctor and status grouping with a swap
 * link, account-ordering radios and an injected sub-report panel. Getters create the components
 * lazily, starting when setSubReportPanel builds the panel. getAgeAnalysisSettings copies the
 * choices into an AgeAnalysisSettings, and saveSettings and refreshSettings store and restore them
 * under fixed keys, each passing on to the sub-report panel. groupByDoctorFirst holds the grouping
 * order, which the order of the two check boxes in the grouping panel mirrors.
 */
package za.co.galdafen.reporting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

import za.co.galdafen.oaf.components.EnumComboModel;
import za.co.galdafen.oaf.components.EnumValue;
import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.reports.common.AgeAnalysisSettings;
import za.co.galdafen.reports.common.Settings;

public class PatientAgeAnalysisPanel extends JPanel {

	private JPanel mainPanel = null;
	private JPanel centerPanel = null;
	private JPanel orderingPanel = null;
	private JPanel includePanel, groupingPanel;
	private JRadioButton accNoRadio = null;
	private JRadioButton accNameRadio = null;
	
	private JCheckBox includeWCACheck, creditBalancesCheck, byDoctorCheck,
		byStatusCheck;
	private JComboBox printFlaggedCheck;
	private JLabel swapLabel = null;
	private ButtonGroup accountOrderGroup;
	private TitleSeparator includeTitle, extrasTitle, groupingTitle, orderingTitle;
	/**
	 * True while the doctor check box comes before the status check box; swapGrouping toggles it,
	 * refreshSettings loads it, and it is passed on into the settings.
	 */
	private boolean groupByDoctorFirst = true;
	private SubReportPanel subReportPanel;
	
	/**
	 * Colour restored when the pointer leaves the swap label; entering the label sets the lighter
	 * Color.blue.
	 */
	private final static Color BLUE = new Color(28, 32, 130);

	/**
	 * The panel's components are only created here, through initialize, so this must be called
	 * before any other public method. The sub-report panel must be set first because
	 * getCenterPanel adds it to the layout.
	 */
	public void setSubReportPanel(SubReportPanel subReportPanel) {
		this.subReportPanel = subReportPanel;
		initialize();
	}
	
	/**
	 * This method initializes this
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
		// Like every getter here, it creates its component on the first call and returns the same
		// instance afterwards.
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new BorderLayout(1,1));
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
			centerPanel.setLayout(new VerticalLayout());
			centerPanel.add(getIncludeTitle());
			centerPanel.add(getIncludePanel());
			centerPanel.add(getExtrasTitle());
			centerPanel.add(subReportPanel);
			centerPanel.add(getGroupingTitle());
			centerPanel.add(getGroupingPanel());
			centerPanel.add(getOrderingTitle());
			centerPanel.add(getOrderingPanel());
			centerPanel.add(new JLabel());
		}
		return centerPanel;
	}
	/**
	 * This method initializes includePanel
	 * 
	 * @return javax.swing.JPanel
	 */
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
	
	private TitleSeparator getIncludeTitle() {
		if (includeTitle == null) {
			includeTitle = new TitleSeparator("Include accounts with");
			includeTitle.setForeground(Color.GRAY.brighter());
			includeTitle.setHalfWidth(true);
		}
		return includeTitle;
	}
	
	private TitleSeparator getExtrasTitle() {
		if (extrasTitle == null) {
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
		// Holds the two grouping boxes plus, when both are ticked, the swap link; its child order
		// is the grouping order.
		if (groupingPanel == null) {
			groupingPanel = new JPanel();
			groupingPanel = new JPanel();
			groupingPanel.setLayout(new ColumnLayout(3, 3, 2));
			groupingPanel.add(getByDoctorCheck());
			groupingPanel.add(getByStatusCheck());
		}
		return groupingPanel;
	}
	
	private TitleSeparator getOrderingTitle() {
		
		if (orderingTitle == null) {
			orderingTitle = new TitleSeparator("Account Ordering");
			orderingTitle.setForeground(Color.GRAY.brighter());
			orderingTitle.setHalfWidth(true);
		}
		return orderingTitle;
	}
	/**
	 * This method initializes orderingPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getOrderingPanel() {
		if (orderingPanel == null) {
			orderingPanel = new JPanel();
			orderingPanel.setLayout(new ColumnLayout(2, 3, 2));
			// Creating the button group first links the two radios, so selecting one clears the
			// other; it also creates both radios, which are then placed name first.
			getAccountOrderGroup();
			orderingPanel.add(getAccNameRadio());
			orderingPanel.add(getAccNoRadio());
		}
		return orderingPanel;
	}
	/**
	 * This method initializes byDoctorCheck
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getByDoctorCheck() {
		if (byDoctorCheck == null) {
			byDoctorCheck = new JCheckBox("<html>by Doctor</html>");
			byDoctorCheck.setVerticalTextPosition(JCheckBox.TOP);
			// Ticking or clearing the box shows or hides the swap link.
			byDoctorCheck.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt) {
					addRemoveSwapLabel();
				}
			});
		}
		return byDoctorCheck;
	}
	/**
	 * This method initializes byStatusCheck
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getByStatusCheck() {
		if (byStatusCheck == null) {
			byStatusCheck = new JCheckBox("<html>by Status</html>");
			byStatusCheck.setVerticalTextPosition(JCheckBox.TOP);
			byStatusCheck.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt) {
					addRemoveSwapLabel();
					// Choosing status grouping while "Exclude" (index 0) is selected moves the
					// combo to "Include" (index 1); "Only" (index 2) is left alone.
					if (byStatusCheck.isSelected() && printFlaggedCheck.getSelectedIndex() == 0) {
						printFlaggedCheck.setSelectedIndex(1);
					}
				}
			});
		}
		return byStatusCheck;
	}
	
	protected void addRemoveSwapLabel() {
		// The swap link appears only when both grouping boxes are ticked. Because AWT's add moves
		// a component that is already in the container, re-adding keeps a single link at the end.
		// The re-layout calls make the change visible at once.
		if (byStatusCheck.isSelected() && byDoctorCheck.isSelected()) {
			groupingPanel.add(getSwapLabel());
		} else {
			groupingPanel.remove(getSwapLabel());
		}
		groupingPanel.invalidate();
		groupingPanel.validate();
		groupingPanel.repaint();
	}

	/**
	 * This method initializes swapLabel
	 * 
	 * @return javax.swing.JLabel
	 */
	private JLabel getSwapLabel() {
		if (swapLabel == null) {
			swapLabel = new JLabel("Swap Grouping");
			swapLabel.setBorder(new EmptyBorder(4,0,0,0));
			// Clicking the link reverses the grouping order; hovering brightens it, and leaving
			// restores BLUE.
			swapLabel.addMouseListener(new MouseAdapter() {

				public void mouseClicked(MouseEvent e) {
					swapGrouping();
				}

				public void mouseEntered(MouseEvent e) {
					swapLabel.setForeground(Color.blue);
				}

				public void mouseExited(MouseEvent e) {
					swapLabel.setForeground(BLUE);
				}
			});
		}
		return swapLabel;
	}
	
	private void swapGrouping() {
		// The link is taken out and added back after the two boxes so that it stays last once they
		// are reordered. The flag flips so that a later getAgeAnalysisSettings or saveSettings
		// picks up the new order.
		groupingPanel.remove(getSwapLabel());
		if (groupByDoctorFirst) {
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

	private void setGrouping() {
		// Rebuilds the grouping panel after settings are loaded: the box order follows
		// groupByDoctorFirst, and the swap link is added back last only when both boxes are
		// ticked.
		if (byStatusCheck.isSelected() && byDoctorCheck.isSelected()) {
			groupingPanel.remove(getSwapLabel());
		}
		
		if (groupByDoctorFirst) {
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
		
		if (byStatusCheck.isSelected() && byDoctorCheck.isSelected()) {
			groupingPanel.add(getSwapLabel());
		}
	
		groupingPanel.invalidate();
		groupingPanel.validate();
	}
	/**
	 * This method initializes printFlaggedCheck
	 * 
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getIncludeFlaggedAccounts() {
		if (printFlaggedCheck == null) {
			printFlaggedCheck = new JComboBox();
			// The prototype value sets the combo's width from that text rather than from the
			// longest item.
			printFlaggedCheck.setPrototypeDisplayValue("MMMMMMMMMMMMMMMMMM");

			// The item index is the mode: 0 excludes, 1 includes and 2 shows only flagged
			// accounts. getAgeAnalysisSettings, the status listener and the saved int all rely on
			// these positions.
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
	 * Each value number matches its index; any other index falls back to a plain-text exclude
	 * entry.
	 */
	private EnumValue getEnumValue(int index) {
		switch (index) {
		case 0: 
			return new EnumValue(0, "<HTML><font color=#072779><i><b>Exclude</b></i> flagged accounts</font></HTML>");
		case 1:
			return new EnumValue(1, "<HTML><font color=#072779><i><b>Include</b></i> flagged accounts</font></HTML>");
		case 2:
			return new EnumValue(2, "<HTML><font color=#072779><i><b>Only</b></i> flagged accounts</font></HTML>");
	
		}
		return new EnumValue(0, "Exclude flagged accounts");
		
	}
	
	private JCheckBox getIncludeWCAAccounts() {
		if (includeWCACheck == null) {
			includeWCACheck = new JCheckBox("<html><b>Workmans Compensation</b></html>");
			includeWCACheck.setVerticalTextPosition(JCheckBox.TOP);
		}
		return includeWCACheck;
	}

	/**
	 * This method initializes accountOrderGroup	
	 * 	
	 * @return javax.swing.ButtonGroup	
	 */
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
			// Ordering by name is selected by default.
			accNameRadio.setSelected(true);
			accNameRadio.setMnemonic(KeyEvent.VK_A);
		}
		return accNameRadio;
	}
	/**
	 * This method initializes creditBalancesCheck
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getIncludeCreditBalancesCheck() {
		if (creditBalancesCheck == null) {
			creditBalancesCheck = new JCheckBox("<html>Credit <b>Balances</b> & <i>unapplied</i> <b>Credits</b> Only</html>");
			creditBalancesCheck.setVerticalTextPosition(JCheckBox.TOP);
		}
		return creditBalancesCheck;
	}
	

	

	/**
	 * Decodes the combo index into three flags, exactly one of which is set for the three items:
	 * index 0 sets exclude, 1 sets print and 2 sets only. The panel always reports account-based
	 * analysis with med-aid off, and the sub-report panel then adds its own choices to the same
	 * settings.
	 */
	public void getAgeAnalysisSettings(AgeAnalysisSettings settings) {
		
		settings.setPrintFlaggedAccounts(printFlaggedCheck.getSelectedIndex() == 1);
		settings.setAccountNoOrder(accNoRadio.isSelected());
		settings.setCreditBalancesOnly(creditBalancesCheck.isSelected());
		
		settings.setByDoctor(byDoctorCheck.isSelected());
		settings.setByStatus(byStatusCheck.isSelected());
		
		settings.setIncludeWCA(includeWCACheck.isSelected());
		settings.setExcludeFlaggedAccounts(printFlaggedCheck.getSelectedIndex() == 0);
		settings.setOnlyFlaggedAccounts(printFlaggedCheck.getSelectedIndex() == 2);
		settings.setGroupByDoctorFirst(groupByDoctorFirst);
		
		settings.setAccount(true);
		settings.setMedAid(false);
	
		subReportPanel.getAgeAnalysisSettings(settings);
	}

	/**
	 * The keys written here are the ones refreshSettings reads back; the sub-report panel stores
	 * its part under "patient".
	 */
	protected void saveSettings(Settings settings) {
		settings.setBoolean("byDoctorCheck", byDoctorCheck.isSelected());
		settings.setBoolean("byStatusCheck", byStatusCheck.isSelected());
		settings.setBoolean("includeWCACheck", includeWCACheck.isSelected());
		settings.setBoolean("creditBalancesCheck", creditBalancesCheck.isSelected());
		settings.setBoolean("byStatusCheck", byStatusCheck.isSelected());
		settings.setBoolean("accNameRadio", accNameRadio.isSelected());
		settings.setBoolean("accNoRadio", accNoRadio.isSelected());
		settings.setBoolean("groupingByDoctorFirst", groupByDoctorFirst);
		
		settings.setInt("printFlaggedCheck", printFlaggedCheck.getSelectedIndex());
		
		subReportPanel.saveSettings(settings, "patient");
	}

	/**
	 * Calling setSelected on these buttons fires no action events, so the listeners do not run.
	 * setGrouping redoes the box order and the swap link instead, and the status rule on the combo
	 * is not applied again.
	 */
	public void refreshSettings(Settings settings) {
		byDoctorCheck.setSelected(settings.getBoolean("byDoctorCheck"));
		byStatusCheck.setSelected(settings.getBoolean("byStatusCheck"));
		includeWCACheck.setSelected(settings.getBoolean("includeWCACheck"));
		creditBalancesCheck.setSelected(settings.getBoolean("creditBalancesCheck"));
		accNameRadio.setSelected(settings.getBoolean("accNameRadio"));
		accNoRadio.setSelected(settings.getBoolean("accNoRadio"));
		groupByDoctorFirst = settings.getBoolean("groupingByDoctorFirst");
		setGrouping();
		// A stored index below 1 becomes 0, so -1 restores "Exclude"; 1 and 2 are restored as they
		// are.
		printFlaggedCheck.setSelectedIndex(settings.getInt("printFlaggedCheck") < 1 ? 0 : settings.getInt("printFlaggedCheck"));
		subReportPanel.refreshSettings(settings);
	}

}
