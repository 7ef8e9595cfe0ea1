/*
 * Line-document data source that yields no records. next always returns false, both getFieldValue
 * overloads return null, reset does nothing, and the constructor keeps none of its arguments.
 */
package za.co.galdafen.dispensing.ui;

import java.sql.SQLException;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.printing.linedocument.LineDocumentDataSource;

public final class DispensingLabelSummaryDataSource implements LineDocumentDataSource {
	DispensingLabelSummaryDataSource(Bill bill, ScriptItem[] scriptItems) {
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.printing.linedocument.LineDocumentDataSource#getFieldValue(java.lang.String)
	 */
	@Override
	public Object getFieldValue(String fieldName) throws SQLException {
		return null;
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.printing.linedocument.LineDocumentDataSource#next()
	 */
	@Override
	public boolean next() {
		// Returning false on the first call means a reader iterating this source sees no records
		// at all.
		return false;
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.printing.linedocument.LineDocumentDataSource#reset()
	 */
	@Override
	public void reset() {

	}

	@Override
	public Object getFieldValue(final String fieldName, final String locale) throws SQLException {
		return null;
	}
}
