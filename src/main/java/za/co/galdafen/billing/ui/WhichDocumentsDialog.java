/*
 * Shows a modal dialog where the user picks which documents to produce (invoice, statement,
 * prescription, emailed invoice), how many invoice and statement copies to print, and optionally a
 * different printer. Each checkbox and spinner is built lazily, and its starting value comes from
 * user Preferences, falling back to the Practice copy counts. Pressing Done copies the widget
 * state into plain fields, saves it back to Preferences and disposes the dialog. Callers read the
 * results through the getters only after the modal show returns.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.print.PrinterJob;
import java.util.prefs.Preferences;

import javax.print.DocFlavor;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.oaf.printing.PrinterChooser;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;

/**
 * This dialog allows you to choose various options when printing a document.
 * This includes choosing a different printer.
 */
public class WhichDocumentsDialog extends JDialog {

	/**
	 * Built once by getReportType1Panel; the constructor calls it, which in turn creates every
	 * checkbox and spinner that the button handlers read directly.
	 */
	private JPanel reportType1Panel = null;
	private JCheckBox invoiceBox = null;
	private JCheckBox statementBox = null;
	private JCheckBox scriptBox = null;
	private JCheckBox emailInvoiceCheckBox = null;
	private JSpinner invoiceCopiesSpinner = null;
	private JSpinner statementCopiesSpinner = null;
	private ValueLabel printerNameLabel = null;
	
	/**
	 * Filled during construction by getPrinterLabel and replaced only when the printer chooser
	 * returns a selection, so it holds a name even if the dialog is closed without pressing Done.
	 */
	private String printerName = null;
	/**
	 * These results keep their defaults (false, or 1 copy) unless Done succeeds, so closing the
	 * window leaves nothing selected.
	 */
	private boolean printInvoice = false;
	private boolean printStatement = false;
	private int invoiceCopies = 1;
	private int statementCopies = 1;
	private boolean printScript = false;
	private boolean emailInvoice = false;
	/**
	 * Package-level user node, so every instance of this dialog shares the same saved choices.
	 */
	private Preferences prefs = Preferences.userNodeForPackage(getClass());

