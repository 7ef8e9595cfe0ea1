/*
 * Swing row filter that keeps a row when the toString of one column starts with the filter text,
 * ignoring case; a null or empty filter keeps every row.
 */
package za.co.galdafen.messaging;

import javax.swing.RowFilter;

public class StringFilter extends RowFilter<Object, Object>{

	private int column;
	private String filterStr;
	
	public StringFilter(String filterStr, int column) {
		this.column = column;
		this.filterStr = filterStr;
	}
	
	@Override
	public boolean include(
			Entry<? extends Object, ? extends Object> paramEntry) {
	
		if((filterStr == null)||(filterStr.length() < 1)){
			return true;
		}
		
		Object obj = paramEntry.getValue(column);
		// A null cell never matches a non-empty filter.
		return ((obj != null) && (obj.toString().toUpperCase().startsWith(filterStr.toUpperCase())));
	}

}
