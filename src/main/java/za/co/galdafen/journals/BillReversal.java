/*
 * Records a transaction that reverses a bill by copying its totals with the signs flipped. On the
 * first write it also posts a negated allocation for each bill item and marks the bill's own
 * transaction cancelled.
 */
package za.co.galdafen.journals;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Transaction;

public final class BillReversal extends Transaction {
	
	private static final String DESCRIPTION = "BILL REVERSAL";
	
	private Bill bill;
	
	/**
	 * The bill must be non-null. The amount comes from the bill's total price, while VAT and the
	 * medical aid and patient shares come from the bill transaction; a total of 100 gives an
	 * amount of -100.
	 */
	public BillReversal(Bill bill) {
		this.bill = bill;
		type = 5;
		subType = 2;
		amount = -bill.getTotalPrice();
		vat = -bill.getBillTransaction().getVat();
		account = bill.getAccount();
		referenceNumber = Long.toString(bill.getBillNumber());
		refType = RefType.REFTYPE_BILL.ordinal();
		medicalAidAmount = -bill.getBillTransaction().getMedicalAidAmount();
		patientAmount = -bill.getBillTransaction().getPatientAmount();
		date = new Date();
		// The reversal itself is saved with the cancelled flag set.
		setCancelled(true);
	}

	public Bill getBill() {
		return bill;
	}
	
	@Override
	public String getDescription() {
		return DESCRIPTION;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void write(Connection con) throws CacheException {
		// Read before super.write, so the reversal steps below run only when the id was negative
		// on entry, whatever id the write leaves.
		boolean newTransaction = (id < 0);
		super.write(con);
		if(newTransaction) {
			
			// Reverse the allocation of each bill item
			List<BillItem> billItems = bill.getAllBillItems();
			Transaction billTransaction = bill.getBillTransaction();
			Double vat;
			for(BillItem billItem : billItems) {
				vat = billTransaction.getVat();
				if(Double.isNaN(vat)) vat = null;
				// Each item's allocation is posted again with its signs flipped, so 40 becomes
				// -40; a null VAT stays null.
				Allocation allocation = Allocation.getBillitemAllocation(con, billItem);
				allocateToBillItem(con, billItem, -allocation.getAmount(), 
						allocation.getVat()==null? null: -allocation.getVat(), 
						-allocation.getMedicalAidAmount(), -allocation.getPatientAmount(), 
						Allocation.AllocationRefType.TYPE_TRANSACTION);
			}
			
			// Set the bill transaction cancelled as well
			if(billTransaction!=null) {
				// Written on the same connection as the reversal.
				billTransaction.setCancelled(true);
				billTransaction.write(con);
			}
		}
	}
	
	/**
	 * Folds the bill into the inherited hash, matching equals.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((bill == null) ? 0 : bill.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(!super.equals(obj))
			return false;
		// Requires the exact class, so no subclass compares equal.
		if(getClass() != obj.getClass())
			return false;
		final BillReversal other = (BillReversal)obj;
		if(bill==null) {
			if(other.bill != null)
				return false;
		} else if(!bill.equals(other.bill))
			return false;
		return true;
	}
}
