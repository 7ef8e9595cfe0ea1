package za.co.galdafen.payments.ui;

import java.sql.SQLException;
import java.text.SimpleDateFormat;

import za.co.galdafen.account.Account;
import za.co.galdafen.payments.Receipt;
import za.co.galdafen.printing.linedocument.LineDocumentDataSource;
import za.co.galdafen.utils.Utils;

/**
 * Supplies the values for the card authorisation slip, which is a single record, so next() always
 * returns false.
 */
public final class SlipReceiptCCPaymentDataSource implements LineDocumentDataSource {
    private Account account;
    private Receipt receipt;
    private PaymentContent ccClaim;

    SlipReceiptCCPaymentDataSource(Account theAccount, Receipt theReceipt, PaymentContent theCCClaim) {
        account = theAccount;
        receipt = theReceipt;
        ccClaim = theCCClaim;
    }

    public boolean next() {
        return false;
    }

    public void reset() {
    }

    public Object getFieldValue(String fieldName, String fieldType) throws SQLException {
        return null;
    }

    public Object getFieldValue(String fieldName) throws SQLException {
        if (fieldName.equals("receiptDate")) {
            return receipt.getReceiptDate();
        } else if (fieldName.equals("receiptNo")) {
            return receipt.getReceiptNo();
        } else if (fieldName.equals("accountNo")) {
            // The account number -9999999 prints as "SUSPENSE"; a null account gives null.
            if (account != null && account.getNumber() == -9999999L) {
                return "SUSPENSE";
            }
            return (account == null) ? null : account.getNumber() + "";
        } else if (fieldName.equals("accountName")) {
            return (account == null) ? null : account.getName();
        } else if (fieldName.equals("cardTypeName")) {
            return ccClaim.getCreditCardDetails().getCardTypeName();
        } else if (fieldName.equals("cardNo")) {
            return ccClaim.getCreditCardDetails().getCardNo();
        } else if (fieldName.equals("expiryDate")) {
            // A new formatter is made on every call, so the lock protects no shared state.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/yy");
            synchronized (sdf) {
                return sdf.format(ccClaim.getCreditCardDetails().getExpiryDate());
            }
        } else if (fieldName.equals("amount")) {
            return Utils.doubleToDecimalString(ccClaim.getAmount());
        }
        return null;
    }
}
