/*
 * Swing form for editing one BankDetails object through six labelled text fields: account name,
 * account number, bank name, branch name, branch code and SWIFT code, laid out in a two-column
 * grid. Edits reach the BankDetails only through each field's InputVerifier, which Swing calls
 * when focus tries to leave that field. setBankDetails sends values the other way by calling
 * refresh. The panel holds the object by reference, so verifier writes go straight into the
 * caller's instance.
 */
package za.co.galdafen.common.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.galdafen.common.BankDetails;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.ui.FieldLabel;

/**
 * Handles entry of bank details
 *
 */
@SuppressWarnings("serial")
public class BankDetailsEntryPanel extends JPanel {
	/**
	 * Target of every verifier write; if setBankDetails stores null, refresh at once puts in a new
	 * instance.
	 */
	private BankDetails bankDetails;
	private FieldLabel bankNameLabel = null;
	private FieldLabel branchNameLabel = null;
	private FieldLabel branchCodeLabel = null;
	private FieldLabel accNameLabel = null;
	private FieldLabel accNoLabel = null;
	private FieldLabel swiftLabel = null;
	private JTextField accNameText = null;
	private JTextField accNoText = null;
	private JTextField bankNameText = null;
	private JTextField branchNameText = null;
	private JTextField branchCodeText = null;
	private JTextField swiftText = null;

	/**
	 * This is the default constructor
	 */
	public BankDetailsEntryPanel() {
		super();
		// Created before initialize, so verifiers that fire on focus changes have an object to
		// write into.
		bankDetails = new BankDetails();
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		// Each constraint places one component: labels in column 0 anchored west, fields in column
		// 1 stretched horizontally. Rows 0 to 5 run account name, account number, bank name,
		// branch name, branch code, SWIFT.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
		GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
		GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
		GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
		GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
		GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
		GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
		swiftLabel = new FieldLabel();
		accNoLabel = new FieldLabel();
		accNameLabel = new FieldLabel();
		branchCodeLabel = new FieldLabel();
		branchNameLabel = new FieldLabel();
		bankNameLabel = new FieldLabel();
		setLayout(new GridBagLayout());
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 2;
		gridBagConstraints2.anchor = GridBagConstraints.WEST;
		bankNameLabel.setText("Bank Name");
		gridBagConstraints3.gridx = 1;
		gridBagConstraints3.gridy = 0;
		gridBagConstraints3.weightx = 1.0;
		gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints4.gridx = 1;
		gridBagConstraints4.gridy = 2;
		// No weightx here, but column 1 still widens because the other fields in it carry 1.0, and
		// fill stretches this field to match.
		gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
		// A one-pixel bottom inset separates stacked fields; the SWIFT field in the last row has
		// none.
		gridBagConstraints4.insets = new Insets(0, 0, 1, 0);
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.gridy = 3;
		gridBagConstraints5.anchor = GridBagConstraints.WEST;
		branchNameLabel.setText("Branch Name");
		gridBagConstraints6.gridx = 0;
		gridBagConstraints6.gridy = 4;
		gridBagConstraints6.anchor = GridBagConstraints.WEST;
		branchCodeLabel.setText("Branch Code");
		gridBagConstraints7.gridx = 0;
		gridBagConstraints7.gridy = 0;
		gridBagConstraints7.anchor = GridBagConstraints.WEST;
		accNameLabel.setText("Account Name");
		gridBagConstraints8.gridx = 0;
		gridBagConstraints8.gridy = 1;
		gridBagConstraints8.anchor = GridBagConstraints.WEST;
		accNoLabel.setText("Account No.");
		gridBagConstraints9.gridx = 0;
		gridBagConstraints9.gridy = 5;
		gridBagConstraints9.anchor = GridBagConstraints.WEST;
		swiftLabel.setText("Swift Number");
		gridBagConstraints10.gridx = 1;
		gridBagConstraints10.gridy = 0;
		gridBagConstraints10.weightx = 1.0;
		gridBagConstraints10.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints10.insets = new Insets(0, 0, 1, 0);
		gridBagConstraints11.gridx = 1;
		gridBagConstraints11.gridy = 1;
		gridBagConstraints11.weightx = 1.0;
		gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints11.insets = new Insets(0, 0, 1, 0);
		gridBagConstraints12.gridx = 1;
		gridBagConstraints12.gridy = 3;
		gridBagConstraints12.weightx = 1.0;
		gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints12.insets = new Insets(0, 0, 1, 0);
		gridBagConstraints13.gridx = 1;
		gridBagConstraints13.gridy = 4;
		gridBagConstraints13.weightx = 1.0;
		gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints13.insets = new Insets(0, 0, 1, 0);
		// The unnumbered constraint places the SWIFT field in row 5.
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

		// The getters run here for the first time, so each one creates its field and verifier.
		add(accNameLabel, gridBagConstraints7);
		add(getAccNameText(), gridBagConstraints10);
		add(accNoLabel, gridBagConstraints8);
		add(getAccNoText(), gridBagConstraints11);
		add(bankNameLabel, gridBagConstraints2);
		add(getBankNameText(), gridBagConstraints4);
		add(branchNameLabel, gridBagConstraints5);
		add(getBranchNameText(), gridBagConstraints12);
		add(branchCodeLabel, gridBagConstraints6);
		add(getBranchCodeText(), gridBagConstraints13);
		add(swiftLabel, gridBagConstraints9);
		add(getSwiftText(), gridBagConstraints);
	}

