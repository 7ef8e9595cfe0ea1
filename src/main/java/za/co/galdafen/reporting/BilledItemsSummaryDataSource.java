/*
 * Feeds precomputed billed-item totals to a Jasper report, one row per map key in the TreeMap's
 * sorted key order. Each key is split into a doctor name and an item type, and its inner map
 * supplies the amount, on-claim and due values.
 */
package za.co.galdafen.reporting;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class BilledItemsSummaryDataSource implements JRDataSource {

	private TreeMap<String, HashMap<String, Double>> billedItemsSummaryTotals;
	private Iterator<String> iterator;
	private String type;

	public BilledItemsSummaryDataSource(TreeMap<String, HashMap<String, Double>> billedItemsSummaryTotals) {
		this.billedItemsSummaryTotals = billedItemsSummaryTotals;
		this.iterator = billedItemsSummaryTotals.keySet().iterator();
	}

	@Override
	public boolean next() throws JRException {
		if (iterator.hasNext()) {
			type = iterator.next();
			return true;
		}
		return false;
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		// Must follow a next call that returned true, because type is null before that; keys need
		// at least one '|' for the type field, or parts[1] is out of range.
		String[] parts = type.split("\\|");

		if (field.getName().equals("drName")) {
			return parts[0];
		} else if (field.getName().equals("type")) {
			return parts[1];
		} else if (field.getName().equals("amount")) {
			return this.billedItemsSummaryTotals.get(type).get("amount");
		} else if (field.getName().equals("onClaim")) {
			return this.billedItemsSummaryTotals.get(type).get("onClaim");
		} else if (field.getName().equals("due")) {
			return this.billedItemsSummaryTotals.get(type).get("due");
		}
		return null;
	}

}
