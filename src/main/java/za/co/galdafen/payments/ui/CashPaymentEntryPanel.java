/*
 * Shows the amount due, lets the cashier type the amount tendered, and displays the change as
 * tendered minus due. Whenever focus leaves the tendered field, its InputVerifier calls
 * validateAmtTendered(false), which parses the text, rejects negatives and updates the change
 * label. validateAll runs the same check on demand. getTendered and getChange call refresh first,
 * so they read whatever the field holds at call time.
 */
package za.co.galdafen.payments.ui;

import java.text.ParseException;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.utils.Utils;

final class CashPaymentEntryPanel extends JPanel {

	private JTextField amtTenderedText;

	private ValueLabel payment;

	private ValueLabel change;

	/**
	 * Last parsed tendered amount and its change; both are rewritten by validateAmtTendered and by
	 * refresh.
	 */
	private double tenderAmt = 0.00;

	private double changeAmt = 0.00;

	private double amount = 0.00;

	public CashPaymentEntryPanel(double amount) {
		this.amount = amount;
		payment = new ValueLabel(10);
		payment.setText(Utils.doubleToDecimalString(amount));
		change = new ValueLabel(10);
		change.setText("0.00");
		setLayout(new ColumnLayout(2));

		add(new FieldLabel("Amount Tendered"));
		amtTenderedText = new JTextField(10);
		amtTenderedText.setDocument(new DecimalDocument(999999.99));
		// The tendered field starts at the full amount due, so the change starts at zero.
		amtTenderedText.setText(Utils.doubleToDecimalString(amount));
		amtTenderedText.setHorizontalAlignment(JTextField.RIGHT);
		// Swing runs the verifier of the field losing focus before focus may move into this field.
		amtTenderedText.setVerifyInputWhenFocusTarget(true);
		amtTenderedText.setInputVerifier(new InputVerifier() {
			public boolean verify(JComponent component) {
				return validateAmtTendered(false);
			}
		});
		add(amtTenderedText);

		add(new FieldLabel("Payment"));
		payment.setHorizontalAlignment(JTextField.RIGHT);
		add(payment);

		add(new FieldLabel("Change"));
		change.setHorizontalAlignment(JTextField.RIGHT);
		change.setHighlight(2);
		add(change);
	}

	private boolean validateAmtTendered(boolean strict) {
		tenderAmt = 0.00;
		changeAmt = 0.00;
		// Blank text leaves tendered at zero, so the change becomes the negative of the amount
		// due; for example, 150.00 due gives -150.00.
		if (amtTenderedText.getText().trim().length() > 0) {
			try {
				tenderAmt = Utils.stringToDecimal(amtTenderedText.getText().trim());
				if (tenderAmt < 0) {
					Application.showValidationError("The <b>Amount Tendered</b> <u>cannot</u> be <b>negative</b>");
					// A negative entry such as -20 is written back as 20.00 and focus returns to
					// the field, but this call still reports failure.
					amtTenderedText.setText(Utils.doubleToDecimalString(tenderAmt * -1));
					amtTenderedText.requestFocus();
					return false;
				}
			} catch (ParseException pe) {
				Application.showValidationError("Invalid  <b>Amount Tendered</b> entered");
				amtTenderedText.requestFocus();
				return false;
			}
		}
		// For example, 150.00 due and 200.00 tendered give 50.00 change, and the field is then
		// rewritten in decimal form.
		changeAmt = tenderAmt - amount;
		change.setText(Utils.doubleToDecimalString(changeAmt));
		amtTenderedText.setText(Utils.doubleToDecimalString(tenderAmt));

		return true;
	}

	private final void refresh() {
		// Blank text keeps the previous tenderAmt instead of resetting it, and here the change is
		// rounded with Utils.roundDecimalValue.
		if (amtTenderedText.getText().trim().length() > 0) {
			tenderAmt = Double.parseDouble(amtTenderedText.getText().trim());
		}
		changeAmt = Utils.roundDecimalValue(tenderAmt - amount);
		change.setText(Utils.doubleToDecimalString(changeAmt));
		amtTenderedText.setText(Utils.doubleToDecimalString(tenderAmt));
	}

	public boolean validateAll() {
		return validateAmtTendered(true);
	}

	public double getChange() {
		refresh();
		return changeAmt;
	}

	public double getTendered() {
		refresh();
		return tenderAmt;
	}
}
