package za.co.galdafen.payments.ui;

import java.sql.SQLException;
import java.util.List;

import za.co.galdafen.account.Account;
import za.co.galdafen.common.Address;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.payments.Receipt;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.printing.linedocument.LineDocumentDataSource;
import za.co.galdafen.utils.Utils;

/**
 * Slip Receipt data source
 */
public final class SlipReceiptDataSource implements LineDocumentDataSource {
    private Address address = null;
    private Receipt receipt;
    private Account account;
    private List<? extends Transaction> transaction;
    private double tendered;
    private double change;
    /**
     * Running sums grow with each tranAmount request. totalAmount is shown negated, while totalVat
     * backs the vat field.
     */
    private double totalAmount = 0.00;
    private double totalVat = 0.00; //Total ttl VAt
    /**
     * index points at the next transaction to read. tran holds the one loaded by the latest
     * tranDescription request.
     */
    private int index = 0;
    private Transaction tran;

    SlipReceiptDataSource(Account account, Receipt receipt, List<? extends Transaction> transaction,
                          PaymentContent pc, double tendered, double change) {
        this.receipt = receipt;
        this.account = account;
        this.transaction = transaction;
        this.tendered = tendered;
        this.change = change;
    }

    @Override
    public Object getFieldValue(String fieldName) throws SQLException {
        // Practice Data
        if (fieldName.equals("practice")) {
            return Practice.getInstance().getName();
        } else if (fieldName.equals("practiceNo")) {
            return Practice.getInstance().getNumber();
        } else if (fieldName.equals("practiceAddr1")) {
            address = Practice.getInstance().getAddress();
            return address.getLine1();
        } else if (fieldName.equals("practiceAddr2")) {
            return address.getLine2();
        } else if (fieldName.equals("practiceAddr3")) {
            return address.getCity().trim() + " " + address.getPostCode();
        } else if (fieldName.equals("practicePhone")) {
            return Practice.getInstance().getAdminTelNumber();
        } else if (fieldName.equals("practiceFax")) {
            return Practice.getInstance().getFax();
        } else if (fieldName.equals("practiceVATNo")) {
            return Practice.getInstance().getVatNumber();
            //Receipt details
        } else  if (fieldName.equals("receiptDate")) {
            return Utils.dateToString(receipt.getReceiptDate());
        } else if (fieldName.equals("receiptNo")) {
            return receipt.getReceiptNo();
            //Account Details
        } else if (fieldName.equals("accountNo")) {
            // An account number of -9999999 prints as SUSPENSE. A null account gives null, and any
            // other number becomes its decimal string.
            if ((account != null) && (account.getNumber() == -9999999L)) {
                return "SUSPENSE";
            } else {
                return (account == null) ? null : account.getNumber()+"";
            }
        } else if (fieldName.equals("accountName")) {
            return account.getName();
        } else if (fieldName.equals("address1")) {
            address = account.getAddress();
            return address.getLine1();
        } else if (fieldName.equals("address2")) {
            return address.getLine2();

        } else if (fieldName.equals("address3")) {
            return address.getCity().trim() + " " + address.getPostCode();

        } else if (fieldName.equals("vat")) {
            return alignRight(Utils.doubleToDecimalString(totalVat), 10);

        } else if (fieldName.equals("tendered")) {                   
            return alignRight(Utils.doubleToDecimalString(tendered), 10);

        } else if (fieldName.equals("change")) {
            return alignRight(Utils.doubleToDecimalString(change), 10);

        } else if (fieldName.equals("totalAmount")) {
            // Amounts are negated for display, so a total of -150.0 prints as the formatted value
            // of 150.0.
            return alignRight(Utils.doubleToDecimalString(-totalAmount), 10);

        } else if (fieldName.equals("tranDescription")) {
            // Each request moves the cursor forward, so there must be exactly one request per
            // transaction row. Asking past the end of the list makes List.get throw
            // IndexOutOfBoundsException.
            tran = transaction.get(index++);            
            return tran.getDescription();

        } else if (fieldName.equals("tranAmount")) {
            // Adds to the totals every time it is called, so asking twice for one row counts that
            // amount twice. A null VAT adds nothing.
            totalAmount += tran.getAmount();
            if (tran.getVat()!=null)
                totalVat += tran.getVat();
            return alignRight(Utils.doubleToDecimalString(-tran.getAmount()), 10);
        }
        // Unrecognised field names give null.
        return null;
    }

    @Override
    public Object getFieldValue(String fieldName, String subFieldName)
            throws SQLException {
        return null;
    }

    @Override
    public boolean next() {
        // This source has no further records to advance to.
        return false;
    }


    private static final String SPACES = "                                                                                                                                    ";

    /**
     * Pads on the left with size - length - 1 spaces taken from SPACES, so the result is size - 1
     * characters long. For example, "150.00" with size 10 gets 3 spaces and comes out 9 long. A
     * value of size characters or more gives a negative end index, and substring throws.
     */
    private String alignRight(String value, int size) {
        if (value != null)
            return SPACES.substring(0, (size - value.length()) - 1) + value;
        else
            return null;
    }


    @Override
    public void reset() {
        // Rewinds the transaction cursor and clears the running amount, so a new pass starts again
        // from the first transaction and a zero total.
        index = 0;
        totalAmount = 0.00;
    }
}
