/*
 * A bill line for a debit note with fixed code "0000", no medical aid rule, default price 0 and
 * quantity 1. Its medical aid price is read from and written straight to medicalAidContribution.
 * Equality and hash code depend only on the owning bill.
 */
package za.co.galdafen.billing;

import java.io.IOException;
import java.sql.Connection;

import za.co.galdafen.utils.validation.ValidationException;

public class DebitNoteBillItem extends BillItem {

    public DebitNoteBillItem(Bill bill) {

        super(bill);
        description = "Debit Note";
        // reset() runs only when a bill is given, so an item built without one skips it.
        if (bill != null) {
            reset();
        }
    }

    public String getDescription() {
        return this.description;
    }

    public String getCode() {
        return "0000";
    }

    public MedicalAidRule getRule() {
        return null;
    }

    public double getDefaultPrice() {
        return 0d;
    }

    public double getDefaultQuantity() {
        return 1d;
    }

    public double getMedicalAidPrice() {
        return medicalAidContribution;
    }

    public int getType() {
        return TYPE_DEBIT_NOTE;
    }

    public BillItem copy() {
        DebitNoteBillItem item = new DebitNoteBillItem(this.bill);
        // The copy is built on the same bill as this item.
        copyInto(item, true);
        return item;
    }
    
    protected void writeExtraFields(Connection cnct) throws ValidationException, IOException {
        //No extra fields
    }
    
    protected String getDefaultDescription() {
        return "Debit Note";
    }

    public void setMedicalAidPrice(double medicalAidInvoiced) {
        this.medicalAidContribution = medicalAidInvoiced;
    }

    @Override
    public int hashCode() {
        Bill b = getBill();
        return b.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DebitNoteBillItem)) {
            return false;
        }
        DebitNoteBillItem d = (DebitNoteBillItem) o;
        // Any two debit notes on the same bill are equal, which matches hashCode, since that uses
        // only the bill.
        if (this.getBill().equals(d.getBill())) {
            return true;
        }
        return false;
    }
}
