/*
 * Table row filter that hides rows whose value in the given column equals the given Boolean.
 */
package za.co.galdafen.account.ui;

import javax.swing.RowFilter;

public class ReversedBillFilter extends RowFilter<Object,Object> {
	private int column;
	private boolean reversed;

	public ReversedBillFilter(boolean reversed, int column) {
		super();
		this.column = column;
		this.reversed = reversed;
	}
	
	@Override
	public boolean include(Entry<? extends Object, ? extends Object> entry) {
		// For example, with reversed true, rows holding Boolean.TRUE are dropped, and any other
		// value keeps the row.
		if (entry.getValue(column).equals(reversed))
			return false;
		return true;
	}
}
