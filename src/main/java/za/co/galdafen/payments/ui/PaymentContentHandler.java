/*
 * Contract for a handler that captures one kind of payment, building on ContentHandler. It
 * supplies the panels used to enter the payment, the resulting Transaction, amount, discount,
 * receipt number and date, and a payment type code.
 */
package za.co.galdafen.payments.ui;

import java.util.Date;

import za.co.galdafen.account.Account;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.components.ValidatingPanel;
import za.co.galdafen.ui.ContentHandler;

public interface PaymentContentHandler extends ContentHandler {

	boolean failed();

	Transaction getTransaction();

	void clear();

	boolean getCCDetailsFromReceiptDialog();

	ValidatingPanel getUI();

	boolean hasOwnValidation();

	double getAmount();

	Double getDiscountAmount();

	void setAccount(Account account);

	String getReceiptNo();

	Date getReceiptDate();

	void setReceiptNo(String receiptNo);

	ValidatingPanel getAltUI();

	int getPaymentType();

	ValidatingPanel getReceiptPanel();

}
