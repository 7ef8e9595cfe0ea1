/*
 * Feeds a receipt report one record per transaction in the given list. Each field is answered by
 * name from the practice, the account, the receipt, the optional credit card payment or the
 * current transaction. The JasperReports engine calls next to advance and getFieldValue to read
 * fields of the current record.
 */
package za.co.galdafen.payments.ui;

import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.common.Address;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.payments.Receipt;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;

public class ReceiptDataSource implements JRDataSource {

	private Receipt receipt;
	private Account account;
	private List<?> transaction;
	private PaymentContent ccClaim;
	/**
	 * Starts before the first transaction, so the first call to next moves to index 0 before any
	 * field is read.
	 */
	private int tranIndx = -1;
	
	/**
	 * The list must hold Transaction objects, because getFieldValue casts each entry.
	 */
	public ReceiptDataSource(Account acc, Receipt rcp, List<?> trans, PaymentContent ccClm) {
		super();
		receipt = rcp;
		account = acc;
		transaction = trans;
		ccClaim = ccClm;
	}

	public Object getFieldValue(JRField field) throws JRException {
		// Practice details and both addresses are looked up again on every field request.
		Practice practice = Practice.getInstance();
		Address practiceAdd = practice.getAddress();
		Address accAdd = account == null ? null : account.getAddress();
		
		// Fetched for every field, even practice fields, so getFieldValue must only be called
		// after next has returned true.
		Transaction t = (Transaction) transaction.get(tranIndx);
		
		if (field.getName().equals("practicename"))
            return practice.getName();
		else if (field.getName().equals("practiceno"))
            return practice.getNumber();
		else if (field.getName().equals("practicetelno"))
            return practice.getTelNumber();
		else if (field.getName().equals("practicefax"))
            return practice.getFax();
		else if (field.getName().equals("practicevatno"))
            return practice.getVatNumber();
		else if (field.getName().equals("practiceaddr1"))
            return practiceAdd.getLine1();
		else if (field.getName().equals("practiceaddr2"))
            return practiceAdd.getLine2() + practiceAdd.getCity();
		else if (field.getName().equals("practicepcode"))
            return practiceAdd.getPostCode();
		else if (field.getName().equals("accName"))
            return account == null ? null : account.getName();
		else if (field.getName().equals("accNo")) {
			// -9999999 is the number of the suspense account
			if (account != null && account.getNumber() == -9999999L) {
				return "SUSPENSE";
			}
			else {
				// Concatenation with an empty string turns the long number into text, so 1042
				// becomes "1042".
				return account == null ? null : account.getNumber() + "";
			}
		}
		else if (field.getName().equals("accAddr1"))
            return accAdd == null ? null : accAdd.getLine1();
		else if (field.getName().equals("accAddr2"))
            return accAdd == null ? null : accAdd.getLine2() + " " + accAdd.getCity();
		else if (field.getName().equals("accPCode"))
            return accAdd == null ? null : accAdd.getPostCode();
		else if (field.getName().equals("receiptno"))
            return receipt.getReceiptNo();
		else if (field.getName().equals("dateofreceipt"))
            return Utils.dateToString(receipt.getReceiptDate());
		else if (field.getName().equals("chequeNo"))
            return receipt.getChequeNo();
		else if (field.getName().equals("creditCardNo") && ccClaim != null)
            return ccClaim.getCreditCardDetails().getCardNo();
		else if (field.getName().equals("expiryDate") && ccClaim != null)
            return Utils.dateToString(ccClaim.getCreditCardDetails().getExpiryDate());
		else if (field.getName().equals("creditCardAmt") && ccClaim != null)
            return new Double(ccClaim.getAmount());
		else if (field.getName().equals("creditCardType") && ccClaim != null)
            return ccClaim.getCreditCardDetails().getCardTypeName();
		else if (field.getName().equals("tranamount"))
            return new Double(-t.getAmount());
		else if (field.getName().equals("trantype"))
            return t.getType();
		else if (field.getName().equals("transtype"))
            return t.getDescription();
		else if (field.getName().equals("subType"))
            return t.getSubType();
		else if (field.getName().equals("stillOutstanding"))
            return account == null ? null : account.getBalanceLiable(true);
		else
			return null;
	}

	public boolean next() throws JRException {
		tranIndx++;
		// Returns false once the index passes the last transaction, so an empty list yields no
		// records at all.
		return tranIndx < transaction.size() ? true : false;
	}

}
