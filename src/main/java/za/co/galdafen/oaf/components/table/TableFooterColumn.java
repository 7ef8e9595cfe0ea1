/*
 * Holds the display settings of one footer column and reports changes to them as property change
 * events. The listener support is created only when the first listener is added.
 */
package za.co.galdafen.oaf.components.table;

import java.beans.PropertyChangeListener;

import javax.swing.event.SwingPropertyChangeSupport;

import za.co.galdafen.utils.Copyright;

@Copyright("2006 Example Vendor")
public class TableFooterColumn {

  /**
   * Stays null until addPropertyChangeListener runs, so every method that uses it checks for null
   * first.
   */
  private SwingPropertyChangeSupport changeSupport;

  private TableFooterCellRenderer cellRenderer;
  private int highlight = 0;
  private int alignment;
  /**
   * Set only by the constructor; no setter exists.
   */
  private int modelIndex = 0;

  public TableFooterColumn(int modelIndex) {
    this.modelIndex = modelIndex;
  }

  public TableFooterCellRenderer getCellRenderer() {
    return cellRenderer;
  }

  public void setCellRenderer(TableFooterCellRenderer cellRenderer) {
    TableFooterCellRenderer oldCellRenderer = this.cellRenderer;
    this.cellRenderer = cellRenderer;
    // Fires with the old and new renderer objects, and the change support skips the event when the
    // two are equal and non-null.
    firePropertyChange("cellRenderer", oldCellRenderer, cellRenderer);
  }

  public int getAlignment() {
    return alignment;
  }

  public void setAlignment(int alignment) {
    int oldAlignment = this.alignment;
    this.alignment = alignment;
    firePropertyChange("alignment", oldAlignment, alignment);
  }

  public int getHighlight() {
    return highlight;
  }

  public void setHighlight(int highlight) {
    int oldHighlight = this.highlight;
    this.highlight = highlight;
    firePropertyChange("highlight", oldHighlight, highlight);
  }

  /**
   * Does nothing while no listener has ever been added.
   */
  private synchronized void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    if (changeSupport != null) {
      changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
  }

  private synchronized void firePropertyChange(String propertyName, int oldValue, int newValue) {
    // Equal int values are dropped here, and unequal ones are boxed and passed to the object
    // overload, so setting alignment 3 to 3 fires nothing.
    if (oldValue != newValue) {
      firePropertyChange(propertyName, Integer.valueOf(oldValue), Integer.valueOf(newValue));
    }
  }

  public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
    if (changeSupport == null) {
      changeSupport = new SwingPropertyChangeSupport(this);
    }
    changeSupport.addPropertyChangeListener(listener);
  }

  public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
    if (changeSupport != null) {
      changeSupport.removePropertyChangeListener(listener);
    }
  }

  public synchronized PropertyChangeListener[] getPropertyChangeListeners() {
    if (changeSupport == null) {
      // Returns an empty array rather than null when there has never been a listener.
      return new PropertyChangeListener[0];
    }
    return changeSupport.getPropertyChangeListeners();
  }

  public int getModelIndex() {
    return modelIndex;
  }

}
