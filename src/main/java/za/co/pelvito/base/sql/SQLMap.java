/*
 * Collects composite entries into a map, keyed by the text after the first dot, or by the whole
 * key when no root atom is given.
 */
package za.co.pelvito.base.sql;

import java.util.HashMap;

import za.co.pelvito.IAtom;

@SuppressWarnings("serial")
public class SQLMap extends HashMap<String,Object> implements IComposite {

	IAtom root = null;
	int offset = 0;

	public SQLMap() {}

	public SQLMap(IAtom root) {
		this.root = root;
	}
	
	@Override
	public Object put(String key, Object value) {
		return super.put(root == null ? key : key.substring(key.indexOf(".")+1), value);
	}

}
