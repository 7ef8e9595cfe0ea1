/*
 * Turns a list of validation exceptions into report rows, one per exception, each showing its
 * message in the Message field. Row advancing is done here rather than through a query, since
 * build is empty and getQueryString returns null.
 */
package za.co.galdafen.reporting;

import java.util.ArrayList;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.utils.validation.ValidationException;

public class StatementErrorSubReportDataSource extends ReportDataSource {

	private ArrayList<ValidationException> exceptionList;

	public StatementErrorSubReportDataSource(ArrayList<ValidationException> exceptions) {
		exceptionList = exceptions;
		parameters = new HashMap<String, Object>();
	}
	
	@Override
	public Object getFieldValue(JRField field) throws JRException {
		// Every other field name gives null.
		if (field.getName().equals("Message"))
			return exceptionList.get(row).getMessage();
		
		return null;
	}


	@Override
	protected String getQueryString() {
		return null;
	}
	
	@Override
	public void build() {
		
	}

	@Override
	public boolean next() throws JRException {
		// row is increased before the size check, so the call after the last exception returns
		// false.
		return (++row < exceptionList.size());
	}

}
