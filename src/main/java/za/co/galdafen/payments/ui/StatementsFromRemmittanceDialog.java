/*
 * Shows a modal dialog that lets the user pick, for one payment batch, which documents to produce
 * (remittance, statements, invoices, emailed statements), how statements are laid out, which
 * printer to use, and which accounts to include. The constructor builds the panels, loads the
 * account rows from the batch, and looks up print services behind a progress dialog. The caller
 * reads the choices through the getters once the dialog closes. Checkbox choices are stored in
 * user preferences under a key built from the practice and the user, and are written back only
 * when Ok is pressed.
 */
package za.co.galdafen.payments.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.oaf.progress.ProgressDialog;
import za.co.galdafen.oaf.progress.ProgressWorker;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.payments.PaymentBatchItem;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.TitledBorder;
import za.co.galdafen.utils.SQLUtils;

/**
 * Shows the document and account choices for one payment batch. Most getters return values
 * captured in accept, so they hold their defaults unless Ok was pressed.
 */
public class StatementsFromRemmittanceDialog extends JDialog {


	/**
	 * Runs the print-service lookup as a progress task and keeps the result in services for the
	 * constructor to read after doWork returns.
	 */
	private final class PrintServiceFinder extends ProgressWorker {

		private final DocFlavor flavor;
		private final PrintRequestAttributeSet attr;
		/**
		 * Stays null if the lookup throws, after the exception has been shown to the user.
		 */
		private PrintService[] services = null;

		private PrintServiceFinder(DocFlavor flavor, PrintRequestAttributeSet attr) {
			this.flavor = flavor;
			this.attr = attr;

		}

		public boolean isIndeterminate() {
			return true;
		}

		public String getDescription() {
			return "Finding Print Services";
		}

		public boolean isInteruptable() {
			return false;
		}

		@Override
		public void run() {
			try {
				services = PrintServiceLookup.lookupPrintServices(flavor, attr);
			} catch (Exception e) {
				Application.showException("Failed to load the list of Printers", e);
			}
		}
	}

	private JPanel buttonPanel = null;
	private JPanel selectionButtonPanel = null;
	private JPanel reportsPanel = null;
	private JPanel printTypePanel = null;
	private JPanel statementSettingsPanel = null;
	private JPanel printInBackgroundPanel = null;
	private JPanel printersPanel = null;
	private JCheckBox printRemittanceBox;
	private JCheckBox printInvoicesBox;
	private JCheckBox printStatementsBox;
	private JCheckBox showFullBillDetailCheck;
	private JCheckBox showFullPatientDetailCheck;
	private JCheckBox sendEmailBox;
	private JCheckBox backgroundCheckBox;
	private JButton okButton = null;
	private JButton cancelButton = null;
	private JPanel mainPanel = null;
	private JButton selectAll;
	private JButton deSelectAll;
	private JButton invertSelection;
	private TableModel accountTable;
	private MesTable accountsTable;
	/**
	 * Starts true and only accept clears it, so closing the window or pressing Cancel leaves the
	 * dialog marked as cancelled.
	 */
	private boolean cancelled = true;
	private boolean printRemittance;
	private boolean printStatements;
	private boolean printInvoices;
	private boolean sendEmail;

	/**
	 * The email checkbox is always created and read, but it is placed on the panel only when this
	 * is true. Its saved state therefore still controls whether the statement settings are shown.
	 */
	boolean emailEnabled = Practice.getInstance().getEmailSettings().isBulkEmail();
	private ButtonGroup statementGroup;
	private JRadioButton standard = null;
	private JRadioButton outstanding = null;
	private JRadioButton full = null;
	private boolean outstandingBillsOnly;
	private boolean allBills;
	private boolean showFullBillDetail;
	private boolean showFullPatientDetails;
	/**
	 * One row per qualifying account: index 0 holds the Boolean select flag and index 1 the
	 * Account. The third slot is never filled.
	 */
	protected Object[][] records;
	/**
	 * Maps each account to the sum of the amounts outstanding on its items in this batch. It feeds
	 * the "Remit Liab" column.
	 */
	private HashMap<Account, Double> remittPayment;
	private PaymentBatch remittance;
	private JComboBox serviceCombo;
	private String printerName = null;
	private PrintService selection;
	private Preferences prefs = Preferences.userNodeForPackage(this.getClass());

