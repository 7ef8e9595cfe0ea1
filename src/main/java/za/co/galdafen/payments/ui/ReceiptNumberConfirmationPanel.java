/*
 * Panel with a title bar and a single text field for confirming a receipt number. Each child
 * component is built once by a lazy getter and then reused. setReceiptNumber stores the expected
 * number and shows it in the field. The field's verifier accepts that unchanged value without a
 * lookup and rejects any other number that Receipt.isNumberUsed reports as taken.
 */
package za.co.galdafen.payments.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.swingx.VerticalLayout;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.payments.Receipt;
import za.co.galdafen.utils.Utils;

public class ReceiptNumberConfirmationPanel extends JPanel {

	private TitleBar receiptTitlebar = null;
	private JPanel receiptInfoPanel = null;
	private JLabel promptLabel = null;
	private JTextField receiptNumberField = null;
	private String receiptNumber = null;
	/**
	 * This is the default constructor
	 */
	public ReceiptNumberConfirmationPanel() {
		super();
		setLayout(new VerticalLayout());
		add(getReceiptNumberPanel());
	}

	/**
	 * Called from the constructor. The null check makes any later call return the same panel.
	 */
	private JPanel getReceiptNumberPanel() {
		if (receiptInfoPanel == null) {
			receiptInfoPanel = new JPanel();
			receiptInfoPanel.setLayout(new BorderLayout(2, 2));
			receiptInfoPanel.add(getReceiptTitlebar(), BorderLayout.NORTH);
			JPanel body = new JPanel();
			body.setLayout(new FlowLayout());
			body.add(getPromptLabel());
			body.add(getReceiptNumberField());
			receiptInfoPanel.add(body, BorderLayout.CENTER);
		}
		
		return receiptInfoPanel;
	}
	
	/**
	 * This method initializes receiptTitlebar	
	 * 	
	 * @return za.co.galdafen.oaf.components.TitleBar	
	 */
	private za.co.galdafen.oaf.components.TitleBar getReceiptTitlebar() {
		if (receiptTitlebar == null) {
			receiptTitlebar = new TitleBar("Receipt Information");
		}
		return receiptTitlebar;
	}

	private JLabel getPromptLabel() {
		if (promptLabel == null) {
			promptLabel = new JLabel("<html><body align=\"center\">Receipt Number :</body></html>");
		}
		return promptLabel;
	}

	private JTextField getReceiptNumberField() {
		if (receiptNumberField == null) {
			receiptNumberField = new JTextField();
			receiptNumberField.setColumns(8);
			receiptNumberField.setDocument(new UppercaseDocument(10));
			// receiptNumber is still null when the constructor builds the field, so the field
			// starts empty until setReceiptNumber is called.
			receiptNumberField.setText(receiptNumber);
			receiptNumberField.setInputVerifier(new InputVerifier() {
				@Override
				public boolean verify(JComponent input) {
					// Valid if the user is verifying unchanged value.
					if (Utils.equals(receiptNumber, getReceiptNumberField().getText()))
						return true;
					
					// Example: with 1001 set, typing 1001 passes at once, while 1002 passes only
					// if no receipt uses it. A failure shows an error and keeps focus in the
					// field.
					boolean valid = !Receipt.isNumberUsed(getReceiptNumberField().getText());
							
					if (!valid) {
						Application.showError("The receipt number entered already exists.");
						valid = false;
					} 
					
					return valid;

				}
			});
		}
		return receiptNumberField;
	}
	
	/**
	 * Returns the last value given to setReceiptNumber, not the text typed in the field.
	 */
	public String getReceiptNumber() {
		return receiptNumber;
	}

	public void setReceiptNumber(String receiptNumber) {
		this.receiptNumber = receiptNumber;
		getReceiptNumberField().setText(receiptNumber);
	}

}
