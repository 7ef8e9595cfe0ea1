/*
 * Mutable holder for the details of one payment, such as the bill, card details, amount, cheque
 * number, slip number and transaction reference, each set and read on its own with no checks.
 */
package za.co.galdafen.payments.ui;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.payments.CreditCardDetails;

public class PaymentContent {

	private Bill bill;

	private CreditCardDetails creditCardDetails;

	/**
	 * Stays 0.0 until setAmount is called.
	 */
	private double creditCardAmount;

	private String chequeNo;

	private String slipNumber;

	private String tranRef;

	public String getTranRef() {
		return tranRef;
	}

	public void setTranRef(String tranRef) {
		this.tranRef = tranRef;
	}

	public void setCreditCardDetails(CreditCardDetails creditCardDetails) {
		this.creditCardDetails = creditCardDetails;
	}

	public CreditCardDetails getCreditCardDetails() {
		return creditCardDetails;
	}

	/**
	 * setAmount and getAmount both use the creditCardAmount field.
	 */
	public void setAmount(double creditCardAmount) {

		this.creditCardAmount = creditCardAmount;

	}

	public double getAmount() {
		return creditCardAmount;
	}

	public String getChequeNo() {
		return chequeNo;
	}

	public void setChequeNo(String chequeNo) {
		this.chequeNo = chequeNo;
	}

	public String getSlipNumber() {
		return slipNumber;
	}

	public void setSlipNumber(String slipNumber) {
		this.slipNumber = slipNumber;
	}

	public void setBill(Bill bill) {
		this.bill = bill;
	}

}
