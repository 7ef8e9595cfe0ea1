/*
 * Supplies summed receipt rows for the summary report. The constructor fills the shared parameter
 * map, and getQueryString picks one of four templates by the date-of-service and doctor flags.
 * next builds the rows once. For the doctor breakdown, group then folds them into one row per
 * doctor, description and type, sorted by doctor id. getFieldValue reads columns 0 to 3 of the
 * current row.
 */
package za.co.galdafen.reporting;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.data.Strings;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;

public class ReceiptSummaryReportDataSource extends ReportDataSource {
	private Date startDate;
	private Date endDate;
	private boolean byDoctor;

	private boolean byDateOfService;

	public ReceiptSummaryReportDataSource(Map<String, Object> parameters, boolean byDoctor, boolean byDateOfService) {
		this.parameters = parameters;

		startDate = (Date) parameters.get("reportDate");
		endDate = (Date) parameters.get("reportEndDate");

		this.byDoctor = byDoctor;
		this.byDateOfService = byDateOfService;

		FormatReportHeading heading = new FormatReportHeading("Receipt Report Summary for ", "\n Kwitansies Opsomming Verslag vir ", (Integer) parameters.get("period"), startDate,
				endDate);

		this.parameters.put("title", heading.getTitle());
		this.parameters.put("Incomplete", heading.getIncomplete());
		this.parameters.put("practiceName", Practice.getInstance().getName());
		this.parameters.put("byDoctor", byDoctor);
		this.parameters.put("breakdown", byDateOfService ? "by Receipt Date" : "by Entered Date");
	}

	@Override
	protected String getQueryString() {

		Object[] vars = new Object[] { SQLUtils.valueToParam(Practice.getInstance().getId()), SQLUtils.valueToParam(startDate), SQLUtils.valueToParam(endDate) };

		if (byDateOfService) {
			if (byDoctor) {
				return Strings.formatString("ReceiptSummaryReport.getByDoctorDateOfService", vars);
			} else {
				return Strings.formatString("ReceiptSummaryReport.GetByDateOfService", vars);
			}
		} else {
			if (byDoctor) {
				return Strings.formatString("ReceiptSummaryReport.getByDoctor", vars);
			} else {
				return Strings.formatString("ReceiptSummaryReport.getQuery", vars);
			}
		}
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		if (field.getName().equals("DoctorName")) {
			Doctor d = null;
			if (records[row][3] != null) {
				d = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][3]));
			}
			return d == null ? "Practice / Praktyk" : d.getName();
		}
		if (field.getName().equals("tranType")) {
			return records[row][0];
		}
		if (field.getName().equals("description")) {
			// Journal-type rows get " REVERSAL" added to their description, so "Cash" becomes
			// "Cash REVERSAL".
			if (SQLUtils.fieldToInt(records[row][0]) == Transaction.TYPE_JOURNAL) {
				return SQLUtils.fieldToString(records[row][1]) + " REVERSAL";
			} else {
				return records[row][1];
			}
		}
		if (field.getName().equals("amount")) {
			return SQLUtils.fieldToDouble(records[row][2]);
		}
		if (field.getName().equals("byDOS")) {
			return byDateOfService;
		}
		return null;
	}

	@Override
	public boolean next() throws JRException {
		if (records == null) {
			build();
			// group runs once, right after build and only for the doctor breakdown, so the raw
			// rows are replaced before the first one is read.
			if (byDoctor) {
				group();
			}
		}
		if (records == null) {
			return false;
		} else if (++row < records.length) {
			return true;
		} else {
			return false;
		}
	}

	// Sums amounts per doctor, description and transaction type, then orders the rows by doctor.
	private void group() {
		// The key joins the doctor id from column 4, the description from column 1 and the type
		// from column 0 with "|". Rows with the same key have their column 2 amounts added, so two
		// rows keyed 5|Cash|1 holding 100 and 50 become one row of 150.
		HashMap<String, Double> map = new HashMap<String, Double>(records.length);
		for (int ii = 0; ii < records.length; ii++) {
			String key = SQLUtils.fieldToString(records[ii][4]) + "|" + SQLUtils.fieldToString(records[ii][1]) + "|" + SQLUtils.fieldToString(records[ii][0]);
			double amount = SQLUtils.fieldToDouble(records[ii][2]);

			if (map.get(key) != null) {
				amount += map.get(key);
			}

			map.put(key, amount);
		}

		// The rebuilt rows keep five columns but fill only 0 to 3: the type as an int, the
		// description, the summed amount, and the doctor id as a long in column 3.
		records = new Object[map.size()][5];
		Iterator<Entry<String, Double>> iter = map.entrySet().iterator();

		int ii = -1;

		while (iter.hasNext()) {
			ii++;

			Entry<String, Double> ent = iter.next();

			String[] key = ent.getKey().split("\\|");
			records[ii][0] = SQLUtils.fieldToInt(key[2]);
			records[ii][1] = SQLUtils.fieldToString(key[1]);
			records[ii][2] = ent.getValue();
			// A doctor part that reads as the text null becomes -1, so every row has a Long in
			// column 3 for the sort.
			if(key[0].equals("null")){
				records[ii][3] = -1L;
			}else{
				records[ii][3] = SQLUtils.fieldToLong(key[0]);
			}
		}
		// Rows are sorted by doctor id. Arrays.sort on objects is stable, but rows for one doctor
		// keep the HashMap's iteration order, which is unspecified.
		Arrays.sort(records, new Comparator<Object[]>() {

			@Override
			public int compare(Object[] o1, Object[] o2) {
				return ((Long) o1[3]).compareTo((Long) o2[3]);
			}
		});
	}
}
