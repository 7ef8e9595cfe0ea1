/*
 * Contract through which a line document fetches field values by name, optionally formatted, with
 * next and reset calls.
 */
package za.co.galdafen.printing.linedocument;

import java.sql.SQLException;

public interface LineDocumentDataSource {
	Object getFieldValue(String s) throws SQLException;

	Object getFieldValue(String s, String t) throws SQLException;

	boolean next();

	void reset();
}
