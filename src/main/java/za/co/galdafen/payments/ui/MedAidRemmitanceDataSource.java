/*
 * Feeds a JasperReports report with one row per item of a payment batch, turning each requested
 * field name into a value taken either from the current item or from the batch itself. The
 * constructor loads the batch's items once. The report engine then calls next to move to each item
 * in turn and getFieldValue for each field of that row, so getFieldValue relies on next having set
 * the current item first. Batch-level fields such as the administrator, dates and total repeat on
 * every row, while most item-level fields return a placeholder or null for ignored items.
 */
package za.co.galdafen.payments.ui;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.payments.PaymentBatchItem;
import za.co.galdafen.practice.User;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.Utils;

public class MedAidRemmitanceDataSource implements JRDataSource {

    private PaymentBatch medicalAidRemittance;
    private PaymentBatchItem[] remittanceItems;
    /**
     * The item for the current row; only next assigns it, so it stays null until next has returned
     * true once.
     */
    private PaymentBatchItem item;
    private final static boolean orderByAccount = true;
    private final static boolean orderByParent = true;
    /**
     * Starts at -1 so the first call to next moves to index 0; paymentNo reports this index, so
     * the first item is numbered 0.
     */
    protected int row = -1; // also used as paymentNo

    public MedAidRemmitanceDataSource(PaymentBatch medicalAidRemittance) throws JRException {        
        // With a null batch the items stay null, so next returns false at once and the report gets
        // no rows.
        if(medicalAidRemittance == null) return;
        this.medicalAidRemittance = medicalAidRemittance;
        try {
            remittanceItems = medicalAidRemittance.getItems();
        } catch (Exception ex) {
            // Failures while loading items are wrapped so the report engine receives them as a
            // JRException.
            throw new JRException(ex);
        }
    }

    /* (non-Javadoc)
	 * @see net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
	 */
	@Override
	public Object getFieldValue(JRField field) throws JRException {

        // Field names are matched exactly and case-sensitively; a name not listed here reaches the
        // final return and yields null.
        if (field.getName().equals("accountNo")) {
            if(item.isIgnored()) return "-----";
            try {
                if(item == null || item.getAccount() == null) return null;
                if(item.getAccount() != null && item.getAccount().getNumber() == -9999999L) return "SUSPENSE";                
                return item.getAccount().getNumber() + "";
            } catch (Exception ex) {
                throw new JRException(ex);
            }
        } else if (field.getName().equals("accountName")) {
            if(item.isIgnored()) return Strings.getString("Ignored");
            try {
                if(item == null || item.getAccount() == null) return null;
                return item.getAccount().getName();
            } catch (Exception ex) {
                throw new JRException(ex);
            }
        } else if(field.getName().equals("administrator")) {
            return medicalAidRemittance.getDescription();
        } else if(field.getName().equals("remittDate")) {
            return medicalAidRemittance.getPaymentDate();
        } else if(field.getName().equals("receiptNo")) {
            return medicalAidRemittance.getReferenceNumber();
        } else if(field.getName().equals("funderRef")) {
            return medicalAidRemittance.getFunderRef();
        } else if(field.getName().equals("eft")) {
            return medicalAidRemittance.getPaymentInfo().getPaymentRef();
        } else if(field.getName().equals("user")) {
            return User.getCurrentUser().getDisplayName();
        } else if(field.getName().equals("paymentNo")) {
            return row;
        } else if(field.getName().equals("ignored")) {
            return item.isIgnored();
        } else if(field.getName().equals("wOff")) {
            if (item.isIgnored()) return null;
            if(item != null) {
                // A write-off that is null or NaN is reported as 0.0, so the report always gets a
                // number for items that are not ignored.
                if(item.getWriteOffAmount() != null && !Double.isNaN(item.getWriteOffAmount())) return item.getWriteOffAmount();
                return 0.0;
            }
        } else if(field.getName().equals("paid")) {
            return item.getAmount();
        } else if(field.getName().equals("liab")) {
            if (item.isIgnored()) return null;
            // The patient amount is reported with its sign flipped, and as 0.0 when none is
            // recorded.
            if(item.getPatientAmount() != null) return -item.getPatientAmount();
            return 0.0;
        } else if(field.getName().equals("medAidDue")) {
            if (item.isIgnored()) return null;
            // Amount still due from the medical aid: a base amount, less what was paid, plus the
            // patient amount; e.g. a bill item contribution of 500, a paid amount of 300 and a
            // patient amount of 50 give 500 - 300 + 50 = 250.
            double d = 0;
            if(item.getDebitItem() instanceof BillItem) {
                BillItem i = (BillItem)item.getDebitItem();
                if(i != null) d = i.getMedicalAidContribution();
            } else {
                // Items not linked to a bill line use the suspense amount as the base instead,
                // passed through Utils.toNonNullValue like the paid amount below.
                d = Utils.toNonNullValue(item.getSuspenseAmount());
            }                     
            d -= Utils.toNonNullValue(item.getAmount());
            if(item.getPatientAmount() != null) d += item.getPatientAmount();
            return d;
        } else if(field.getName().equals("remittTotal")) {
            return medicalAidRemittance.getBatchTotal();
        } else if(field.getName().equals("description")) {
            if(item.isIgnored()) return "This is an unmatched item";
            return item.getDescription();
        } else if(field.getName().equals("suspense")) {
            return item.getSuspenseAmount();
        } else if(field.getName().equals("closed")) {
            return item.isClosed();
        } else if(field.getName().equals("comments")) {
            // Blank or whitespace-only comments give null instead of an empty HTML fragment; other
            // text is converted by Utils.textToHtml.
            if (item.getComments() == null || item.getComments().trim().length() < 1) return null;
            return Utils.textToHtml(item.getComments());
        } else if(field.getName().equals("claimed")) {          
            if (item.isIgnored()) return null;
            try {                
                if(item.getDebitItem() instanceof BillItem) {
                    BillItem i = (BillItem)item.getDebitItem();
                    if(i != null) {
                        // Only the parent item reports the bill item's medical aid contribution;
                        // every other item linked to a bill line gets null.
                        if(item.isParent()) return i.getMedicalAidContribution();
                        else return null;
                    }
                }             
                else return item.getSuspenseAmount();                             
            } catch (Exception ex) {
                throw new JRException(ex);
            }
        } else  if(field.getName().equals("billNo")) {
            if(item.getDebit() == null || !(item.getDebit() instanceof Bill)) return null;
            return ((Bill)item.getDebit()).getBillNumber();
        }  else  if(field.getName().equals("billItemNo")) {
            if(item.getDebitItem() == null) return null;
            if(item.getDebitItem() instanceof BillItem) {
                // Returned as a text fragment such as ",itemno=4" rather than a number; a debit
                // item that is not a BillItem gives ",itemno=0", and no debit item gives null.
                return ",itemno=" + item.getDebitItem().getItemNo();
            }
            return ",itemno=0";
        } else  if(field.getName().equals("tranId")) {
            // Concatenation with an empty string hands the report the transaction id as a String.
            return item.getTransactionId() + "";
        } else  if(field.getName().equals("reversed")) {
            return item.isReversed();
        }

		return null;
	}

	/* (non-Javadoc)
	 * @see net.sf.jasperreports.engine.JRDataSource#next()
	 */
	@Override
	public boolean next() throws JRException {
        // The index moves first and the item at that index then becomes current; with 3 items,
        // calls return true for rows 0, 1 and 2 and false once row reaches 3.
        row++;
        if(remittanceItems != null && row < remittanceItems.length) {
            item = remittanceItems[row];
            return true;
        }
		return false;
	}

}
