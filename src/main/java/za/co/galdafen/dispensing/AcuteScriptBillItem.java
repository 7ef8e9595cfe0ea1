/*
 * Bills acute medicines dispensed as a script bill item. It fixes the description to a single
 * label, takes its medical aid rule from the bill's option as the acute dispensing rule, and
 * reports the acute script type. copy builds a new item on the same bill, then fills it through
 * copyInto.
 */
package za.co.galdafen.dispensing;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.MedicalAidRule;

public class AcuteScriptBillItem extends ScriptBillItem
{
	private static final String DESC = "ACUTE MEDICINES DISPENSED"; 
	
	public AcuteScriptBillItem(Bill bill)
	{
		super(bill);
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.dispensing.ScriptBillItem#getDescription()
	 */
	@Override
	public String getDescription()
	{
		return DESC;
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.BillItem#getRule()
	 */
	@Override
	public MedicalAidRule getRule()
	{
		// The rule is read from the bill's current medical aid option on each call rather than
		// stored.
		return bill.getMedicalAidOption().getAcuteDispensingRule();
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.BillItem#getType()
	 */
	@Override
	public int getType()
	{
		return TYPE_ACUTE_SCRIPT;
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.BillItem#copy()
	 */
	@Override
	public BillItem copy()
	{
		AcuteScriptBillItem copy = new AcuteScriptBillItem(bill);
		copyInto(copy, true);
		return copy;
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.dispensing.ScriptBillItem#getDefaultDescription()
	 */
	@Override
	protected String getDefaultDescription()
	{
		return DESC;
	}

}
