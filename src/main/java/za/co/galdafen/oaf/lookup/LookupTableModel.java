package za.co.galdafen.oaf.lookup;

import javax.swing.table.TableModel;

/**
 * This interface defines the methods required for a table model to be used in 
 * a lookup.
 */

public interface LookupTableModel extends TableModel {

  /**
   * Retrieves the Object at the specified index.
   * 
   * @param index the index of the Object to get.
   * @return the object or null if no such object exists in the collection.
   */
  public Object getItemAt(int index);
  
  
  /**
   * Retrieves the index of the item in the collection.
   * @param item the object whose index within the collection is to be found.
   * @return the index of the object or -1 if the object was not found.
   */
  public int getIndexOf(Object item);
  
  
  /**
   * Sets the filter for this lookup.
   * <p>
   * Calling this method usually causes the underlying collection to be 
   * filtered. E.g. if a lookup should only show those values that starts 
   * with the three letters 'par', only those items that start with 'par' 
   * will be returned by this collection. This method may also be 
   * implemented as a no-op to prevent filtering.
   * <p>
   * It is only necessary to implement this method if the lookup should only
   * work on the first letters of entered values. Otherwise the same 
   * functionality can be implemented much better on the documentListener
   * or keyListener for a textbox.
   * 
   * @param filter the filter to apply.
   */
  public void setFilter(String filter);

} // interface LookupTableModel
