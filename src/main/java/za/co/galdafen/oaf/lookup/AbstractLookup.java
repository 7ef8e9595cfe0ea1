package za.co.galdafen.oaf.lookup;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.text.JTextComponent;

import za.co.galdafen.utils.Copyright;

/**
 * A lookup provides autocomplete functionality allowing users to type in
 * text which will in turn be matched against a list of values. The matching 
 * values will be displayed in a list for easy access. Strictly speaking the
 * set of potential values does not need to be represented as a list but can
 * be any set of values that needs to be searched, e.g. a database table.
 * 
 * <strong>Note:</strong> The default keybordactions for navigating through
 * the list are: 
 * <ul>
 *   <li>Up: Select previous list entry.</li>
 *   <li>Down: Select next list entry. The popup will also appear if it has 
 *       been hidden.</li>
 *   <li>PageUp: Scroll list up one page.</li>
 *   <li>PageDown: Scroll list down one page. The popup will also appear if it
 *       has been hidden.</li>
 * </ul>
 * These keybindings can be modified by using the keymap of the component. The 
 * action names listed above can be used for rebinding the actions to different 
 * keystrokes.
 * 
 */
@Copyright("2008 Example Vendor. All rights reserved")
public abstract class AbstractLookup {

  /**
   * The lookup controller. 
   */
  protected LookupController controller;
  
  /**
   * The lookup adaptor that binds the content component and the target text
   * component.
   */
  protected LookupAdaptor adaptor;
  
  
  /**
   * The table model used for storing the list information.
   */
  protected LookupTable table;
  

  /**
   * Support delegate for firing property changes.
   */
  private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);


  /**
   * Creates a new lookup object with the specified text component as the target
   * and the specified properties for the content (display) component.
   *  
   * @param textComponent the target text component for this lookup.
   * @param strictMatching whether strict matching must be applied. Note: Strict
   *        matching cannot be enabled if the lookup list contains duplicate
   *        values. 
   * @param width the preferred width of the popup content component. Note that
   *        the scrollpane model will also reduce the client area to make 
   *        scrolling possible when necessary.
   * @param height the preferred height of the popup content component. Note 
   *        that the scrollpane model will also reduce the client area to make 
   *        scrolling possible when necessary.
   */
  protected AbstractLookup(
    JTextComponent textComponent, 
    boolean strictMatching,
    int width,
    int height) {
    
    // getTableModel() is abstract and runs inside this constructor, so an overriding subclass sees
    // its own instance fields still at their default values; it must not depend on anything its
    // constructor sets.
    table = new LookupTable(getTableModel());
    // With no header the lookup shows just the rows, so the popup reads as a plain list.
    table.setTableHeader(null);
    // This size becomes the viewport size of the JScrollPane the controller wraps around the
    // table, which makes it the popup's content size.
    table.setPreferredScrollableViewportSize(new Dimension(width, height));
    // remove the table's print action
    table.getActionMap().remove("print");
    // The adaptor must exist before the controller, whose constructor reads the adaptor's content
    // component and selected item.
    this.adaptor = new TableLookupAdaptor(table, textComponent);
    // This replaces the text component's document with a LookupDocument wrapping the old one, and
    // installs the key, mouse and focus handlers.
    this.controller = new LookupController(textComponent, adaptor, strictMatching);
  }

  
  /**
   * Adds a PropertyChangeListener to the listener list. The listener is 
   * registered for all properties.
   * 
   * @param listener the PropertyChangeListener to be added
   */
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(listener);
  }


  /**
   * Adds a PropertyChangeListener for a specific property. $nbsp;The listener 
   * will be invoked only when a call on firePropertyChange()fires a change 
   * event for that specific property.
   * 
   * @param propertyName the name of the property to listen on
   * @param listener the PropertyChangeListener to be added
   */
  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(propertyName, listener);
  }


  /**
   * Reports a bound property update to any registered listeners.
   * Not changed values will be ignored. 
   * No event is fired if old and new are <code>equal</code>.
   */
  protected void firePropertyChange(String property, Object oldValue, Object newValue) {

    // If both old and new are null, PropertyChangeSupport still fires the event; the equality
    // check only suppresses non-null values that are equal.
    changeSupport.firePropertyChange(property, oldValue, newValue);
  }

  
  /**
   * Removes a PropertyChangeListener from the listener list.
   * 
   * @param listener the PropertyChangeListener to be removed
   */
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(listener);
  }
  

  /**
   *  Removes a PropertyChangeListener for a specific property. 
   *  
   *  @param propertyName  The name of the property that was listened on
   *  @param listener The PropertyChangeListener to be removed
   */
  public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {

    changeSupport.removePropertyChangeListener(propertyName, listener);
  }
  
  
  /**
   * Creates the table model for the list component displayed.
   *  
   * @return the table model.
   */
  protected abstract LookupTableModel getTableModel();
  
}
