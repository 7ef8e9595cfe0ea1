/*
 * Serves a key set's node list, fetched once when the model is built, to a Swing combo box by
 * index. The selection is kept apart from the list and need not be one of the nodes.
 */
package za.co.galdafen.reactor.ui;

import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import za.co.pelvito.INode;
import za.co.pelvito.base.IKeySet;

/**
 * Combo box model whose elements are the nodes of a key set, in the set's order.
 */
public class KeySetComboModel extends AbstractListModel implements ComboBoxModel {

	private static final long serialVersionUID = 1L;

	private final List<INode> nodes;
	private Object selected;

	public KeySetComboModel(IKeySet keySet) {
		this.nodes = keySet.nodes();
	}

	public int getSize() {
		return nodes.size();
	}

	public Object getElementAt(int index) {
		return nodes.get(index);
	}

	public Object getSelectedItem() {
		return selected;
	}

	public void setSelectedItem(Object item) {
		// A null or equal item fires nothing; the -1, -1 range is the Swing combo model signal for
		// a selection change.
		if (item == null ? selected != null : !item.equals(selected)) {
			selected = item;
			fireContentsChanged(this, -1, -1);
		}
	}
}
