/*
 * Collects composite entries into a list, placing each value at the index that follows the first
 * dot in its key.
 */
package za.co.pelvito.base.sql;

import java.util.ArrayList;

import za.co.pelvito.IAtom;

@SuppressWarnings("serial")
public class SQLList extends ArrayList<Object> implements IComposite {

	IAtom root = null;

	public SQLList(IAtom root) {
		this.root = root;
	}
	
	@Override
	public Object put(String key, Object value) {
		int index = Integer.valueOf(key.substring(key.indexOf(".")+1));
		ensureCapacity(index + 1);
		// Key "a.3" on an empty list gives index 3, so three nulls are added before set fills slot
		// 3.
		while (size() < index + 1)
			add(null);
		return set(index, value);
	}

}
