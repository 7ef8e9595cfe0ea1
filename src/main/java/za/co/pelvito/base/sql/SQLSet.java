/*
 * Collects composite entries into a set of values; keys are ignored, and duplicate values collapse
 * into one.
 */
package za.co.pelvito.base.sql;

import java.util.HashSet;

import za.co.pelvito.IAtom;

@SuppressWarnings("serial")
public class SQLSet extends HashSet<Object> implements IComposite {

	IAtom root = null;

	public SQLSet(IAtom root) {
		this.root = root;
	}
	
	@Override
	public Object put(String key, Object value) {
		super.add(value);
		return value;
	}

}
