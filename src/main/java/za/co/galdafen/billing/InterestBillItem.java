package za.co.galdafen.billing;

import java.io.IOException;
import java.sql.Connection;

import za.co.galdafen.utils.validation.ValidationException;

/**
 * 
 * A Bill Item for Interest
 *
 */
public class InterestBillItem extends BillItem {

	/**
	 * 
	 * @param bill
	 */
	public InterestBillItem(Bill bill) {
		// The description is set before reset runs.
		super(bill);
		this.description = "Interest";
		// Reset needs a bill, so an item built without one skips it.
		if(bill != null) this.reset();
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.BillItem#getDescription()
	 */
	@Override
	public String getDescription() {
		return description;
	}
	
	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.BillItem#getCode()
	 */
	@Override
	public String getCode() {
		// Fixed code. Interest items have no tariff code.
		return "0000";
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.BillItem#getRule()
	 */
	@Override
	public MedicalAidRule getRule() {
		// Interest is not subject to a medical aid rule.
		return null;
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.BillItem#getDefaultPrice()
	 */
	@Override
	public double getDefaultPrice() {
		return 0.0;
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.BillItem#getDefaultQuantity()
	 */
	@Override
	public double getDefaultQuantity() {
		return 1;
	}
	
	@Override
	public double getMedicalAidPrice() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.BillItem#getType()
	 */
	@Override
	public int getType() {
		// Item type code 9 identifies interest items.
		return TYPE_INTEREST;
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.BillItem#copy()
	 */
	@Override
	public BillItem copy() {
		// The new item is tied to the same bill, then the fields are copied onto it.
		InterestBillItem res = new InterestBillItem(bill);
		copyInto(res, true);
		return res;
	}
	
	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.BillItem#writeExtraFields(java.sql.Connection)
	 */
	@Override
	protected void writeExtraFields(Connection conn) throws ValidationException, IOException {
		//do nothing
	}
	
	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.BillItem#getDefaultDescription()
	 */
	@Override
	protected String getDefaultDescription() {
		return "Interest";
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses the bill's hash to match equals, which compares only bills.
		return getBill().hashCode();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Only an interest item on an equal bill compares as equal to this item.
		if (!(obj instanceof InterestBillItem))
			return false;
		BillItem other = (BillItem) obj;
		if (this.getBill().equals(other.getBill()))
			return true;
		
		return false;
	}
}
