/*
 * Declares one operation: storing a value under a URI string.
 */
package za.co.pelvito.base.sql;

public interface IComposite{

	Object put(String uri, Object value);
	
}
