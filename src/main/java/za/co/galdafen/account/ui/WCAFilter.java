/*
 * Row filter that hides every row whose value in the given column equals the boxed isWCA flag and
 * keeps all other rows.
 */
package za.co.galdafen.account.ui;

import javax.swing.RowFilter;

public class WCAFilter extends RowFilter<Object, Object> {

	private int column;

	private boolean isWCA;

	public WCAFilter(boolean isWCA, int column) {
		this.column = column;
		this.isWCA = isWCA;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.RowFilter#include(javax.swing.RowFilter.Entry)
	 */
	@Override
	public boolean include(Entry<? extends Object, ? extends Object> entry) {
		// For example, new WCAFilter(true, 3) drops rows whose column 3 holds Boolean.TRUE; the
		// value must not be null.
		Object value = entry.getValue(column);
		if (value.equals(isWCA)) {
			return false;
		}
		return true;
	}

}
