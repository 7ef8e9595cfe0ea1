/*
 * Base for script-analysis data sources that also supplies a data source for a summary sub-report.
 * While gathering data, subclasses call addAmount per key; it adds the script count, charge and
 * item count into a running total for that key. The summary source then walks the keys in sorted
 * order and reports each key's totals and averages. All addAmount calls must come before the
 * summary is read, since its iterator is created on the first next and is never reset.
 */
package za.co.galdafen.reporting;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public abstract class ScriptAnalysisDataSource extends ReportDataSource {

	private static final class SummaryDataSource implements JRDataSource {

		private TreeMap<String, ReportDetails> totals;

		private Iterator<String> keyIter;

		private ReportDetails record;

		/**
		 * Plain compareTo ordering, the same case-sensitive order the TreeMap uses for its own
		 * keys.
		 */
		Comparator<String> comparator = new Comparator<String>() {

			@Override
			public int compare(String object1, String object2) {
				return object1.compareTo(object2);
			}
		};

		private SortedSet<String> sortedKeys = new TreeSet<String>(comparator);

		private String key;

		public SummaryDataSource() {
			this.totals = new TreeMap<String, ReportDetails>();
		}

		@Override
		public boolean next() throws JRException {
			// Because the iterator is created once and kept, the summary can be walked only a
			// single time. Adding a new key after the walk has begun makes the set's iterator
			// fail.
			if (keyIter == null)
				keyIter = sortedKeys.iterator();

			boolean hasNext = keyIter.hasNext();

			if (hasNext) {
				key = keyIter.next();

				record = totals.get(key);
			}

			return hasNext;
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
			if (field.getName().equals("noOfScripts")) {
				return record.noOfScripts;
			} else if (field.getName().equals("charged")) {
				return record.charged;
			} else if (field.getName().equals("noOfItems")) {
				return record.noOfItems;
			} else if (field.getName().equals("aveItems")) {
				// The cast avoids integer division: 5 items over 2 scripts gives 2.5, not 2.
				// Because both averages divide in floating point, a key with zero scripts gives
				// infinity or NaN rather than throwing.
				return ((double) record.noOfItems / record.noOfScripts);
			} else if (field.getName().equals("aveCharged")) {
				return record.charged / record.noOfScripts;
			}
			return null;
		}

	}

	private SummaryDataSource summaryDataSource = new SummaryDataSource();

	public JRDataSource getSummaryDataSource() {
		return summaryDataSource;
	}

	private static class ReportDetails {

		private int noOfScripts;

		private double charged;

		private int noOfItems;
	}

	protected void addAmount(String key, int noOfScripts, double charge,
			int items) {
		// Existing totals are updated in place and new keys get a fresh record. For a key already
		// present, the put and add below change nothing.
		ReportDetails details = summaryDataSource.totals.get(key);
		if (details != null) {
			details.noOfScripts += noOfScripts;
			details.charged += charge;
			details.noOfItems += items;
		} else {
			details = new ReportDetails();
			details.noOfScripts = noOfScripts;
			details.charged = charge;
			details.noOfItems = items;
		}

		summaryDataSource.totals.put(key, details);
		summaryDataSource.sortedKeys.add(key);
	}
}