	/**
	 * Constructor sets up the dialog box
	 */
	public WhichDocumentsDialog(JFrame parent) {
		// Modal, so a caller's setVisible(true) blocks until Done or the close button disposes the
		// dialog.
		super(parent,true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		setTitle("Select Documents to Print");
		final JPanel outerPanel = new JPanel();
		outerPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		outerPanel.setLayout(new BorderLayout(2,2));		
		final JPanel p1 = new JPanel();
		p1.setLayout(new BorderLayout(2,2));
		outerPanel.add(p1,BorderLayout.NORTH);	
		// The printer label is created first, which sets printerName before any handler can run.
		p1.add(getPrinterLabel(),BorderLayout.EAST);
		final JPanel innerPanel = new JPanel();
		innerPanel.setLayout(new BorderLayout(2,2));		
		outerPanel.add(innerPanel, BorderLayout.CENTER);
		innerPanel.add(getReportType1Panel(),BorderLayout.CENTER);		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new ButtonAreaLayout());
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		outerPanel.add(buttonPanel, BorderLayout.SOUTH);
		JButton okButton = new JButton("Done");
		okButton.setMnemonic('o');
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				okButtonActionPerformed(e);
			}
		});
		buttonPanel.add(okButton);
		JButton printerButton = new JButton("ChangePrinter");
		printerButton.setMnemonic('p');
		printerButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				changePrinterButtonPerformed(e);
			}
		});
		buttonPanel.add(printerButton);		
		setContentPane(outerPanel);
		// pack runs after all components are added so the fixed-size dialog fits the grid and the
		// 40-column printer label.
		pack();
		setLocationRelativeTo(parent);
	}// End constructor.

	private JPanel getReportType1Panel() {
		if (reportType1Panel == null) {
			// Grid of four rows: row 0 is invoice, spinner, " Copies"; row 1 is the same for
			// statement; rows 2 and 3 hold the email and prescription boxes alone in column 0.
			final GridBagConstraints constraints1 = new GridBagConstraints();
			constraints1.fill = GridBagConstraints.NONE;
			constraints1.anchor = GridBagConstraints.WEST;
			constraints1.gridx = 0;
			constraints1.gridy = 0;			
			// Checkboxes in column 0 get 20 pixels of extra width, which keeps the spinners clear
			// of the checkbox text.
			constraints1.ipadx = 20;
			final GridBagConstraints constraints2 = new GridBagConstraints();
			constraints2.fill = GridBagConstraints.NONE;
			constraints2.anchor = GridBagConstraints.WEST;
			constraints2.gridx = 1;
			constraints2.gridy = 0;
			constraints2.ipadx = 2;
			final GridBagConstraints constraints3 = new GridBagConstraints();
			constraints3.fill = GridBagConstraints.NONE;
			constraints3.anchor = GridBagConstraints.WEST;
			constraints3.gridx = 2;
			constraints3.gridy = 0;
			constraints3.ipadx = 4;
			final GridBagConstraints constraints4 = new GridBagConstraints();
			constraints4.fill = GridBagConstraints.NONE;
			constraints4.anchor = GridBagConstraints.WEST;
			constraints4.gridx = 0;
			constraints4.gridy = 1;
			constraints4.ipadx = 20;
			final GridBagConstraints constraints5 = new GridBagConstraints();
			constraints5.fill = GridBagConstraints.NONE;
			constraints5.anchor = GridBagConstraints.WEST;
			constraints5.gridx = 1;
			constraints5.gridy = 1;
			constraints5.ipadx = 2;
			final GridBagConstraints constraints6 = new GridBagConstraints();
			constraints6.fill = GridBagConstraints.NONE;
			constraints6.anchor = GridBagConstraints.WEST;
			constraints6.gridx = 2;
			constraints6.gridy = 1;
			constraints6.ipadx = 4;
			final GridBagConstraints constraints7 = new GridBagConstraints();
			constraints7.fill = GridBagConstraints.NONE;
			constraints7.anchor = GridBagConstraints.WEST;
			constraints7.gridx = 0;
			constraints7.gridy = 2;			
			final GridBagConstraints constraints8 = new GridBagConstraints();
			constraints8.fill = GridBagConstraints.NONE;
			constraints8.anchor = GridBagConstraints.WEST;
			constraints8.gridx = 0;
			constraints8.gridy = 3;			
			reportType1Panel = new JPanel();
			reportType1Panel.setLayout(new GridBagLayout());
			reportType1Panel.add(getInvoiceBox(), constraints1);
			reportType1Panel.add(getInvoiceCopiesText(), constraints2);
			reportType1Panel.add(new JLabel(" Copies"), constraints3);			
			reportType1Panel.add(getStatementBox(), constraints4);
			reportType1Panel.add(getStatementCopiesText(), constraints5);				
			reportType1Panel.add(new JLabel(" Copies"), constraints6);
			reportType1Panel.add(getEmailCheckBox(),constraints7);
			reportType1Panel.add(getScriptBox(),constraints8);
		}// End if.
		return reportType1Panel;
	}// End getReportType1Panel().

	private JCheckBox getInvoiceBox() {
		if (invoiceBox == null) {
			invoiceBox = new JCheckBox("Print Invoice");			
			boolean select = false;
			// The box starts ticked when the saved (or Practice) copy count is above zero, e.g. 2
			// copies gives true and 0 gives false; a saved "invoiceBox" flag overrides this.
			if (prefs.getInt("invoiceCopies",SQLUtils.fieldToInt(Practice.getInstance().getInvoiceCopies())) > 0) {
				select = true;
			}
			invoiceBox.setSelected(prefs.getBoolean("invoiceBox",select));
		}// End if.
		return invoiceBox;
	}// End getInvoiceBox().

	private JSpinner getInvoiceCopiesText() {
		if (invoiceCopiesSpinner == null) {
			invoiceCopiesSpinner = new JSpinner();
			// Spinner steps from 1 to 9 in steps of 1, starting at 1.
			invoiceCopiesSpinner.setModel(new SpinnerNumberModel(1,1,9,1));	
			final int copies = prefs.getInt("invoiceCopies",SQLUtils.fieldToInt(Practice.getInstance().getInvoiceCopies()));
			// The raw count is set first and then replaced if it falls outside 1 to 9, e.g. a
			// saved 0 shows as 1 and a saved 12 shows as 9.
			invoiceCopiesSpinner.setValue(copies);	
			if (copies < 1) invoiceCopiesSpinner.setValue(1);
			if (copies > 9) invoiceCopiesSpinner.setValue(9);
		}// End if.
		return invoiceCopiesSpinner;
	}// End getInvoiceCopiesText().

	private JCheckBox getEmailCheckBox() {
		if (emailInvoiceCheckBox == null) { 			
			emailInvoiceCheckBox = new JCheckBox("Email Invoice");		
			emailInvoiceCheckBox.setSelected(prefs.getBoolean("emailInvoiceCheckBox",false));
		}// End if.
		return emailInvoiceCheckBox;
	}// End getEmailCheckBox().
	
	private JCheckBox getStatementBox() {
		if (statementBox == null) {
			statementBox = new JCheckBox("Statement");
			boolean select = false;
			// Same rule as the invoice box: a positive statement copy count ticks it unless a
			// saved "statementBox" flag says otherwise.
			if (prefs.getInt("statementCopies",SQLUtils.fieldToInt(Practice.getInstance().getStatementCopies())) > 0) select = true;			
			statementBox.setSelected(prefs.getBoolean("statementBox",select));
		}// End if.
		return statementBox;
	}// End getStatementBox().

	private JSpinner getStatementCopiesText() {
		if (statementCopiesSpinner == null) {
			statementCopiesSpinner = new JSpinner();
			statementCopiesSpinner.setModel(new SpinnerNumberModel(1,1,9,1));	
			// Clamped into 1 to 9 exactly like the invoice spinner.
			final int copies = prefs.getInt("statementCopies",SQLUtils.fieldToInt(Practice.getInstance().getStatementCopies()));
			statementCopiesSpinner.setValue(copies);	
			if (copies < 1) statementCopiesSpinner.setValue(1);
			if (copies > 9) statementCopiesSpinner.setValue(9);			
		}// End if.
		return statementCopiesSpinner;
	}// End getStatementCopiesText().

	private JCheckBox getScriptBox() {
		if (scriptBox == null) {
			scriptBox = new JCheckBox("Prescription");
			// Email and prescription boxes have no copy count, so they default to unticked unless
			// a saved flag exists.
			scriptBox.setSelected(prefs.getBoolean("scriptBox",false));
		}// End if.
		return scriptBox;
	}// End getScriptBox().

	private ValueLabel getPrinterLabel() {
		if (printerNameLabel == null) {
			printerNameLabel = new ValueLabel();
			printerNameLabel.setColumns(40);
			// The starting printer is whatever JasperDocumentPrinter reports for an Invoice built
			// with two null arguments.
			printerName = JasperDocumentPrinter.getPrinterName(new Invoice(null,null));
			printerNameLabel.setText(printerName);			
		}// End if.
		return printerNameLabel;
	}// End getPrinterLabel().

	/**
	 * Makes the Printer Chooser visible.
	 * @param e Event
	 */
	private void changePrinterButtonPerformed(ActionEvent e) {
		final PrinterJob printServices = PrinterJob.getPrinterJob();
		// Builds a job name for the chooser from the ticked boxes, joined with " & "; the length >
		// 1 test means "something already added".
		String jobName = "";
		if (invoiceBox.isSelected()) {
			jobName = "Invoice";			
		}
		if (statementBox.isSelected()) {
			if (jobName.length() > 1) {
				jobName = jobName + " & Statement";
			}
			else {
				// A statement alone is called "Account Statement", but after an invoice it is
				// added as just "Statement", e.g. "Invoice & Statement".
				jobName = "Account Statement";
			}//End if/else.	
		}//End if.
		if (scriptBox.isSelected()) {
			if (jobName.length() > 1) {
				jobName = jobName + " & Prescription";
			}
			else {
				jobName = "Prescription";
			}//End if/else.	
		}//End if.
		if (getEmailCheckBox().isSelected()) {
			if (jobName.length() > 1) {
				jobName = jobName + " & Email";
			}
			else {
				jobName = "Email";
			}//End if/else.	
		}//End if.
		// With no box ticked the job name is "Nothing"; ticking only prescription and email gives
		// "Prescription & Email".
		if (jobName.length() < 2) jobName = "Nothing";		
		printServices.setJobName(jobName);
		final DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
		final PrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
		// The same job name is passed both as a print attribute and to the PrinterChooser title,
		// and the current print service is offered as the initial choice.
		attr.add(new JobName(printServices.getJobName(),null));		
		final PrinterChooser printDialog = new PrinterChooser(printServices.getJobName());
		printDialog.showPrinterChooser(printServices.getPrintService(),flavor,attr);
		// A null selection means the chooser was cancelled, so the previous printer name and label
		// stay unchanged.
		if (printDialog.getSelection() != null) {
			printerName = printDialog.getSelection().getName();
			printerNameLabel.setText(printerName);
		}// End if.
	}// End changePrinterButtonPerformed().

	/**
	 * Get all the information from the dialog box and close it.
	 * @param e Event
	 */
	private void okButtonActionPerformed(java.awt.event.ActionEvent e) {
		// Result flags are only ever set to true here, never cleared.
		if (invoiceBox.isSelected()) {
			printInvoice = true;
		}// End if.
		try {
			// Spinner values are converted with SQLUtils.fieldToInt; a NumberFormatException shows
			// an error and returns early, which keeps the dialog open and skips saving
			// preferences.
			invoiceCopies = SQLUtils.fieldToInt(invoiceCopiesSpinner.getValue());
		}
		catch (NumberFormatException nfe) {
			GaldaFen.showValidationError("Invalid number of invoice copies must be between 1 - 9");
			invoiceCopiesSpinner.setValue(1);
			return;
		}//End try/catch		
		if (statementBox.isSelected()) {
			printStatement = true;
		}// End if.
		try {
			statementCopies = SQLUtils.fieldToInt(statementCopiesSpinner.getValue());
		}
		catch (NumberFormatException nfe) {
			GaldaFen.showValidationError("Invalid number of statement copies must be between 1 - 9");
			statementCopiesSpinner.setValue("0");
			return;
		}//End try/catch			
		if (scriptBox.isSelected()) {
			printScript = true;
		}// End if.
		if (getEmailCheckBox().isSelected()) emailInvoice = true;
		// Preferences are written only after both copy counts convert, and they are written even
		// for unticked boxes, so the next dialog opens with exactly this state.
		prefs.putBoolean("invoiceBox",invoiceBox.isSelected());
		prefs.putBoolean("statementBox",statementBox.isSelected());
		prefs.putBoolean("scriptBox",scriptBox.isSelected());
		prefs.putBoolean("emailInvoiceCheckBox",emailInvoiceCheckBox.isSelected());	
		// Copy counts are saved whether or not their box is ticked, and the saved count also
		// decides each box's default tick next time.
		prefs.putInt("invoiceCopies",invoiceCopies);
		prefs.putInt("statementCopies",statementCopies);
		// Disposing ends the modal wait so the caller can read the getters.
		dispose();
	}// End okButtonActionPerformed().

	/**
	 * @return True if we must print an invoice
	 */
	public boolean printInvoice() {
		// Each getter returns the value captured by Done, or the field default if the dialog was
		// closed another way.
		return printInvoice;
	}// End printInvoice().

	/**
	 * @return True if we must print the statement
	 */
	public boolean printStatement() {
		return printStatement;		
	}// End printStatement().

	/**
	 * @return True if we must print a prescription
	 */
	public boolean printScript() {
		return printScript;
	}// End printScript().

	/**
	 * @return The name of the printer selected for printing
	 */
	public final String getPrinterName() {
		// Unlike the other results, this reflects the initial or chooser-selected printer even
		// when Done was never pressed.
		return printerName;
	}// End getPrinterName().

	/**
	 * @return True if the invoice should be emailed
	 */
	public final boolean emailInvoice() {
		return emailInvoice;
	}// End emailInvoice().

	/**
	 * @return the number of Invoice copies to print
	 */
	public final int getInvoiceCopies() {
		// Between 1 and 9 after Done, because it comes from the spinner; it is returned whether or
		// not printInvoice is true.
		return invoiceCopies;
	}// End getInvoiceCopies().
	
	/**
	 * @return the number of Statement copies to print
	 */
	public final int getStatementCopies() {
		// Also returned regardless of printStatement, so callers should check that flag before
		// using the count.
		return statementCopies;
	}// End getStatementCopies().

}// End WhichDocumentsDialog.