	private static final String REMITTANCE_CHOOSER = "/RC/";
	/**
	 * Preference key prefix, for example "<practice param>/RC/<user id>/". Being static, it is
	 * computed once when the class is initialised, from the practice and user current at that
	 * moment.
	 */
	private static final String key = SQLUtils.valueToParam(Practice.getInstance().getId()) + REMITTANCE_CHOOSER
			+ User.getCurrentUser().getId() + "/";
	private static final String PRINT_REMITTANCE = "PrintRemit";
	private static final String PRINT_STATEMENT = "PrintStatement";
	private static final String EMAIL_STATEMENT = "EmailStatement";
	private static final String PRINT_INVOICE = "PrintInvoice";
	private static final String PRINT_IN_BACKGROUND = "Background";

	/**
	 * Holds preferred widths for the first five table columns only. The sixth column keeps the
	 * table's default width.
	 */
	private static final int[] colWidths = new int[] { 50, 240, 70, 70, 70 };

	/**
	 * Creates the dialog for choosing the documents to print for a remittance.
	 * 
	 * @param remittance
	 */
	@SuppressWarnings("unchecked")
	public StatementsFromRemmittanceDialog(PaymentBatch remittance) {
		super(GaldaFen.getMainFrame(), true);
		this.remittance = remittance;

		setTitle("Print Optional Documents");
		setResizable(false);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Panels are added top to bottom in this order. getReportsPanel must run before
		// statementSelectionAction at the end, because that method uses reportsPanel and the
		// checkboxes it creates.
		getContentPane().setLayout(new VerticalLayout(0));
		getContentPane().add(getPrintInBackgroundPanel());
		getContentPane().add(getReportsPanel());
		getContentPane().add(getMainPanel());
		getContentPane().add(getButtonPanel());
		PrintService[] services = null;

		PrinterJob pj = PrinterJob.getPrinterJob();
		pj.setJobName("Detailed Account Statement");
		DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;

		PrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
		attr.add(new JobName(pj.getJobName(), null));

		// The combo gets its model from the lookup result before setSelection runs. An empty model
		// is used when the lookup failed.
		PrintServiceFinder finder = new PrintServiceFinder(flavor, attr);
		new ProgressDialog(finder).doWork();
		services = finder.services;
		getServiceCombo().setModel(services != null ? new DefaultComboBoxModel(services) : new DefaultComboBoxModel());

		// Tries the printer saved for each report name in turn and keeps the first one that is not
		// null.
		printerName = JasperDocumentPrinter.getPrinterName("Med Aid Remittance Document");
		if (printerName == null) {
			printerName = JasperDocumentPrinter.getPrinterName("Detailed AccountStatement");
		}
		if (printerName == null) {
			printerName = JasperDocumentPrinter.getPrinterName("Invoice");
		}
		// Matches the saved printer against each service's PrinterName attribute value and stops
		// at the first match.
		if (services != null && printerName != null) {
			for (int i = 0; i < services.length; i++) {
				if (printerName.equals(services[i].getAttribute(PrinterName.class).getValue())) {
					selection = services[i];
					break;
				}
			}
		}

		// With no match, setSelection falls back to the system default print service.
		setSelection(selection);

		pack();
		setLocationRelativeTo(getParent());

		// Runs once at start-up so the statement settings panel matches the restored checkbox
		// states before the user interacts.
		this.statementSelectionAction();

	}

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new ButtonAreaLayout());
			buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			buttonPanel.add(getOkButton(), null);
			buttonPanel.add(getCancelButton(), null);
		}
		return buttonPanel;
	}

	/**
	 * This method initializes okButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton();
			okButton.setText("Ok");
			okButton.setMnemonic(KeyEvent.VK_O);
			okButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					accept();
				}
			});
		}
		return okButton;
	}

	/**
	 * Copies the widget states into the plain fields the getters return, then saves the five
	 * checkbox choices to preferences. The statement type and the two detail checkboxes are not
	 * saved, so they reset to their defaults on the next opening.
	 */
	private void accept() {

		cancelled = false;
		printRemittance = printRemittanceBox.isSelected();
		printStatements = printStatementsBox.isSelected();
		printInvoices = printInvoicesBox.isSelected();
		sendEmail = sendEmailBox.isSelected();
		showFullPatientDetails = showFullPatientDetailCheck.isSelected();
		showFullBillDetail = showFullBillDetailCheck.isSelected();

		// Reads the printer straight from the combo model, replacing the preselected service. It
		// can be null when the model is empty.
		selection = (PrintService) getServiceCombo().getModel().getSelectedItem();

		prefs.putBoolean(key + PRINT_IN_BACKGROUND, backgroundCheckBox.isSelected());
		prefs.putBoolean(key + PRINT_REMITTANCE, printRemittanceBox.isSelected());
		prefs.putBoolean(key + PRINT_STATEMENT, printStatementsBox.isSelected());
		prefs.putBoolean(key + EMAIL_STATEMENT, sendEmailBox.isSelected());
		prefs.putBoolean(key + PRINT_INVOICE, printInvoicesBox.isSelected());

		// Closing the window alone, without this path, keeps cancelled true.
		dispose();
	}

	/**
	 * This method initializes cancelButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText("Cancel");
			cancelButton.setMnemonic(KeyEvent.VK_C);
			cancelButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					cancel();
				}
			});
		}
		return cancelButton;
	}

	/**
	 * Leaves cancelled at true, so getSelectedAccounts returns null afterwards.
	 */
	private void cancel() {
		dispose();
	}

	@SuppressWarnings("serial")
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new VerticalLayout());
			mainPanel.setBorder(new CompoundBorder(new TitledBorder("Select Accounts"),
					BorderFactory.createEmptyBorder(3, 3, 3, 3)));
			mainPanel.add(getSelectionButtonPanel());
			// Must fill records before the TableModel is created and attached, because getRowCount
			// reads records.length.
			getQualifyingAccounts(remittance);
			accountsTable = new MesTable();

			accountTable = new TableModel();
			accountsTable.setModel(accountTable);
			TableColumn column = null;

			// Loops over colWidths, not over the model's columns, so only five of the six columns
			// are sized.
			for (int i = 0; i < colWidths.length; i++) {
				column = accountsTable.getColumnModel().getColumn(i);
				column.setPreferredWidth(colWidths[i]);
			}
			accountsTable.setPreferredScrollableViewportSize(new Dimension(500, 120));
			accountsTable.getTableHeader().setReorderingAllowed(false);
			accountsTable.setColumnSelectionAllowed(false);
			accountsTable.setRowSelectionAllowed(false);

			JScrollPane scrollPane = new JScrollPane(accountsTable);
			mainPanel.add(scrollPane);
		}
		return mainPanel;
	}

	private JPanel getSelectionButtonPanel() {
		if (selectionButtonPanel == null) {
			selectionButtonPanel = new JPanel();
			selectionButtonPanel.setLayout(new ButtonAreaLayout());
			selectionButtonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			selectionButtonPanel.add(getSelectAll(), null);
			selectionButtonPanel.add(getDeSelectAll(), null);
			selectionButtonPanel.add(getInvertSelection(), null);
		}
		return selectionButtonPanel;
	}

	/**
	 * Shows the statement type and detail options only while statements are printed or emailed.
	 * Repacking is needed because the dialog is not resizable and its size must follow the panel's
	 * content.
	 */
	private void statementSelectionAction() {

		if (!printStatementsBox.isSelected() && !sendEmailBox.isSelected()) {
			reportsPanel.remove(getStatementSettingsPanel());
		} else {
			reportsPanel.add(getStatementSettingsPanel());
		}
		reportsPanel.validate();
		this.invalidate();
		this.repaint();
		this.pack();
	}

	private JPanel getReportsPanel() {
		if (reportsPanel == null) {
			reportsPanel = new JPanel();
			reportsPanel.setBorder(new CompoundBorder(new TitledBorder("Select Reports"),
					BorderFactory.createEmptyBorder(3, 3, 3, 3)));
			reportsPanel.setLayout(new ColumnLayout(1));

			reportsPanel.add(getPrintTypePanel());

			// Added unconditionally here. The constructor's call to statementSelectionAction then
			// removes it if neither statements nor email is chosen.
			reportsPanel.add(getStatementSettingsPanel());
		}
		return reportsPanel;
	}

	private JPanel getPrintTypePanel() {
		if (printTypePanel == null) {
			printTypePanel = new JPanel();
			printTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			printRemittanceBox = new JCheckBox("Print Remmittance");
			printRemittanceBox.setBorder(null);
			// Each checkbox starts from its saved preference and defaults to false when nothing
			// has been stored yet.
			printRemittanceBox.setSelected(prefs.getBoolean(key + PRINT_REMITTANCE, false));
			printTypePanel.add(printRemittanceBox);
			printStatementsBox = new JCheckBox("Print Statements");
			printStatementsBox.setBorder(null);
			printStatementsBox.setSelected(prefs.getBoolean(key + PRINT_STATEMENT, false));
			printStatementsBox.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					statementSelectionAction();

				}

			});
			printTypePanel.add(printStatementsBox);

			sendEmailBox = new JCheckBox("Email Statement");
			sendEmailBox.setSelected(prefs.getBoolean(key + EMAIL_STATEMENT, false));
			// Email and print checkboxes share the same handler, because either one makes the
			// statement settings relevant.
			sendEmailBox.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					statementSelectionAction();

				}

			});
			if (emailEnabled) {

				printTypePanel.add(sendEmailBox);
			}
			printInvoicesBox = new JCheckBox("Print Invoices for Patient Liability on current remittance");
			printInvoicesBox.setSelected(prefs.getBoolean(key + PRINT_INVOICE, false));
			printTypePanel.add(printInvoicesBox);

		}

		return printTypePanel;
	}

	private JPanel getStatementSettingsPanel() {
		if (statementSettingsPanel == null) {
			statementSettingsPanel = new JPanel();
			statementSettingsPanel.setBorder(null);
			// Creating the group first puts the three radio buttons in one ButtonGroup, so only
			// one can be selected at a time.
			getStatementGroup();
			statementSettingsPanel.add(getStandard());
			statementSettingsPanel.add(getOutstanding());
			statementSettingsPanel.add(getFull());
			statementSettingsPanel.add(getShowFullBillDetailCheck());
			statementSettingsPanel.add(getShowFullPatientDetailCheck());
		}
		return statementSettingsPanel;
	}

	private JRadioButton getStandard() {
		if (standard == null) {
			standard = new JRadioButton();
			standard.setText("Standard");
			// Standard is the preselected option, which matches the outstandingBillsOnly and
			// allBills fields both defaulting to false.
			standard.setSelected(true);
			standard.setBorder(null);
			standard.setMnemonic(KeyEvent.VK_PLUS);
			standard.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					statementTypeChangedActionPerformed(e);
				}
			});
		}
		return standard;
	}

	private JRadioButton getOutstanding() {
		if (outstanding == null) {
			outstanding = new JRadioButton();
			outstanding.setText("Outstanding Bills Only");
			outstanding.setBorder(null);
			outstanding.setMnemonic(KeyEvent.VK_PLUS);
			outstanding.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					statementTypeChangedActionPerformed(e);
				}
			});
		}
		return outstanding;
	}

	private JRadioButton getFull() {
		if (full == null) {
			full = new JRadioButton();
			full.setText("Full Statement");
			full.setBorder(null);
			full.setMnemonic(KeyEvent.VK_PLUS);
			full.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					statementTypeChangedActionPerformed(e);
				}
			});
		}
		return full;
	}

	private ButtonGroup getStatementGroup() {
		if (statementGroup == null) {
			statementGroup = new ButtonGroup();
			statementGroup.add(getStandard());
			statementGroup.add(getOutstanding());
			statementGroup.add(getFull());
		}
		return statementGroup;
	}

	private JCheckBox getShowFullBillDetailCheck() {
		if (showFullBillDetailCheck == null) {
			showFullBillDetailCheck = new JCheckBox("Show Full Bill Details");
			showFullBillDetailCheck.setSelected(true);
			showFullBillDetailCheck.setBorder(null);
		}
		return showFullBillDetailCheck;
	}

	private JCheckBox getShowFullPatientDetailCheck() {
		if (showFullPatientDetailCheck == null) {
			showFullPatientDetailCheck = new JCheckBox("Show Full Patient Details");
			showFullPatientDetailCheck.setSelected(true);
			showFullPatientDetailCheck.setBorder(null);
		}
		return showFullPatientDetailCheck;
	}

	/**
	 * Turns the selected radio button into the two flags: standard gives false/false, outstanding
	 * gives true/false, and full gives false/true. Because the three buttons share one group,
	 * exactly one branch applies on each event.
	 */
	private void statementTypeChangedActionPerformed(ActionEvent e) {
		if (this.standard.isSelected()) {
			outstandingBillsOnly = false;
			allBills = false;

		} else if (outstanding.isSelected()) {
			outstandingBillsOnly = true;
			allBills = false;

		} else if (full.isSelected()) {
			outstandingBillsOnly = false;
			allBills = true;
		}
	}

	private JPanel getPrintInBackgroundPanel() {
		if (printInBackgroundPanel == null) {
			printInBackgroundPanel = new JPanel();
			printInBackgroundPanel.setBorder(new CompoundBorder(new TitledBorder("Printing Mode"),
					BorderFactory.createEmptyBorder(3, 3, 3, 3)));
			// Two columns: the checkbox on the left and the printer chooser on the right.
			printInBackgroundPanel.setLayout(new ColumnLayout(2));

			backgroundCheckBox = new JCheckBox("Print in background");
			backgroundCheckBox.setSelected(prefs.getBoolean(key + PRINT_IN_BACKGROUND, false));

			backgroundCheckBox.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					backgroundSelectionAction();

				}

			});
			printInBackgroundPanel.add(backgroundCheckBox);
			// The printer chooser is added and then removed again unless background printing was
			// saved as on, so it appears only in background mode.
			printInBackgroundPanel.add(getPrintersPanel());
			if (!prefs.getBoolean(key + PRINT_IN_BACKGROUND, false)) {
				printInBackgroundPanel.remove(getPrintersPanel());
			}

		}
		return printInBackgroundPanel;
	}

	private JPanel getPrintersPanel() {
		if (printersPanel == null) {

			printersPanel = new JPanel();

			printersPanel.add(getServiceCombo());
		}
		return printersPanel;
	}

	private JComboBox getServiceCombo() {
		if (serviceCombo == null) {
			serviceCombo = new JComboBox();
			// The value read here is discarded, and the combo starts with an empty model until the
			// constructor replaces it.
			serviceCombo.getModel().getSelectedItem();

		}
		return serviceCombo;
	}

	/**
	 * Shows or hides the printer chooser to follow the background checkbox. The chosen printer in
	 * the combo is kept either way.
	 */
	private void backgroundSelectionAction() {

		if (backgroundCheckBox.isSelected()) {
			printInBackgroundPanel.add(getPrintersPanel());
		} else {
			printInBackgroundPanel.remove(getPrintersPanel());
		}
		printInBackgroundPanel.validate();
		this.invalidate();
		this.repaint();
	}

	/**
	 * Falls back to the system default service when no saved printer matched. The result is stored
	 * and selected in the combo.
	 */
	private void setSelection(PrintService service) {
		if (service == null) {
			service = PrintServiceLookup.lookupDefaultPrintService();
		}
		selection = service;
		getServiceCombo().setSelectedItem(service);
	}

	private JButton getSelectAll() {
		if (selectAll == null) {
			selectAll = new JButton("Select All");

			selectAll.setVerifyInputWhenFocusTarget(true);
			selectAll.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					selectAll();
				}
			});
		}
		return selectAll;
	}

	private JButton getDeSelectAll() {
		if (deSelectAll == null) {
			deSelectAll = new JButton("De-Select All");

			deSelectAll.setVerifyInputWhenFocusTarget(true);
			deSelectAll.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					deSelectAll();
				}
			});
		}
		return deSelectAll;
	}

	private JButton getInvertSelection() {
		if (invertSelection == null) {
			invertSelection = new JButton("Invert Selection");

			invertSelection.setVerifyInputWhenFocusTarget(true);
			invertSelection.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					invertSelection();
				}
			});
		}
		return invertSelection;
	}

	/**
	 * Each of the selection buttons rewrites column 0 of every row in records directly and then
	 * calls refresh to repaint the whole table.
	 */
	private void selectAll() {
		for (int i = 0; i < records.length; i++) {
			records[i][0] = true;
		}
		accountTable.refresh();
	}

	private void deSelectAll() {
		for (int i = 0; i < records.length; i++) {
			records[i][0] = false;
		}
		accountTable.refresh();
	}

	private void invertSelection() {
		for (int i = 0; i < records.length; i++) {
			// Goes through toString and parseBoolean, so a cell holding Boolean.TRUE reads as true
			// and anything else is treated as false and becomes true.
			if (!Boolean.parseBoolean(records[i][0].toString())) {
				records[i][0] = true;
			} else {
				records[i][0] = false;
			}

		}
		accountTable.refresh();
	}

	/**
	 * Builds records and remittPayment from the batch items. Payments are summed for every item's
	 * account, but only accounts whose liable balance is above zero become rows.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void getQualifyingAccounts(PaymentBatch remittance) {

		PaymentBatchItem[] remitItems = remittance.getItems();
		// A set, so an account that appears on several items gives one row. For example, two items
		// of 100 and 50 for account A give remittPayment[A] = 150 and a single row for A.
		HashSet<Account> accountList = new HashSet<>(remitItems.length);
		remittPayment = new HashMap(remitItems.length);

		for (int i = 0; i < remitItems.length; i++) {
			PaymentBatchItem item = remitItems[i];
			Account account = item.getAccount();
			double payment = 0;
			if (remittPayment.get(account) != null) {
				payment = remittPayment.get(account);
			}
			payment = payment + item.getAmountOutstanding();
			remittPayment.put(account, payment);

			// getBalanceLiable(true) is called again for each row, both here and in the table
			// model, rather than being stored.
			if (account.getBalanceLiable(true) > 0) {
				accountList.add(account);
			}

		}

		// The array is sized from the set, so there is one row for each distinct qualifying
		// account.
		records = new Object[accountList.size()][3];

		int i = 0;
		for (Account account : accountList) {
			if (account != null && account.getBalanceLiable(true) > 0) {
				records[i++][1] = account;
				// Preticks a row only when its liable balance reaches the practice minimum
				// statement balance. With a minimum of 100, a balance of 80 is listed but left
				// unticked, while a balance of 100 is ticked.
				records[i - 1][0] = account.getBalanceLiable(true) >= Practice.getInstance()
						.getMinimumStatementBalance() ? true : false;
			}
		}
	}

	public boolean getPrintStatements() {
		return printStatements;
	}

	public boolean getPrintInvoices() {
		return printInvoices;
	}

	public boolean getSendEmail() {
		return sendEmail;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Reads the checkbox directly instead of a value captured in accept, so it reports the box
	 * state even when the dialog was cancelled.
	 */
	public boolean isPrintInBackground() {

		return backgroundCheckBox.isSelected();
	}

	/**
	 * Returns null when cancelled. Otherwise it returns the ticked accounts in row order, taken
	 * from the model's hidden column 6.
	 */
	public Account[] getSelectedAccounts() {
		if (cancelled) {
			return null;
		}
		ArrayList<Account> selectedIndexes = new ArrayList<Account>(accountTable.getRowCount());
		for (int i = 0; i < accountTable.getRowCount(); i++) {
			// Uses the same toString and parseBoolean test as invertSelection, so only cells
			// holding true count as ticked.
			if (Boolean.parseBoolean(accountTable.getValueAt(i, 0).toString())) {
				selectedIndexes.add(((Account) accountTable.getValueAt(i, 6)));
			}

		}

		Account[] accountsList = new Account[selectedIndexes.size()];
		selectedIndexes.toArray(accountsList);

		return accountsList;

	}

	/**
	 * Reads rows from the outer records array and sums from remittPayment. Columns 1 to 5 are
	 * derived from the Account on each call, and only the select column is stored.
	 */
	private final class TableModel extends AbstractTableModel {

		private final String[] colNames = new String[] { "Select", "Account Name", "Acc No.", "File Ref", "Remit Liab",
				"Total Liab" };

		public TableModel() {
			super();

		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			// Writes into records at the given column. Because isCellEditable allows only column
			// 0, the table writes only the select flag.
			StatementsFromRemmittanceDialog.this.records[row][col] = value;
			this.fireTableCellUpdated(row, col);
		}

		/**
		 * Reports six columns, so the table does not show the extra index 6 that getValueAt
		 * serves.
		 */
		@Override
		public int getColumnCount() {
			return colNames.length;
		}

		@Override
		public String getColumnName(int column) {
			return colNames[column];
		}

		@Override
		public Class<?> getColumnClass(int col) {
			// Declares column 0 as Boolean to match the Boolean values stored there. The other
			// types describe the values the Account getters return.
			switch (col) {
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
			}
			return super.getColumnClass(col);
		}

		@Override
		public int getRowCount() {
			return records.length;
		}

		@Override
		public Object getValueAt(int row, int col) {
			Account account = (Account) records[row][1];

			switch (col) {
			case 0:
				return records[row][0];
			case 1:
				return account.getName();
			case 2:
				return account.getNumber();
			case 3:
				return account.getFilingReference();
			case 4:
				// Per-account total built in getQualifyingAccounts from the items of this batch.
				return remittPayment.get(account);
			case 5:

				// The account's full liable balance, not limited to this batch.
				return account.getBalanceLiable(true);

			case 6:
				// hidden column holding the account itself
				return account;

			}

			return null;
		}

		/**
		 * Signals a full data change after bulk edits to records, since those edits go around
		 * setValueAt.
		 */
		public void refresh() {
			fireTableDataChanged();
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			return col == 0;
		}
	}

	public boolean isOutstandingBillsOnly() {
		return outstandingBillsOnly;
	}

	public boolean isAllBills() {
		return allBills;
	}

	public boolean showFullPatientDetails() {
		return showFullPatientDetails;
	}

	public boolean showFullBillDetails() {
		return showFullBillDetail;
	}

	public boolean isPrintRemmitance() {
		return printRemittance;
	}

	/**
	 * The service preselected by the constructor, which accept replaces with the combo's current
	 * choice.
	 */
	public PrintService getPrintService() {
		return selection;
	}

}
