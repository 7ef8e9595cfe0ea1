/*
 * Collects per-key totals for the summary subreport of script analysis reports. addAmount merges
 * rows that share a key, summing charged and quantity and keeping the latest item number and
 * medicine, and getSummaryDataSource hands out the nested source that walks those totals in key
 * order. The nested source takes its key iterator on the first next(), so totals should be
 * complete before the subreport reads them; a key added later can make that iterator throw
 * ConcurrentModificationException.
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

import za.co.galdafen.data.Medicine;

public abstract class DetailedScriptAnalysisSubReportDataSource extends
		ReportDataSource {

	private static final class SummaryDataSource implements JRDataSource {

		/* Totals the rows of the outer data source by key, in key order,
		 * for printing in a subreport.
		 */
		
		private TreeMap<String, ReportDetails> totals;
		private Iterator<String> keyIter;
		private ReportDetails record;

		/**
		 * Plain natural String order, the same order the TreeMap uses, so both key collections
		 * agree.
		 */
		Comparator<String> comparator = new Comparator<String>() {
			public int compare(String pKey1, String pKey2) {

				return (pKey1.compareTo(pKey2));

			}
		};

		/**
		 * Mirrors the keys of totals; the set ignores a key added twice.
		 */
		private SortedSet<String> sortedKeys = new TreeSet<String>(comparator);
		private String key;

		public SummaryDataSource() {
			totals = new TreeMap<String, ReportDetails>();

		}

		public boolean next() throws JRException {
			// The iterator is never reset, so the source can be walked only once; a second pass
			// sees no rows.
			if (keyIter == null)
				keyIter = sortedKeys.iterator();
			boolean validRow = keyIter.hasNext();

			if (validRow) {
				key = keyIter.next();
				record = totals.get(key);
			}
			return validRow;

		}

		/**
		 * Must follow a successful next(), which sets record.
		 */
		public Object getFieldValue(JRField jField) throws JRException {

			if (jField.getName().equals("quantity"))
				return record.quantity;
			else if (jField.getName().equals("charged"))
				return record.charged;
			else if (jField.getName().equals("itemNo"))
				return record.itemNo;
			else if (jField.getName().equals("medicineName"))
				return record.medicine.getFullName();
			else
				return null;
		}

	}

	private SummaryDataSource summaryDataSource = new SummaryDataSource();

	public DetailedScriptAnalysisSubReportDataSource() {

	}

	public JRDataSource getSummaryDataSource() {
		return summaryDataSource;
	}

	private static class ReportDetails {

		private int itemNo;
		private double charged;
		private Medicine medicine;
		/**
		 * Quantity is summed as a double even when callers pass whole numbers.
		 */
		private double quantity;

	}

	/**
	 * Two calls with one key, charged 10.5 then 4.5 and quantity 1 then 2, leave charged 15.0,
	 * quantity 3.0 and the second call's item number and medicine.
	 */
	protected void addAmount(String pKey, Medicine pMedicine, int pItemNo,
			double pCharged, double pQuantity) {

		ReportDetails record = summaryDataSource.totals.get(pKey);

		if (record != null) {
			record.itemNo = pItemNo;
			record.medicine = pMedicine;
			record.charged += pCharged;
			record.quantity += pQuantity;
		} else {
			record = new ReportDetails();
			record.itemNo = pItemNo;
			record.medicine = pMedicine;
			record.charged = pCharged;
			record.quantity = pQuantity;
		}

		// The put only matters for a new record; an existing one was changed in place.
		summaryDataSource.totals.put(pKey, record);
		summaryDataSource.sortedKeys.add(pKey);
	}

}
