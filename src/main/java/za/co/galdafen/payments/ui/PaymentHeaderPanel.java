/*
 * Header strip that shows one payment transaction's description, date, amount, reference number
 * and unallocated amount as labels spread over six columns. The constructor builds the labels once
 * and fills them. setPayment swaps the transaction and fills them again. refresh copies the
 * current values into the labels, and a null transaction blanks all of them. The labels are not
 * bound to the transaction, so refresh must be called again after its values change.
 */
package za.co.galdafen.payments.ui;

import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.Utils;

public class PaymentHeaderPanel extends JPanel {

	private Transaction payment;

	private ValueLabel paymentDescField;
	private ValueLabel refField;
	private ValueLabel dateField;
	private ValueLabel amtField;
	private ValueLabel unallocatedField;

	public PaymentHeaderPanel(Transaction payment) {
		this.payment = payment;
		// Six columns, one per label added below, placed in the order they are added.
		setLayout(new ColumnLayout(6));
		ValueLabel dateLabelField = new ValueLabel(Strings.getString("Payment"));
		dateLabelField.setHighlight(0);
		dateLabelField.setFont(dateLabelField.getFont().deriveFont(Font.BOLD));
		add(dateLabelField);
		paymentDescField = new ValueLabel();
		paymentDescField.setHighlight(0);
		add(paymentDescField);
		dateField = new ValueLabel();
		dateField.setHorizontalAlignment(SwingConstants.CENTER);
		dateField.setHighlight(0);
		add(dateField);
		amtField = new ValueLabel();
		amtField.setHighlight(0);
		add(amtField);
		refField = new ValueLabel();
		refField.setHighlight(0);
		add(refField);
		unallocatedField = new ValueLabel();
		// The unallocated label gets highlight 2, while the other labels use 0.
		unallocatedField.setHighlight(2);
		add(unallocatedField);
		// refresh is final, so calling it from the constructor cannot run a subclass override
		// before that subclass is set up.
		refresh();
	}

	public void setPayment(Transaction payment) {
		this.payment = payment;
		refresh();
	}

	public final void refresh() {
		if (payment != null) {
			paymentDescField.setText(payment.getDescription());
			dateField.setText(Utils.dateToString(payment.getDate()));
			// Amounts are shown with an "R " prefix and formatted by Utils.doubleToDecimalString.
			amtField.setText("Amount: R "
					+ Utils.doubleToDecimalString(payment.getAmount()));

			// sub type 4 is an electronic remittance
			if (payment.getSubType() == Transaction.PAYMENT_MEDICAL_AID)
				refField.setText("Remittance No: " + payment.getReferenceNumber());
			else
				refField.setText("Receipt No: " + payment.getReferenceNumber());
			unallocatedField
					.setText("Unallocated: R "
							+ Utils.doubleToDecimalString(payment
									.getUnallocatedAmount()));

		} else {
			// Clearing every label stops the last payment's values from staying on screen after
			// setPayment(null).
			paymentDescField.setText("");
			refField.setText("");
			dateField.setText("");
			amtField.setText("");
			unallocatedField.setText("");
		}
	}
}
