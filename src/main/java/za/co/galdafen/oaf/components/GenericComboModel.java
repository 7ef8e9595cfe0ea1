/*
 * A ComboBoxModel over a typed list plus one selected item, where the selection is kept apart from
 * the list contents.
 */
package za.co.galdafen.oaf.components;

import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import za.co.galdafen.utils.Copyright;

/**
 * A Generic template combo model.
 * 
 */
@Copyright("2007 Example Software Ltd")
public class GenericComboModel<T> extends AbstractListModel implements ComboBoxModel {

	private ArrayList<T> elements = new ArrayList<T>();
	private T selectedItem;

	public Object getSelectedItem() {
		return selectedItem;
	}

	@SuppressWarnings("unchecked")
	public void setSelectedItem(Object selectedItem) {
		// Any object is accepted as the selection, unchecked, whether or not it is in the list,
		// and no change event is fired.
		this.selectedItem = (T) selectedItem;
	}

	public Object getElementAt(int index) {
		return elements == null ? null : elements.get(index);
	}

	public int getSize() {
		// After setElements(null) the list is null and the size reads 0.
		return elements == null ? 0 : elements.size();
	}

	public void setElements(T[] items) {
		if (items != null) {
			elements = new ArrayList<T>(items.length);
			for (Object o : items)
				elements.add((T) o);
		} else
			elements = null;

		// Announces the range 0 to the item count. For example, 3 items gives 0..3, and null gives
		// 0..0.
		fireContentsChanged(this, 0, items == null ? 0 : items.length);
	}

}
