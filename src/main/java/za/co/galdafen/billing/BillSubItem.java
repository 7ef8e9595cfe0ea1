package za.co.galdafen.billing;

/**
 * Defines a sub item within a bill
 */
public interface BillSubItem {
	
	/** @return the code of this sub item */
	public String getCode();
	
	/** @return the description of this sub item */
	public String getDescription();
	
	/** @return the price of this sub item */
	public double getPrice();
	
	/** @return the quantity of this sub item */
	public double getQuantity();

}
