/*
 * Shows a modal dialog that lets the user choose which remittance documents to produce for a
 * payment batch: a summary, invoices, printed statements or emailed statements. Pressing OK turns
 * those choices into printer tasks and runs them through a worker dialog. Choices persist in a
 * Preferences node in two groups. Layout settings are edited in a separate settings view and
 * handled by saveSettings and loadSettings. The per-run checkboxes are saved on OK by
 * saveCenterPanelSettings and restored by loadCenterPanelSettings. Both views share mainPanel and
 * are swapped by clicking the Configure Settings, Save and Discard labels, with addUsersSettings
 * rebuilding the main view from prefs each time. Lazy getters create components once, and
 * getMainPanel must build the west panel before the settings panel because loadSettings writes to
 * its labels.
 */
package za.co.galdafen.payments.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.PrinterName;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.oaf.progress.ProgressDialog;
import za.co.galdafen.oaf.progress.ProgressWorker;
import za.co.galdafen.oaf.progress.WorkerPane;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.payments.PaymentBatchItem;
import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.services.messaging.EmailSettings;
import za.co.galdafen.ui.MesTable;

public class PrintOptionsDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private JLabel printInBackgroundLabel = null;
	private JLabel printStatementLabel = null;
	private JLabel printSummaryLabel = null;
	private JLabel printInvoicesLabel = null;
	private JLabel emailStatementsLabel = null;
	private JCheckBox printInBackgroundCheck = null;
	private JCheckBox printStatementCheck = null;
	private JCheckBox printSummaryCheck = null;
	private JCheckBox printInvoicesCheck = null;
	private JCheckBox emailStatementsCheck = null;
	private JPanel accountSelectionPanel = null;
	private JPanel mainPanel = null;
	private JPanel centerPanel = null;
	private JPanel twoColumnPanel = null;
	private JPanel threeColumnPanel = null;
	private JPanel southPanel = null;
	private JPanel westPanel = null;
	private JPanel settingsPanel = null;
	private JPanel settingsWestPanel = null;
	private JPanel buttonPanel = null;
	private JButton okButton = null;
	private JCheckBox remittanceSummaryByAccountCheckBox;
	private JCheckBox invoicesCheckBox;
	private JCheckBox statementEmailingCheckBox;
	private JCheckBox accountSelectionCheckBox;
	private JCheckBox fullBillDetailCheck;
	private JCheckBox fullPatientDetailCheck;
	/**
	 * The batch whose items feed the qualifying-account list and the summary and invoice tasks; it
	 * is set by the Frame constructor or by setRemittance.
	 */
	private PaymentBatch remittance = null;
	/**
	 * For each account, the sum of getAmountOutstanding over the batch's non-ignored items; filled
	 * by getQualifyingAccounts and shown in the Remit Liab column.
	 */
	private HashMap<Account, Double> remittPayment;
	/**
	 * Accounts from the batch with a positive liable balance; getSelectedAccounts overwrites it
	 * with the ticked accounts, so its contents depend on which of the two ran last.
	 */
	private HashSet<Account> accounts;
	/**
	 * Table rows whose slot 0 holds the tick and slot 1 the Account; the model derives every other
	 * column from that Account.
	 */
	private Object[][] records;
	private MesTable accountsTable;
	private TableModel accountTable;
	private JLabel accountSelectionLabel;
	private JLabel fullBillDetailLabel;
	private JLabel remittanceOrderLabel;
	private JLabel backgroundPrintingLabel;
	private JLabel fullPatientDetailLabel;
	private JLabel diagnosisDetailLabel;
	/**
	 * Printer chosen by loadPrintServices and handed to the worker on OK; it keeps its previous
	 * value when no found service matches a known printer name.
	 */
	private PrintService printService;
	private String printerName;
	private JComboBox serviceCombo;
	private JCheckBox diagnosisDetailCheck;
	private JCheckBox statementPrintingCheckBox;
	private JCheckBox emailStatementCheck;
	private JLabel emailStatementLabel;
	private ButtonGroup statementGroup;
	private JRadioButton standard = null;
	private JRadioButton outstandingRadio = null;
	private JRadioButton full = null;
	/**
	 * These two flags mirror the statement-type radio buttons and are read by getStatementOptions.
	 */
	private boolean allBills;
	private boolean outstandingBillsOnly;
	private JLabel statementTypeLabel;
	private InteractionNode node;
	private EmailSettings emailSettings;
	/**
	 * Set at the start of loadPrintServices so that addUsersSettings looks printers up only once;
	 * the OK button reloads them regardless.
	 */
	private boolean printSevicesLoaded = false;
	private JPanel buttonsPanel;
	private JButton invertSelection;
	private JButton deSelectAll;
	private JButton selectAll;
	private String recipients;
	private boolean useAccountEmail = false;

	/**
	 * Table model over records: column 0 is the editable tick stored in the row, and columns 1 to
	 * 5 are read from the row's Account and from remittPayment. Index 6 returns the Account itself
	 * for getSelectedAccounts; it is not a visible column, since getColumnCount reports six.
	 */
	private final class TableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		private final String colNames[] = { "Select", "Account Name", "Acc No.", "File Ref", "Remit Liab", "Total Liab" };

		public TableModel() {
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int colIndex) {
			// Only column 0 reaches here because isCellEditable allows no other, so the write
			// lands in the tick slot.
			records[rowIndex][colIndex] = value;
			fireTableCellUpdated(rowIndex, colIndex);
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
			case 0:
				return Boolean.class;
			case 1:
				return String.class;
			case 2:
				return Long.class;
			case 3:
				return String.class;
			case 4:
				return Double.class;
			case 5:
				return Double.class;
			default:
				return super.getColumnClass(column);
			}
		}

		@Override
		public int getRowCount() {
			if (records == null)
				return 0;
			return records.length;
		}

		@Override
		public Object getValueAt(int row, int column) {
			// Every column is read through the Account in slot 1, so a row needs its Account set
			// before the table paints it.
			Account a = (Account) records[row][1];
			switch (column) {
			case 0:
				// The checkbox
				return records[row][0];
			case 1:
				return a.getName();
			case 2:
				return a.getNumber();
			case 3:
				return a.getFilingReference();
			case 4:
				// The accounts in records come from the same loop that fills remittPayment, so
				// each has a total here.
				return remittPayment.get(a);
			case 5:
				// Uses the same argument as getQualifyingAccounts and updateRecords, so this
				// column shows the balance they filter on.
				return a.getBalanceLiable(true);
			case 6:
				// The account object
				return a;
			default:
				return null;
			}
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return (column == 0);
		}
	}

	/**
	 * Stores the batch before initialize, since building the main view can call
	 * getQualifyingAccounts, which reads the batch's items.
	 */
	public PrintOptionsDialog(Frame owner, PaymentBatch remittance) throws HeadlessException {
		super(owner);
		this.remittance = remittance;
		initialize();
	}

	/**
	 * Leaves remittance null; setRemittance must supply it before any call that reads the batch,
	 * such as getQualifyingAccounts or the tasks built on OK.
	 */
	public PrintOptionsDialog(JDialog owner) throws HeadlessException {
		super(owner);
		initialize();
	}

	private void initialize() {
		// Being modal, showing the dialog blocks the caller until the OK handler or the close box
		// disposes it.
		this.setModal(true);
		setTitle("Printing Options");
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setContentPane(getMainPanel());
		// pack sizes the dialog first, because setLocationRelativeTo centers it using that size.
		pack();
		setLocationRelativeTo(getParent());
	}

	public void updateFieldsFromModel() {
	}

	public void updateModelFromFields() {
	}

	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			mainPanel.setLayout(new BorderLayout(3, 3));
			// Order matters: getWestPanel creates the grey summary labels and getCenterPanel the
			// per-run controls, before getSettingsPanel calls loadSettings, which writes to those
			// labels.
			mainPanel.add(getWestPanel(), BorderLayout.WEST);
			mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
			mainPanel.add(getSouthPanel(), BorderLayout.SOUTH);
			// Built now but not shown. This creates the settings checkboxes and radio buttons and
			// loads them from prefs, so getTasks and getStatementOptions can read them even if the
			// settings view is never opened.
			getSettingsPanel();
		}
		return mainPanel;
	}

	private JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setLayout(new VerticalLayout());
			centerPanel.add(getThreeColumnPanel());
			centerPanel.add(getTwoColumnPanel());
			// addUsersSettings relies on centerPanel being assigned above and on both column
			// panels existing; loadCenterPanelSettings then ticks the controls it created.
			addUsersSettings();
			loadCenterPanelSettings();
		}
		return centerPanel;
	}

	private JPanel getTwoColumnPanel() {
		if (twoColumnPanel == null) {
			twoColumnPanel = new JPanel();
			twoColumnPanel.setLayout(new ColumnLayout(2));
			// These two labels are made here rather than by getters, so addUsersSettings can use
			// them only after this panel is built.
			printStatementLabel = new JLabel();
			printStatementLabel.setText("Print Statements for short payments");
			printSummaryLabel = new JLabel();
			printSummaryLabel.setText("Print Remittance Summary");
		}
		return twoColumnPanel;
	}

	private JPanel getThreeColumnPanel() {
		if (threeColumnPanel == null) {
			threeColumnPanel = new JPanel();
			threeColumnPanel.setLayout(new ColumnLayout(3));
		}
		return threeColumnPanel;
	}

	/**
	 * Rebuilds the main view from the saved settings: each optional row is added when its
	 * preference is true and removed otherwise, so this can run again after Save or Discard.
	 * Re-adding a component already in a container moves it to the end, which keeps the rows in
	 * the same order on each call. Both branches call the getters, so every optional control
	 * exists after the first run even when hidden.
	 */
	@SuppressWarnings("unchecked")
	private void addUsersSettings() {
		if (centerPanel != null) {
			// The background row carries a printer combo; services are looked up here only the
			// first time the row is shown.
			if (prefs.getBoolean("backgroundPrintingCheckBox", false)) {
				threeColumnPanel.add(getPrintInBackgroundCheckBox());
				threeColumnPanel.add(getPrintInBackgroundLabel());
				if (!printSevicesLoaded)
					loadPrintServices();
				threeColumnPanel.add(getServiceCombo());
			} else {
				threeColumnPanel.remove(getPrintInBackgroundCheckBox());
				threeColumnPanel.remove(getPrintInBackgroundLabel());
				threeColumnPanel.remove(getServiceCombo());
			}
			// The summary row is added on every call and has no preference to hide it.
			twoColumnPanel.add(getPrintSummaryCheck());
			twoColumnPanel.add(printSummaryLabel);
			// Defaults to shown when the statement-printing preference has never been saved.
			if (prefs.getBoolean("statementPrintingCheckBox", true)) {
				twoColumnPanel.add(getPrintStatementCheck());
				twoColumnPanel.add(printStatementLabel);
			} else {
				twoColumnPanel.remove(getPrintStatementCheck());
				twoColumnPanel.remove(printStatementLabel);
			}
			if (prefs.getBoolean("statementEmailingCheckBox", false)) {
				twoColumnPanel.add(getEmailStatementCheck());
				twoColumnPanel.add(getEmailStatementLabel());
			} else {
				twoColumnPanel.remove(getEmailStatementCheck());
				twoColumnPanel.remove(getEmailStatementLabel());
			}
			if (prefs.getBoolean("invoicesCheckBox", false)) {
				twoColumnPanel.add(getPrintInvoicesCheckBox());
				twoColumnPanel.add(getPrintInvoicesLabel());
			} else {
				twoColumnPanel.remove(getPrintInvoicesCheckBox());
				twoColumnPanel.remove(getPrintInvoicesLabel());
			}
			if (prefs.getBoolean("emailStatementsCheckBox", false)) {
				twoColumnPanel.add(getEmailStatementsCheckBox());
				twoColumnPanel.add(getEmailStatementsLabel());
			} else {
				twoColumnPanel.remove(getEmailStatementsCheckBox());
				twoColumnPanel.remove(getEmailStatementsLabel());
			}
			// The account table is built lazily on first show, which reads the batch; when hiding,
			// the panel is removed only if it already exists, so the batch is not read just to
			// hide it.
			if (prefs.getBoolean("accountSelectionCheckBox", false)) {
				centerPanel.add(getAccountSelectionLabel());
				centerPanel.add(getAccountSelectionPanel());
			} else {
				centerPanel.remove(getAccountSelectionLabel());
				if (accountSelectionPanel != null)
					centerPanel.remove(accountSelectionPanel);
			}
		}
	}

	private JLabel getAccountSelectionLabel() {
		if (accountSelectionLabel == null) {
			accountSelectionLabel = new JLabel();
		}
		return accountSelectionLabel;
	}

	private JCheckBox getPrintInvoicesCheckBox() {
		if (printInvoicesCheck == null) {
			printInvoicesCheck = new JCheckBox();
		}
		return printInvoicesCheck;
	}

	private JLabel getPrintInvoicesLabel() {
		if (printInvoicesLabel == null) {
			printInvoicesLabel = new JLabel("Print Invoices for short payments");
		}
		return printInvoicesLabel;
	}

	private JLabel getEmailStatementLabel() {
		if (emailStatementLabel == null) {
			emailStatementLabel = new JLabel("Email statements for short payments");
		}
		return emailStatementLabel;
	}

	private JCheckBox getPrintInBackgroundCheckBox() {
		if (printInBackgroundCheck == null) {
			printInBackgroundCheck = new JCheckBox();
		}
		return printInBackgroundCheck;
	}

	private JLabel getPrintInBackgroundLabel() {
		if (printInBackgroundLabel == null) {
			printInBackgroundLabel = new JLabel("Print in background");
		}
		return printInBackgroundLabel;
	}

	private JCheckBox getEmailStatementsCheckBox() {
		if (emailStatementsCheck == null) {
			emailStatementsCheck = new JCheckBox();
		}
		return emailStatementsCheck;
	}

	private JLabel getEmailStatementsLabel() {
		if (emailStatementsLabel == null) {
			emailStatementsLabel = new JLabel("Email statements for short payments");
		}
		return emailStatementsLabel;
	}

	/**
	 * This method initializes accountSelectionPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getAccountSelectionPanel() {
		if (accountSelectionPanel == null) {
			accountSelectionPanel = new JPanel();
			accountSelectionPanel.setLayout(new VerticalLayout());
			accountSelectionPanel.add(getButtonsPanel());
			// getQualifyingAccounts must run before updateRecords, because updateRecords sizes and
			// fills records from the accounts field that it sets.
			getQualifyingAccounts();
			updateRecords();
			accountsTable = new MesTable();
			// The model reads the records field on every call, so the selection buttons can change
			// records in place and then fire a change.
			accountTable = new TableModel();
			accountsTable.setModel(accountTable);

			// colWidths has five entries for six columns, so the last column keeps its default
			// width.
			for (int i = 0; i < colWidths.length; i++) {
				accountsTable.getColumnModel().getColumn(i).setPreferredWidth(colWidths[i]);
			}
			accountsTable.setPreferredScrollableViewportSize(new Dimension(500, 120));
			accountsTable.getTableHeader().setReorderingAllowed(false);
			accountsTable.setColumnSelectionAllowed(false);
			accountsTable.setRowSelectionAllowed(false);
			JScrollPane scrollPane = new JScrollPane(accountsTable);
			accountSelectionPanel.add(scrollPane);
		}
		return accountSelectionPanel;
	}

	private JPanel getButtonsPanel() {
		if (buttonsPanel == null) {
			buttonsPanel = new JPanel();
			buttonsPanel.setLayout(new ButtonAreaLayout());
			buttonsPanel.add(getSelectAllButton());
			buttonsPanel.add(getDeSelectAllButton());
			buttonsPanel.add(getInvertSelectionButton());
		}
		return buttonsPanel;
	}

	/**
	 * This method initializes selectAll
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getSelectAllButton() {
		if (selectAll == null) {
			selectAll = new JButton("Select All");
			selectAll.setVerifyInputWhenFocusTarget(true);
			selectAll.addActionListener(new java.awt.event.ActionListener() {
				@Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
					selectAll();
				}
			});
		}
		return selectAll;
	}

	/**
	 * This method initializes deSelectAll
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getDeSelectAllButton() {
		if (deSelectAll == null) {
			deSelectAll = new JButton("De-Select All");
			deSelectAll.setVerifyInputWhenFocusTarget(true);
			deSelectAll.addActionListener(new java.awt.event.ActionListener() {
				@Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
					deSelectAll();
				}
			});
		}
		return deSelectAll;
	}

	/**
	 * This method initializes invertSelection
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getInvertSelectionButton() {
		if (invertSelection == null) {
			invertSelection = new JButton("Invert Selection");
			invertSelection.setVerifyInputWhenFocusTarget(true);
			invertSelection.addActionListener(new java.awt.event.ActionListener() {
				@Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
					invertSelection();
				}
			});
		}
		return invertSelection;
	}

	/**
	 * records exists here because these buttons sit in the account panel, which builds records
	 * before any click can reach them.
	 */
	private void selectAll() {
		for (int i = 0; i < records.length; i++) {
			records[i][0] = true;
		}
		// fireTableDataChanged makes the table reread every cell, since records was changed
		// directly rather than through setValueAt.
		accountTable.fireTableDataChanged();
	}

	private void deSelectAll() {
		for (int i = 0; i < records.length; i++) {
			records[i][0] = false;
		}
		accountTable.fireTableDataChanged();

	}

	private void invertSelection() {
		for (int i = 0; i < records.length; i++) {
			// Reads the tick through toString, so it works whether the cell holds the Boolean set
			// by updateRecords or one written back by the table editor; true becomes false and
			// false becomes true.
			if (!Boolean.parseBoolean(records[i][0].toString())) {
				records[i][0] = true;
			} else {
				records[i][0] = false;
			}
		}
		accountTable.fireTableDataChanged();
	}

	private JPanel getWestPanel() {
		if (westPanel == null) {
			westPanel = new JPanel();
			westPanel.setFocusCycleRoot(false);
			westPanel.setLayout(new VerticalLayout());
			JLabel settings = new JLabel("Configure Settings", Application.getInstance().getTinyIcon("settings.png"), SwingConstants.LEFT);
			// Swaps the main view for the settings view inside the same mainPanel. loadSettings
			// resets the controls from prefs, dropping edits left by an earlier Discard, and pack
			// resizes the dialog for the new content.
			settings.addMouseListener(new MouseAdapter() {
				@Override
                public void mouseClicked(MouseEvent e) {
					mainPanel.remove(getCenterPanel());
					mainPanel.remove(getWestPanel());
					mainPanel.remove(getSouthPanel());
					mainPanel.add(getSettingsWestPanel(), BorderLayout.WEST);
					mainPanel.add(getSettingsPanel(), BorderLayout.CENTER);
					loadSettings();
					pack();
				}
			});
			westPanel.add(settings);
			// Blank fixed-size label used as a spacer under the settings link.
			settings = new JLabel();
			settings.setPreferredSize(new Dimension(20, 18));
			westPanel.add(settings);
			TitleSeparator settingsSeparator = new TitleSeparator();
			settingsSeparator.setForeground(Color.GRAY.brighter());
			westPanel.add(settingsSeparator);
			// These grey labels summarise the saved settings; their text is set by loadSettings,
			// statementTypeChangedActionPerformed and updateStatementsEnabled.
			westPanel.add(getBackgroundPrintingLabel());
			westPanel.add(getRemittanceOrderLabel());
			westPanel.add(getStatementTypeLabel());
			westPanel.add(getFullBillDetailLabel());
			westPanel.add(getFullPatientDetailLabel());
			westPanel.add(getDiagnosisDetailLabel());
			westPanel.add(new JLabel());
			westPanel.setBackground(MesGraphicsUtils.makeTranslucent(Color.BLUE, 5));
		}
		return westPanel;
	}

	private JLabel getBackgroundPrintingLabel() {
		if (backgroundPrintingLabel == null) {
			backgroundPrintingLabel = new JLabel();
			backgroundPrintingLabel.setFont(new Font("Courier New", Font.PLAIN, 10));
			backgroundPrintingLabel.setForeground(Color.LIGHT_GRAY);
			backgroundPrintingLabel.setText("");
		}
		return backgroundPrintingLabel;
	}

	private JLabel getRemittanceOrderLabel() {
		if (remittanceOrderLabel == null) {
			remittanceOrderLabel = new JLabel();
			remittanceOrderLabel.setFont(new Font("Courier New", Font.PLAIN, 10));
			remittanceOrderLabel.setForeground(Color.LIGHT_GRAY);
			remittanceOrderLabel.setText("");
		}
		return remittanceOrderLabel;
	}

	private JLabel getStatementTypeLabel() {
		if (statementTypeLabel == null) {
			statementTypeLabel = new JLabel();
			statementTypeLabel.setFont(new Font("Courier New", Font.PLAIN, 10));
			statementTypeLabel.setForeground(Color.LIGHT_GRAY);
			statementTypeLabel.setText("");
		}
		return statementTypeLabel;
	}

	private JLabel getFullBillDetailLabel() {
		if (fullBillDetailLabel == null) {
			fullBillDetailLabel = new JLabel();
			fullBillDetailLabel.setFont(new Font("Courier New", Font.PLAIN, 10));
			fullBillDetailLabel.setForeground(Color.LIGHT_GRAY);
			fullBillDetailLabel.setText("");
		}
		return fullBillDetailLabel;
	}

	private JLabel getFullPatientDetailLabel() {
		if (fullPatientDetailLabel == null) {
			fullPatientDetailLabel = new JLabel();
			fullPatientDetailLabel.setFont(new Font("Courier New", Font.PLAIN, 10));
			fullPatientDetailLabel.setForeground(Color.LIGHT_GRAY);
			fullPatientDetailLabel.setText("");
		}
		return fullPatientDetailLabel;
	}

	private JLabel getDiagnosisDetailLabel() {
		if (diagnosisDetailLabel == null) {
			diagnosisDetailLabel = new JLabel();
			diagnosisDetailLabel.setFont(new Font("Courier New", Font.PLAIN, 10));
			diagnosisDetailLabel.setForeground(Color.LIGHT_GRAY);
			diagnosisDetailLabel.setText("");
		}
		return diagnosisDetailLabel;
	}

	/**
	 * Selected by default, so a fresh group starts on Standard until loadSettings applies the
	 * saved choice.
	 */
	private JRadioButton getStandard() {
		if (standard == null) {
			standard = new JRadioButton();
			standard.setText("Standard");
			standard.setSelected(true);
			standard.setBorder(null);
			standard.setMnemonic(KeyEvent.VK_PLUS);
			// All three statement-type buttons share statementTypeChangedActionPerformed, which
			// checks every button rather than the event source.
			standard.addActionListener(new java.awt.event.ActionListener() {
				@Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
					statementTypeChangedActionPerformed(e);
				}
			});
		}
		return standard;
	}

	private JRadioButton getOutstanding() {
		if (outstandingRadio == null) {
			outstandingRadio = new JRadioButton();
			outstandingRadio.setText("Outstanding Bills Only");
			outstandingRadio.setBorder(null);
			outstandingRadio.setMnemonic(KeyEvent.VK_PLUS);
			outstandingRadio.addActionListener(new java.awt.event.ActionListener() {
				@Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
					statementTypeChangedActionPerformed(e);
				}
			});
		}
		return outstandingRadio;
	}

	private JRadioButton getFull() {
		if (full == null) {
			full = new JRadioButton();
			full.setText("Full Statement");
			full.setBorder(null);
			full.setMnemonic(KeyEvent.VK_PLUS);
			full.addActionListener(new java.awt.event.ActionListener() {
				@Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
					statementTypeChangedActionPerformed(e);
				}
			});
		}
		return full;
	}

	/**
	 * Grouping the three buttons means selecting one clears the others.
	 */
	private ButtonGroup getStatementGroup() {
		if (statementGroup == null) {
			statementGroup = new ButtonGroup();
			statementGroup.add(getStandard());
			statementGroup.add(getOutstanding());
			statementGroup.add(getFull());
		}
		return statementGroup;
	}

	private JPanel getSettingsWestPanel() {
		if (settingsWestPanel == null) {
			settingsWestPanel = new JPanel();
			settingsWestPanel.setFocusCycleRoot(false);
			settingsWestPanel.setLayout(new VerticalLayout());
			settingsWestPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			JLabel settings = new JLabel("Save Settings", Application.getInstance().getTinyIcon("media-floppy.png"), SwingConstants.LEFT);
			settings.addMouseListener(new MouseAdapter() {
				@Override
                public void mouseClicked(MouseEvent e) {
					// saveSettings must come first, since addUsersSettings reads prefs to decide
					// which rows to show.
					saveSettings();
					addUsersSettings();
					mainPanel.remove(getSettingsWestPanel());
					mainPanel.remove(getSettingsPanel());
					mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
					mainPanel.add(getWestPanel(), BorderLayout.WEST);
					mainPanel.add(getSouthPanel(), BorderLayout.SOUTH);
					pack();
				}
			});
			settingsWestPanel.add(settings);
			settings = new JLabel("Discard", Application.getInstance().getTinyIcon("cancel.png"), SwingConstants.LEFT);
			settings.addMouseListener(new MouseAdapter() {
				@Override
                public void mouseClicked(MouseEvent e) {
					// Discard rebuilds the main view from the unchanged prefs; edits left in the
					// settings controls stay until loadSettings runs again on the next visit to
					// the settings view.
					addUsersSettings();
					mainPanel.remove(getSettingsWestPanel());
					mainPanel.remove(getSettingsPanel());
					mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
					mainPanel.add(getWestPanel(), BorderLayout.WEST);
					mainPanel.add(getSouthPanel(), BorderLayout.SOUTH);
					pack();
				}
			});
			settingsWestPanel.add(settings);
			settings = new JLabel();
			settingsWestPanel.add(settings);
		}
		return settingsWestPanel;
	}

	private JPanel getSouthPanel() {
		if (southPanel == null) {
			southPanel = new JPanel();
			southPanel.setFocusCycleRoot(false);
			southPanel.setLayout(new BorderLayout(3, 3));
			southPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			southPanel.add(getButtonPanel(), BorderLayout.CENTER);
		}
		return southPanel;
	}

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new ButtonAreaLayout());
			buttonPanel.add(getOkButton());
		}
		return buttonPanel;
	}

	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton();
			okButton.setText("Ok");
			okButton.setMnemonic('o');
			okButton.addActionListener(new java.awt.event.ActionListener() {
				@Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
					okButtonActionPerformed(e);
				}
			});
		}
		return okButton;
	}

	/**
	 * Builds the settings controls only once, but loadSettings runs on every call, so each call
	 * resets them to the saved values. The blank labels fill cells of the three-column layout to
	 * place the checkboxes.
	 */
	private JPanel getSettingsPanel() {
		if (settingsPanel == null) {
			settingsPanel = new JPanel();
			settingsPanel.setLayout(new ColumnLayout(3));
			remittanceSummaryByAccountCheckBox = new JCheckBox("Print the remittance summary in account order");
			invoicesCheckBox = new JCheckBox("Enable invoice printing");
			fullBillDetailCheck = new JCheckBox("Show full bill details on statement");
			fullPatientDetailCheck = new JCheckBox("Show full patient details on statement");
			diagnosisDetailCheck = new JCheckBox("Show diagnosis on statement");
			statementPrintingCheckBox = new JCheckBox("Enable statement printing");
			// Ticking or unticking either statement option enables or disables the statement
			// detail controls at once, before anything is saved.
			statementPrintingCheckBox.addActionListener(new ActionListener() {
				@Override
                public void actionPerformed(ActionEvent e) {
					updateStatementsEnabled();
				}
			});
			statementEmailingCheckBox = new JCheckBox("Enable statement emailing");
			statementEmailingCheckBox.addActionListener(new ActionListener() {
				@Override
                public void actionPerformed(ActionEvent e) {
					updateStatementsEnabled();
				}
			});
			accountSelectionCheckBox = new JCheckBox("Enable account selection");
			settingsPanel.add(new JLabel());
			settingsPanel.add(new JLabel());
			settingsPanel.add(remittanceSummaryByAccountCheckBox);
			settingsPanel.add(new JLabel());
			settingsPanel.add(new JLabel());
			settingsPanel.add(invoicesCheckBox);
			settingsPanel.add(new JLabel());
			settingsPanel.add(new JLabel());
			settingsPanel.add(statementPrintingCheckBox);
			settingsPanel.add(statementEmailingCheckBox);
			settingsPanel.add(new JLabel());
			// Grouping happens before the buttons are added, so they are exclusive from the start.
			getStatementGroup();
			settingsPanel.add(getStandard());
			settingsPanel.add(getOutstanding());
			settingsPanel.add(getFull());
			settingsPanel.add(fullBillDetailCheck);
			settingsPanel.add(fullPatientDetailCheck);
			settingsPanel.add(diagnosisDetailCheck);
			settingsPanel.add(accountSelectionCheckBox);
		}
		loadSettings();
		return settingsPanel;
	}

	public JCheckBox getPrintStatementCheck() {
		if (printStatementCheck == null) {
			printStatementCheck = new JCheckBox();
		}
		return printStatementCheck;
	}

	public JCheckBox getEmailStatementCheck() {
		if (emailStatementCheck == null) {
			emailStatementCheck = new JCheckBox();
		}
		return emailStatementCheck;
	}

	public JCheckBox getPrintSummaryCheck() {
		if (printSummaryCheck == null) {
			printSummaryCheck = new JCheckBox();
		}
		return printSummaryCheck;
	}

	/**
	 * Stays empty until loadPrintServices installs a model of the found services.
	 */
	private JComboBox getServiceCombo() {
		if (serviceCombo == null) {
			serviceCombo = new JComboBox();
			serviceCombo.getModel().getSelectedItem();
		}
		return serviceCombo;
	}

	/**
	 * Copies prefs into the settings controls and the grey summary labels; it needs getWestPanel
	 * to have made the labels and getSettingsPanel to have made the controls.
	 */
	private void loadSettings() {
		remittanceSummaryByAccountCheckBox.setSelected(prefs.getBoolean("remittanceSummaryByAccountCheckBox", false));
		invoicesCheckBox.setSelected(prefs.getBoolean("invoicesCheckBox", false));
		accountSelectionCheckBox.setSelected(prefs.getBoolean("accountSelectionCheckBox", false));
		if (prefs.getBoolean("remittanceSummaryByAccountCheckBox", false)) {
			remittanceOrderLabel.setText("Remittance in Account Order");
		} else {
			remittanceOrderLabel.setText("Remittance in Entered Order");
		}
		// The detail options apply only to statements, so they are refreshed only when printing or
		// emailing statements is enabled. With both off, the detail checkboxes keep their current
		// state and updateStatementsEnabled(false) blanks their labels.
		boolean statementSettingsEnabled = false;
		if (prefs.getBoolean("statementPrintingCheckBox", false)) {
			statementPrintingCheckBox.setSelected(true);
			statementSettingsEnabled = true;
		} else {
			statementPrintingCheckBox.setSelected(false);
		}
		if (prefs.getBoolean("statementEmailingCheckBox", false)) {
			statementEmailingCheckBox.setSelected(true);
			statementSettingsEnabled = true;
		} else {
			statementEmailingCheckBox.setSelected(false);
		}
		if (statementSettingsEnabled) {
			if (prefs.getBoolean("fullBillDetailCheck", false)) {
				fullBillDetailCheck.setSelected(true);
				fullBillDetailLabel.setText("Full bill details on statement");
			} else {
				fullBillDetailCheck.setSelected(false);
				fullBillDetailLabel.setText("Summary bill details on statement");
			}
			if (prefs.getBoolean("fullPatientDetailCheck", false)) {
				fullPatientDetailCheck.setSelected(true);
				fullPatientDetailLabel.setText("Full bill patient on statement");
			} else {
				fullPatientDetailCheck.setSelected(false);
				fullPatientDetailLabel.setText("Summary patient details on statement");
			}
			if (prefs.getBoolean("diagnosisDetailCheck", false)) {
				diagnosisDetailCheck.setSelected(true);
				diagnosisDetailLabel.setText("Show diagnosis on statement");
			} else {
				diagnosisDetailCheck.setSelected(false);
				diagnosisDetailLabel.setText("Hide diagnosis on statement");
			}
		}
		// The three keys are saved from one ButtonGroup, so normally only one is true. The call
		// with null then recomputes the flags and the label, which works because the event is
		// never read.
		standard.setSelected(prefs.getBoolean("standard", true));
		outstandingRadio.setSelected(prefs.getBoolean("outstanding", false));
		full.setSelected(prefs.getBoolean("full", false));
		statementTypeChangedActionPerformed(null);
		updateStatementsEnabled(statementSettingsEnabled);
	}

	/**
	 * Live version for checkbox clicks: statement details are enabled when either printing or
	 * emailing is ticked, read from the controls rather than from prefs.
	 */
	private void updateStatementsEnabled() {
		boolean statementSettingsEnabled = false;
		if (statementPrintingCheckBox.isSelected())
			statementSettingsEnabled = true;
		if (statementEmailingCheckBox.isSelected())
			statementSettingsEnabled = true;
		updateStatementsEnabled(statementSettingsEnabled);
	}

	/**
	 * Account selection is switched with the statement settings as well, because getAccounts feeds
	 * only the statement tasks. When disabled, the summary labels are cleared; when enabled, their
	 * text is left to loadSettings.
	 */
	private void updateStatementsEnabled(boolean statementSettingsEnabled) {
		fullBillDetailCheck.setEnabled(statementSettingsEnabled);
		fullPatientDetailCheck.setEnabled(statementSettingsEnabled);
		diagnosisDetailCheck.setEnabled(statementSettingsEnabled);
		accountSelectionCheckBox.setEnabled(statementSettingsEnabled);
		getStandard().setEnabled(statementSettingsEnabled);
		getOutstanding().setEnabled(statementSettingsEnabled);
		getFull().setEnabled(statementSettingsEnabled);
		if (!statementSettingsEnabled) {
			statementTypeLabel.setText("");
			fullBillDetailLabel.setText("");
			fullPatientDetailLabel.setText("");
			diagnosisDetailLabel.setText("");
		}
	}

	/**
	 * Writes every settings control to prefs and flushes so the values reach the backing store; a
	 * failed flush only shows an error message.
	 */
	private void saveSettings() {
		prefs.putBoolean("remittanceSummaryByAccountCheckBox", remittanceSummaryByAccountCheckBox.isSelected());
		prefs.putBoolean("invoicesCheckBox", invoicesCheckBox.isSelected());
		prefs.putBoolean("statementPrintingCheckBox", statementPrintingCheckBox.isSelected());
		prefs.putBoolean("statementEmailingCheckBox", statementEmailingCheckBox.isSelected());
		prefs.putBoolean("fullBillDetailCheck", fullBillDetailCheck.isSelected());
		prefs.putBoolean("fullPatientDetailCheck", fullPatientDetailCheck.isSelected());
		prefs.putBoolean("diagnosisDetailCheck", diagnosisDetailCheck.isSelected());
		prefs.putBoolean("standard", standard.isSelected());
		prefs.putBoolean("outstanding", outstandingRadio.isSelected());
		prefs.putBoolean("full", full.isSelected());
		prefs.putBoolean("accountSelectionCheckBox", accountSelectionCheckBox.isSelected());
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			Application.showError("Failed to save these settings");

		}
	}

	/**
	 * Saves the per-run checkboxes when OK is pressed, so the next dialog starts with the same
	 * ticks; controls never created are skipped.
	 */
	private void saveCenterPanelSettings() {
		if (printInBackgroundCheck != null) {
			prefs.putBoolean("printInBackgroundCheck", printInBackgroundCheck.isSelected());
			// printInBackgroundCheck and serviceCombo are created together in addUsersSettings, so
			// serviceCombo exists here. The printer is saved by its PrinterName, which
			// loadPrintServices then matches against the found services.
			if (printInBackgroundCheck.isSelected() && serviceCombo.getModel() != null && serviceCombo.getModel().getSelectedItem() != null)
				prefs.put("printerName", ((PrintService) serviceCombo.getModel().getSelectedItem()).getAttribute(PrinterName.class).getValue());
		}
		if (printSummaryCheck != null)
			prefs.putBoolean("printSummaryCheck", printSummaryCheck.isSelected());
		if (printStatementCheck != null)
			prefs.putBoolean("printStatementCheck", printStatementCheck.isSelected());
		if (emailStatementCheck != null)
			prefs.putBoolean("emailStatementCheck", emailStatementCheck.isSelected());
		if (printInvoicesCheck != null)
			prefs.putBoolean("printInvoicesCheck", printInvoicesCheck.isSelected());
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			Application.showError("Failed to save these settings");
		}
	}

	/**
	 * Restores the ticks saved by saveCenterPanelSettings; it runs once, from getCenterPanel,
	 * after addUsersSettings has created the controls.
	 */
	private void loadCenterPanelSettings() {
		if (printInBackgroundCheck != null)
			printInBackgroundCheck.setSelected(prefs.getBoolean("printInBackgroundCheck", false));
		if (printSummaryCheck != null)
			printSummaryCheck.setSelected(prefs.getBoolean("printSummaryCheck", false));
		if (printStatementCheck != null)
			printStatementCheck.setSelected(prefs.getBoolean("printStatementCheck", false));
		if (emailStatementCheck != null)
			emailStatementCheck.setSelected(prefs.getBoolean("emailStatementCheck", false));
		if (printInvoicesCheck != null)
			printInvoicesCheck.setSelected(prefs.getBoolean("printInvoicesCheck", false));
	}

	/**
	 * Updates the statement-type flags used by getStatementOptions and the matching summary label.
	 * It runs on user clicks and when loadSettings restores a selection.
	 */
	private void statementTypeChangedActionPerformed(java.awt.event.ActionEvent e) {
		// If no button is selected, the flags and the label keep their previous values; Standard
		// clears both flags.
		if (standard.isSelected()) {
			outstandingBillsOnly = false;
			allBills = false;
			statementTypeLabel.setText("Standard Statement");
		} else if (outstandingRadio.isSelected()) {
			outstandingBillsOnly = true;
			allBills = false;
			statementTypeLabel.setText("Outstanding Bills Statement");
		} else if (full.isSelected()) {
			outstandingBillsOnly = false;
			allBills = true;
			statementTypeLabel.setText("Full Statement");
		}
	}

	/**
	 * Rebuilds accounts and remittPayment from the batch, which must be set. Each non-ignored item
	 * with an account adds its getAmountOutstanding to that account's total; for example, items of
	 * 100 and 50 for one account give 150. Only accounts whose liable balance is above zero are
	 * returned, in HashSet order.
	 */
	public Account[] getQualifyingAccounts() {
		PaymentBatchItem[] items = remittance.getItems();
		// A null items array yields empty collections and an empty result.
		int hashSize = items == null ? 0 : items.length;
		accounts = new HashSet<Account>(hashSize);
		remittPayment = new HashMap<Account, Double>(hashSize);
		if (items != null) {

			for (PaymentBatchItem it : items) {
				if (!it.isIgnored()) {
					Account acc = it.getAccount();
					if (acc != null) {
						double amt = 0;
						// An account seen for the first time starts its total from zero.
						if (remittPayment.get(acc) != null)
							amt = remittPayment.get(acc);
						amt += it.getAmountOutstanding();
						remittPayment.put(acc, amt);
						// The amount is totalled even for accounts that this balance test leaves
						// out of the result.
						if (acc.getBalanceLiable(true) > 0) {
							accounts.add(acc);
						}

					}
				}
			}
		}
		Account acc[] = new Account[accounts.size()];
		accounts.toArray(acc);
		return acc;
	}

	/**
	 * Assumes getQualifyingAccounts has filled accounts, and sizes the rows to it. A row is
	 * pre-ticked when the balance reaches the practice's minimum statement balance: with a minimum
	 * of 100, a balance of 120 is ticked and 80 is not.
	 */
	private void updateRecords() {
		records = new Object[accounts.size()][3];
		int a = 0;
		for (Account acc : accounts) {
			if (acc != null) {
				if (acc.getBalanceLiable(true) > 0) {
					records[a][1] = acc;

					if (acc.getBalanceLiable(true) >= Practice.getInstance().getMinimumStatementBalance()) {
						records[a][0] = true;
					} else {
						records[a][0] = false;
					}

					a++;
				}
			}
		}
	}

	/**
	 * Collects the ticked rows by reading column 0 and the hidden index 6, which returns the
	 * Account, and replaces the accounts field as a side effect. It needs accountTable, which
	 * exists only once the account panel has been built.
	 */
	public Account[] getSelectedAccounts() {
		accounts = new HashSet<Account>(accountTable.getRowCount());
		for (int a = 0; a < accountTable.getRowCount(); a++) {
			if (Boolean.parseBoolean(accountTable.getValueAt(a, 0).toString())) {
				accounts.add((Account) accountTable.getValueAt(a, 6));
			}
		}
		Account acc[] = new Account[accounts.size()];
		accounts.toArray(acc);
		return acc;
	}

	/**
	 * With account selection enabled in the settings, statements go to the ticked rows; otherwise
	 * they go to every qualifying account in the batch. Each call rebuilds the result, so getTasks
	 * computes it separately for the email task and the print task.
	 */
	public Account[] getAccounts() {
		Account[] accounts = null;
		if (accountSelectionCheckBox != null && accountSelectionCheckBox.isSelected()) {
			accounts = getSelectedAccounts();

		} else {
			accounts = getQualifyingAccounts();
		}
		return accounts;
	}

	/**
	 * The lookup runs inside a ProgressDialog, and the services field is read straight after
	 * doWork returns. If the lookup throws, services stays null and the combo is left empty.
	 */
	private void loadPrintServices() {
		// Set first, so addUsersSettings will not repeat the lookup even if this one fails.
		printSevicesLoaded = true;
		DocFlavor flavor = null;
		// The PrinterJob only supplies a name for the JobName attribute; services are filtered by
		// the printable flavor and that attribute.
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setJobName("Detailed Account Statement");
		flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
		PrintRequestAttributeSet attributeSet = new HashPrintRequestAttributeSet();
		attributeSet.add(new JobName(job.getJobName(), null));
		PrintServiceFinder finder = new PrintServiceFinder(flavor, attributeSet);

		new ProgressDialog(finder).doWork();

		PrintService[] services = finder.services;
		// A new DefaultComboBoxModel over a non-empty array selects its first service, but
		// printService is set only by a name match below.
		getServiceCombo().setModel(services != null ? new DefaultComboBoxModel(services) : new DefaultComboBoxModel());
		// First choice: the printer saved by saveCenterPanelSettings when background printing was
		// ticked.
		printerName = prefs.get("printerName", null);
		if (services != null && printerName != null) {
			for (int s = 0; s < services.length; s++) {
				if (printerName.equals(services[s].getAttribute(PrinterName.class).getValue())) {
					printService = services[s];
					serviceCombo.getModel().setSelectedItem(printService);
					return;
				}
			}
		}
		// Saved printer not available, fall back to the document printers
		printerName = JasperDocumentPrinter.getPrinterName("Med Aid Remittance Document");
		// Tries each document printer name in turn and keeps the first one that is set.
		if (printerName == null)
			printerName = JasperDocumentPrinter.getPrinterName("Detailed AccountStatement");
		if (printerName == null)
			printerName = JasperDocumentPrinter.getPrinterName("Invoice");
		// If no name matches, printService keeps its earlier value, which is null on the first
		// call.
		if (services != null && printerName != null) {
			for (int s = 0; s < services.length; s++) {
				if (printerName.equals(services[s].getAttribute(PrinterName.class).getValue())) {
					printService = services[s];
					serviceCombo.getModel().setSelectedItem(printService);
					return;
				}
			}
		}

	}

	/**
	 * Saving first lets the reload below select the printer just chosen in the combo, since
	 * loadPrintServices matches against the saved printerName.
	 */
	private void okButtonActionPerformed(java.awt.event.ActionEvent e) {
		saveCenterPanelSettings();
		recipients = null;
		useAccountEmail = false;
		// Runs even if services were loaded before, so printService reflects the current services
		// and the saved printer.
		loadPrintServices();
		// The interaction node gets the practice id before it is handed to the worker.
		node = Application.getInstance().getCurrentNode().getNode("record-rem");
		node.put("practiceId", Long.valueOf(Practice.getInstance().getId()));
		try {
			List<PrinterCallable> tasks = getTasks();
			RemittanceWorker worker = new RemittanceWorker();
			worker.setNode(node);
			worker.setPrintService(printService);
			worker.setTaskList(tasks);
			// Shown over this dialog; the tasks run inside the worker with the chosen printer and
			// node.
			WorkerPane.showDialog(this, "Processing Remittance", worker);
		} catch (Exception ex) {
			Application.showException(this, ex);
		}
		// Disposing ends this modal dialog in every case, including after an exception has been
		// shown.
		dispose();
	}

	/**
	 * Adds tasks in a fixed order: summary, invoices, emailed statements, then printed statements.
	 * The statement options are computed once and shared by both statement tasks.
	 */
	private List<PrinterCallable> getTasks() throws Exception {
		List<PrinterCallable> tasks = new ArrayList<PrinterCallable>();
		int options = getStatementOptions();
		// The summary checkbox has no parent check because addUsersSettings adds it on every call.
		if (printSummaryCheck.isSelected()) {
			PrintRemittanceTask task = new PrintRemittanceTask();
			task.setRemittance(remittance);
			task.setOrderByAccount(remittanceSummaryByAccountCheckBox.isSelected());
			tasks.add(task);
		}
		// The getParent check skips controls that addUsersSettings removed from the view, since a
		// hidden checkbox can still be ticked from its saved preference.
		if (printInvoicesCheck.isSelected() && printInvoicesCheck.getParent() != null) {
			PrintInvoiceTask task = new PrintInvoiceTask();
			task.setRemittance(remittance);
			tasks.add(task);
		}
		if (emailStatementCheck.isSelected() && emailStatementCheck.getParent() != null) {
			EmailStatementTask task = new EmailStatementTask();
			task.setAccounts(getAccounts());
			task.setStatementOptions(options);
			tasks.add(task);
		}
		if (printStatementCheck.isSelected() && printStatementCheck.getParent() != null) {
			PrintStatementTask task = new PrintStatementTask();
			task.setAccounts(getAccounts());
			task.setStatementOptions(options);
			tasks.add(task);
		}
		return tasks;
	}

	/**
	 * Combines the statement choices into bit flags: 1 for outstanding bills only, 2 for all
	 * bills, 4 for full patient detail and 8 for full bill detail. For example, full bill detail
	 * together with Full Statement gives 8 | 2 = 10. The outstandingBillsOnly and allBills fields
	 * are set when a statement-type radio button fires and when loadSettings restores a selection.
	 */
	private int getStatementOptions() {
		int options = 0;
		if (fullBillDetailCheck.isSelected()) {
			options |= 8;
		}
		if (outstandingBillsOnly) {
			options |= 1;
		}
		if (fullPatientDetailCheck.isSelected()) {
			options |= 4;
		}
		if (allBills) {
			options |= 2;
		}
		return options;
	}

	/**
	 * Performs the print-service lookup as a ProgressWorker; it reports indeterminate progress and
	 * cannot be interrupted, and on failure it shows the error itself.
	 */
	private final class PrintServiceFinder extends ProgressWorker {
		private final DocFlavor flavor;
		private final PrintRequestAttributeSet attr;
		private PrintService[] services = null;

		private PrintServiceFinder(DocFlavor flavor, PrintRequestAttributeSet attr) {
			this.flavor = flavor;
			this.attr = attr;
		}

		public String getDescription() {
			return "Finding Print Services";
		}

		public boolean isIndeterminate() {
			return true;
		}

		public boolean isInteruptable() {
			return false;
		}

		@Override
		public void run() {
			try {
				// Returns the services that can print the given flavor with the given job
				// attributes.
				services = PrintServiceLookup.lookupPrintServices(flavor, attr);
			} catch (Exception ex) {
				Application.showException("Failed to load the list of Printers", ex);
			}

		}
	}

	private PrintService getPrintService() {
		return printService;
	}

	/**
	 * Preferred widths for table columns 0 to 4, applied in getAccountSelectionPanel.
	 */
	private static final int[] colWidths = new int[] { 50, 240, 70, 70, 70 };
	/**
	 * User preference node for this class's package; every key the dialog reads or writes lives
	 * here, and any class in the same package that asks for its package node gets the same node.
	 */
	public static Preferences prefs = Preferences.userNodeForPackage(PrintOptionsDialog.class);

	/**
	 * Sets the batch read by getQualifyingAccounts and by the tasks; an account table that is
	 * already built is not refreshed.
	 */
	public void setRemittance(PaymentBatch remittance) {
		this.remittance = remittance;
	}

}
