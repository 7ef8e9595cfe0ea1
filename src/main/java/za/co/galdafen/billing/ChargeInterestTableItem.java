package za.co.galdafen.billing;

import za.co.galdafen.account.Account;

/**
 * Represents a Charge Interest Table Item
 */
public class ChargeInterestTableItem {
	
	/** true if this item is selected */
	public boolean selected;
	
	/** the account */
	public Account account;
	
	/** the unallocated amount */
	public double unallocated;
	
	/** the liable amount */
	public double liable;

}
