/*
 * Supplies field values for the card payment copy slip, drawn from an account, a receipt and a
 * card payment. It acts as a single-record source: next never advances and reset does nothing. The
 * line document therefore asks getFieldValue for each placeholder by field name and gets null for
 * any name it does not handle. The account's address is read once in the constructor, so a null
 * account fails at construction.
 */
package za.co.galdafen.payments.ui;

import java.sql.SQLException;
import java.text.SimpleDateFormat;

import za.co.galdafen.account.Account;
import za.co.galdafen.common.Address;
import za.co.galdafen.payments.Receipt;
import za.co.galdafen.printing.linedocument.LineDocumentDataSource;
import za.co.galdafen.utils.Utils;

public final class SlipReceiptCCPaymentCopyDataSource implements LineDocumentDataSource {
    private Account account;
    private Receipt receipt;
    private PaymentContent ccClaim;
    private Address accountAddress = null;

    SlipReceiptCCPaymentCopyDataSource(Account theAccount, Receipt theReceipt, PaymentContent theCCClaim) {
        account = theAccount;
        receipt = theReceipt;
        ccClaim = theCCClaim;
        accountAddress = account.getAddress();
    }

    public boolean next() {
        return false;
    }

    public void reset() {
    }

    /**
     * The typed lookup returns null for every name; only the name-only overload below supplies
     * values.
     */
    public Object getFieldValue(String fieldName, String fieldType) throws SQLException {
        return null;
    }

    public Object getFieldValue(String fieldName) throws SQLException {
        if (fieldName.equals("receiptDate")) {
            return Utils.dateToString(receipt.getReceiptDate());
        } else if (fieldName.equals("receiptNo")) {
            return receipt.getReceiptNo();
        } else if (fieldName.equals("accountNo")) {
            // An account number of -9999999 prints as SUSPENSE; any other number is printed as its
            // decimal text.
            if (account != null && account.getNumber() == -9999999L) {
                return "SUSPENSE";
            }
            return (account == null) ? null : account.getNumber() + "";
        } else if (fieldName.equals("accountName")) {
            return account.getName();
        } else if (fieldName.equals("accountAddress1")) {
            return accountAddress.getLine1();
        } else if (fieldName.equals("accountAddress2")) {
            return accountAddress.getLine2();
        } else if (fieldName.equals("accountCity")) {
            return accountAddress.getCity();
        } else if (fieldName.equals("accountPostCode")) {
            return accountAddress.getPostCode();
        } else if (fieldName.equals("cardTypeName")) {
            return ccClaim.getCreditCardDetails().getCardTypeName();
        } else if (fieldName.equals("cardNo")) {
            return ccClaim.getCreditCardDetails().getCardNo();
        } else if (fieldName.equals("expiryDate")) {
            // The pattern gives a two-digit month, a slash and a two-digit year. These five
            // characters fit the five-column expiryDate field of the copy layout. A new formatter
            // is made on each call, so no instance is shared between calls.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/yy");
            synchronized (sdf) {
                return sdf.format(ccClaim.getCreditCardDetails().getExpiryDate());
            }
        } else if (fieldName.equals("amount")) {
            // Only the number is returned here; the layout supplies the R that is printed before
            // it.
            return Utils.doubleToDecimalString(ccClaim.getAmount());
        }
        // Names not handled above fall through to null.
        return null;
    }
}