	/**
	 * This method initializes bankNameText	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getBankNameText() {
		// Built once, on the first call; later calls return the same field and verifier.
		if (bankNameText == null) {
			bankNameText = new JTextField();
			bankNameText.setDocument(new UppercaseDocument());
			// The verifier only copies the trimmed text into bankDetails. Returning true means
			// focus is never held in the field. Text typed while the field keeps focus is not yet
			// in bankDetails.
			bankNameText.setInputVerifier(new InputVerifier() {
				
				@Override
				public boolean verify(JComponent input) {
					// Trimming stores "  ABC " as "ABC".
					bankDetails.setBankName(bankNameText.getText().trim());
					return true;
				}
			});
		}
		return bankNameText;
	}

	/**
	 * This method initializes accNameText	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getAccNameText() {
		if (accNameText == null) {
			accNameText = new JTextField();
			accNameText.setDocument(new UppercaseDocument());
			// Ten columns set this field's preferred width; the other fields have no column count
			// set.
			accNameText.setColumns(10);
			accNameText.setInputVerifier(new InputVerifier() {
				
				@Override
				public boolean verify(JComponent input) {
					// bankDetails is read on each call, not captured, so the write goes to
					// whichever object setBankDetails last installed.
					bankDetails.setAccountName(accNameText.getText().trim());
					return true;
				}
			});
		}
		return accNameText;
	}

	/**
	 * This method initializes accNoText	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getAccNoText() {
		if (accNoText == null) {
			accNoText = new JTextField();
			accNoText.setDocument(new UppercaseDocument());
			accNoText.setInputVerifier(new InputVerifier() {
				
				@Override
				public boolean verify(JComponent input) {
					bankDetails.setAccountNo(accNoText.getText().trim());
					return true;
				}
			});
		}
		return accNoText;
	}

	/**
	 * This method initializes branchNameText	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getBranchNameText() {
		if (branchNameText == null) {
			branchNameText = new JTextField();
			branchNameText.setDocument(new UppercaseDocument());
			branchNameText.setInputVerifier(new InputVerifier() {
				
				@Override
				public boolean verify(JComponent input) {
					bankDetails.setBranchName(branchNameText.getText().trim());
					return true;
				}
			});
		}
		return branchNameText;
	}

	/**
	 * This method initializes branchCodeText	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getBranchCodeText() {
		if (branchCodeText == null) {
			branchCodeText = new JTextField();
			branchCodeText.setDocument(new UppercaseDocument());
			branchCodeText.setInputVerifier(new InputVerifier() {
				
				@Override
				public boolean verify(JComponent input) {
					bankDetails.setBranchCode(branchCodeText.getText().trim());
					return true;
				}
			});
		}
		return branchCodeText;
	}

	/**
	 * This method initializes swiftText	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getSwiftText() {
		if (swiftText == null) {
			swiftText = new JTextField();
			swiftText.setDocument(new UppercaseDocument());
			swiftText.setInputVerifier(new InputVerifier() {
				
				@Override
				public boolean verify(JComponent input) {
					bankDetails.setSwiftCode(swiftText.getText().trim());
					return true;
				}
			});
		}
		return swiftText;
	}
	
	private void refresh() {
		// Turns a null passed to setBankDetails into a new BankDetails, so the getters below and
		// later verifier writes have a target.
		if(bankDetails == null) bankDetails = new BankDetails();
		// Needs every field to exist, which the constructor ensures through initialize. setText
		// here does not run the verifiers.
		accNameText.setText(bankDetails.getAccountName());
		accNoText.setText(bankDetails.getAccountNo());
		bankNameText.setText(bankDetails.getBankName());
		branchNameText.setText(bankDetails.getBranchName());
		branchCodeText.setText(bankDetails.getBranchCode());
		swiftText.setText(bankDetails.getSwiftCode());
	}
	
	public void setBankDetails(BankDetails bankDetails) {
		// The object is kept, not copied, so edits in the panel change the caller's instance.
		this.bankDetails = bankDetails;
		refresh();
	}
	
	/**
	 * Returns the live object; a field's value shows here only after its verifier has run since
	 * the last edit.
	 */
	public BankDetails getBankDetails() {		
		return bankDetails;
	}

}
