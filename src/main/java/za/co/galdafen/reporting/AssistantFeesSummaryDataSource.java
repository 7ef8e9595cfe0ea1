/*
 * Feeds a summary report from a map of assistant totals. Each next() advances through the map keys
 * in sorted order, and getFieldValue splits the current "name|type" key into name and type and
 * reads the Amounts stored under that key.
 */
package za.co.galdafen.reporting;

import java.util.Iterator;
import java.util.TreeMap;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class AssistantFeesSummaryDataSource implements JRDataSource {

	private TreeMap<String, Amounts> assistantFeesSummaryTotals;

	private Iterator<String> iterator;

	private String type;

	public AssistantFeesSummaryDataSource(TreeMap<String, Amounts> assistantFeesSummaryTotals) {
		this.assistantFeesSummaryTotals = assistantFeesSummaryTotals;
		// The iterator is taken here, so the map should be complete before construction; a
		// structural change afterwards makes the iterator throw ConcurrentModificationException.
		this.iterator = assistantFeesSummaryTotals.keySet().iterator();
	}

	public boolean next() throws JRException {
		if (this.iterator.hasNext()) {
			type = this.iterator.next();
			return true;
		}
		return false;
	}

	public Object getFieldValue(JRField field) throws JRException {
		// For example, the key "J Smith|2" gives assistantName "J Smith" and type "2".
		String[] parts = type.split("\\|");

		Amounts amounts = assistantFeesSummaryTotals.get(type);

		if (field.getName().equals("assistantName")) {
			return parts[0];
		} else if (field.getName().equals("type")) {
			return parts[1];
		} else if (field.getName().equals("assistantVATTotal")) {
			return amounts.getVat();
		} else if (field.getName().equals("assistantTotal")) {
			return amounts.getAmount();
		} else if (field.getName().equals("assistantPaid")) {
			return amounts.getPaid();
		}
		return null;
	}

}
