package za.co.galdafen.oaf.lookup;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * This interface allows a lookup to be used with any component; external tools
 * therefore do not need to work directly with instances of JTextComponent and
 * JList but can use any combination thereof that they might have implemented.
 *  
 */
public interface LookupAdaptor {

  /**
   * Retrieves the target text component of this lookup.
   * 
   * @return the target text component.
   */
  public JTextComponent getTextComponent();
  
  
  /**
   * Retrieves the component used for displaying the items. 
   * 
   * @return the content component.
   */
  public JComponent getContentComponent();
  
  
  /**
   * Retrieves the currently selected item (i.e. row) in the content component. 
   * 
   * @return the item selected or <code>null</code> if no item is selected.
   */
  public Object getSelectedItem();
  
  
  /**
   * Gets the common prefix of all potential matching items in the content 
   * component.
   * 
   * @return the common prefix.
   */
  public String getSelectedText();
  
  
  /**
   * Sets the selected item, i.e. item will be highlighted in the content 
   * component, and possibly scrolled into view. The selection status of the 
   * previously selected item will be revoked.
   * 
   * @param item the item to select.
   */
  public void setSelectedItem(Object item);

  
  /**
   * Highlights the text in the text component starting at the specified 
   * position (index).
   *  
   * @param start the index of the start position for the selection. 
   */
  public void markText(int start);
  
  
  /**
   * Highlights the entire text in the text component.
   */
  public void markEntireText();
  
  
  /**
   * Returns whether the content component contains the currently selected
   * item.
   * 
   * @return <code>true</code> if the selected item is contained within the 
   *         content component; <code>false</code> otherwise.  
   */
  public boolean listContainsSelectedItem();
  
  
  /**
   * Returns the number of items contained in the content component.
   * 
   * @return the number of items.
   */
  public int getItemCount();
  
  
  /**
   * Returns the item at the specified row in the content component.
   * @param row the row whose value is to be looked up. 
   * @return the item at the specified row.
   */
  public Object getItem(int row);
  
  
  /**
   * Returns a string representation of the value at the specified row in the 
   * content component. This text will typically be used to find matches when
   * the user is typing in a value.
   * 
   * @param row the row whose value is to be looked up. 
   * @return the item at the specified row.
   */
  public String getItemText(int row);
  
  
  /**
   * Moves the selection by one row. LookupController binds this to the Up and Down keys and first
   * tries to show the popup.
   */
  public void selectPrevious();
  
  public void selectNext();
  
  /**
   * Scrolls by one page of the content component; bound to PageUp and PageDown.
   */
  public void pageUp();
  
  public void pageDown();
  
  
  /**
   * Sets the filter used to determine the items to be displayed in the 
   * drop-down list.
   * 
   * @param filter the filter to apply. Only items that start with the specified
   *        filter will get displayed.
   */
  public void setFilter(String filter);
  
  
  /**
   * The controller checks this before hiding the popup, before consuming Escape and before showing
   * the popup after a keystroke, so it must reflect the real popup state.
   */
  public boolean isPopupShowing();
  
} // interface LookupAdaptor
