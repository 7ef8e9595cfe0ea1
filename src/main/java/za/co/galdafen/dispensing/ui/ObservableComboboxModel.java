/*
 * Combo box model whose entries live in an observable list. The listener added in the constructor
 * turns each list change into the matching ListDataEvent. So a combo box using this model updates
 * whenever the items change, whether through setItems or through the live list returned by
 * getItems. The selected item is held separately and is not checked against the entries.
 */
package za.co.galdafen.dispensing.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.observablecollections.ObservableList;
import org.jdesktop.observablecollections.ObservableListListener;

import za.co.galdafen.utils.Copyright;

@Copyright(value="2014 Medical EDI Services. All rights reserved")
public class ObservableComboboxModel<T> extends AbstractListModel implements ComboBoxModel {

    private T selectedItem;

    private ObservableCollections.ObservableListHelper<T> items = ObservableCollections.observableListHelper(new ArrayList<T>());

    public ObservableComboboxModel() {
        items.getObservableList().addObservableListListener(new ObservableListListener() {

            @SuppressWarnings("rawtypes")
			@Override
            public void listElementsRemoved(ObservableList list, int index, List oldElements) {
                // Intervals are inclusive: removing 2 elements at index 4 reports 4 to 5. The max
                // keeps the end at index when nothing was removed.
                fireIntervalRemoved(ObservableComboboxModel.this, index, index + Math.max(0, oldElements.size() - 1));
            }

            @SuppressWarnings("rawtypes")
            @Override
            public void listElementsAdded(ObservableList list, int index, int length) {
                fireIntervalAdded(ObservableComboboxModel.this, index, index + length -1);
            }

            @SuppressWarnings("rawtypes")
            @Override
            public void listElementReplaced(ObservableList list, int index, Object oldElement) {
                fireContentsChanged(ObservableComboboxModel.this,index, index);
            }

            @SuppressWarnings("rawtypes")
            @Override
            public void listElementPropertyChanged(ObservableList list, int index) {
                fireContentsChanged(ObservableComboboxModel.this, index, index);
            }

        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public int getSize() {
        return items.getObservableList().size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object getElementAt(int index) {
        return items.getObservableList().get(index);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setSelectedItem(Object anItem) {
        // The cast is unchecked, so a value of another type is stored without error.
        selectedItem = (T) anItem;
    }

    @Override
    public Object getSelectedItem() {
        return selectedItem;
    }

    public List<T> getItems() {
		return items.getObservableList();
	}

	public void setItems(List<T> newItems){
		// Replacing the contents fires a removal event for the old items, then an addition event
		// for the new ones. The selected item is kept even if it is no longer in the list.
		items.getObservableList().clear();
		items.getObservableList().addAll(newItems);
	}
}
