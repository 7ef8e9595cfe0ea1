package za.co.galdafen.billing.ui;

import javax.swing.JComponent;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.HashPair;

/**
 * Interface for all billling panels which allow the user to enter information for additional billing fields<br>
 * <br>
 * The panel which implements this interface must be added into the <i>other</i> panel of the billling screen if the field is to be displayed
 */

@Copyright("2007 Medical EDI Services. All rights reserved")
public interface AdditionalBillField {
	
	/**Return the component to display in the additional screen area
	 * @return JComponent
	 */
	public JComponent getFieldComponent();
	/**
	 * @return true if this field would like to be on a collapsed pane
	 */
	public boolean defaultParentCollapsed();
	/**For the field to validate it self
	 * @return true if validate is OK
	 */
	public boolean validateField(boolean required);
	/**Calls the display classes specific setter used to get the values from the display and store internally. 
	 */
	public boolean write();	
	/**Sets the Bill object used to populate fields. If the bill parameter is null, the field  should be reset. 
	 * @param bill may be null, the method should clear all fields if this is the case
	 */
	public void setBill(Bill bill);
	/**For fields which represent dynamic attributes, return a HashPair with the key-value information to be saved as an attribute
	 * @return HashPair<String, String> or null is the field does not represent and attribute
	 */
	public HashPair<String, String> getKeyValuePair();
	
	/**Should pull up the list of items to display in the dropdown
	 * and set selected items as required
	 */
	public void load() throws CacheException;	
	
}
