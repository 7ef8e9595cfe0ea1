package za.co.galdafen.oaf.components;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import za.co.galdafen.utils.Copyright;

/**
 * Holds the values for a drop down list. When the collections values change all
 * listeners are notified of the change.
 * <p>
 * By default, the selectedItem is set as the first value in the collection of
 * {@link EnumValue} objects. If the list does not have any content the
 * selectedItem is set to {@code null}.
 * <p>
 *
 */
@Copyright ("2005 - 2007 Sample Systems Ltd. All rights reserved")
public class EnumComboModel extends AbstractListModel implements ComboBoxModel {
    // Values may include null and duplicates; nothing here checks either.
    private Vector<EnumValue> values = new Vector<EnumValue>();
    private EnumValue selectedItem;

    /**
     * Returns the selected element of the vector or null if no value is
     * selected yet.
     * 
     * @see ComboBoxModel#getSelectedItem()
     * 
     * @return the selected value
     */
    public Object getSelectedItem() {
        return this.selectedItem;
    }

    /* 
     * (non-Javadoc)
     * @see javax.swing.ComboBoxModel#setSelectedItem(java.lang.Object)
     */
    public void setSelectedItem(Object anItem) {
        // Items that are neither null nor an EnumValue are ignored without any change or event.
        if (anItem == null || anItem instanceof EnumValue) {
            // Listeners are notified only when the selection actually changes; setting the same
            // item again fires nothing.
            if (selectedItem != null && !(selectedItem.equals(anItem))
                    || selectedItem == null && anItem != null) {
                selectedItem = (EnumValue) anItem;
                // Index -1 for both ends is the usual way a combo model signals a change of
                // selection rather than of the list.
                fireContentsChanged(this, -1, -1);
            }
        }
    }

    /* 
     * (non-Javadoc)
     * @see javax.swing.ListModel#getSize()
     */
    public int getSize() {
        return values.size();
    }

    /* 
     * (non-Javadoc)
     * @see javax.swing.ListModel#getElementAt(int)
     */
    public Object getElementAt(int index) {
        return (index < 0) ? null : values.get(index);
    }

    /**
     * Adds an object to the collection.
     * <p>
     * If this is the first value added and not {@code null} the selectedItem is
     * set to be this added value.
     * <p>
     * All listeners are notified of the added value.
     * 
     * @param value
     *            The value to add
     */
    public void addValue(EnumValue value) {
        int size = values.size();
        values.add(value);
        // The event is fired before the first value is selected, so listeners see the new row
        // before the selection change.
        fireIntervalAdded(this, size, size);
        if (size == 0 && value != null) {
            setSelectedItem(value);
        }
    }

    /**
     * Remove an object from the collection.
     * <p>
     * If the selectedItem is the value removed, this is set to {@code null}.
     * <p>
     * All listeners are notified of the removed value.
     * 
     * @param value
     *            The object to remove from the collection.
     */
    public void removeValue(EnumValue value) {
        // Only the first equal value is removed. If it is absent, index is -1 and the removal
        // event is still fired with that index.
        int index = values.indexOf(value);
        values.remove(value);
        fireIntervalRemoved(this, index, index);
        if (selectedItem != null && selectedItem.equals(value)) {
            setSelectedItem(null);
        }
    }

    /**
     * Clears all values from the collection and sets the selectedItem to be
     * {@code null}.
     */
    public void clear() {
        // No interval event is fired for cleared values; only the selection change, if any, is
        // reported.
        values.clear();
        setSelectedItem(null);
    }

    /**
     * Gets the EnumValue with the key given or null if no value found.
     * 
     * @param key
     *            The key value to search for.
     * @return The item or null if not found.
     */
    public EnumValue getItem(int key) {
        EnumValue item = null;

        // Returns the first value with the key; with duplicate keys later ones are never found. A
        // null value in the list causes a NullPointerException here.
        if (values != null) {
            for (Iterator it = values.iterator(); it.hasNext();) {
                EnumValue e = (EnumValue) it.next();

                if (e.getKey() == key) {
                    item = e;
                    break;
                }
            }
        }
        return item;
    }

}
