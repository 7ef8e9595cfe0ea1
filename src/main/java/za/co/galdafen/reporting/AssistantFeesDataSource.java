/*
 * Supplies the rows of an assistant fees report. It picks one of four stored queries from the
 * options, sorts the loaded rows by assistant name, and returns each field from a fixed column of
 * the current row. The assistant name comes from column 9, or, when that is null, from the
 * parentheses in column 0, and otherwise falls back to "**". That name joined to column 13 with
 * "|" forms the key for the running bill totals and for the per-assistant totals kept under key 0
 * of totalTypes, which is also published as the "totalTypes" parameter.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.data.Strings;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

public class AssistantFeesDataSource extends PeriodEndReportDataSource {

	/**
	 * Replaced on every "patientName" read with the patient whose id is in column 8.
	 */
	private Patient patient = null;

	private Date reportDate;
	private Date reportEndDate;

	private long previousBillNo; // used to calculate the bill totals cross
									// multiple coded items.
	private String previousAssistant;
	/**
	 * Holds the "name|type" key of the most recent "assistant" read, and previousAssistant holds
	 * the key read before it; "billTotal" compares the two to detect a change of assistant.
	 */
	private String assistant;

	/**
	 * Running sum of column 2 over consecutive rows that share a bill number and an assistant key.
	 */
	private double billTotal;

	private boolean showReversals = false;
	private boolean byDOS = false;

	/**
	 * Only key 0 is ever used here; its map goes from the "name|type" key to the summed charged,
	 * VAT and paid amounts.
	 */
	@SuppressWarnings("rawtypes")
	private TreeMap<Integer, TreeMap<String, Amounts>> totalTypes;

	/**
	 * Options are matched by exact text, and unrecognised strings are ignored; only the start date
	 * is published as "ReportDate".
	 */
	protected AssistantFeesDataSource(Date reportDate, Date reportEndDate,
			String[] options) {
		this.reportDate = reportDate;
		this.reportEndDate = reportEndDate;
		this.parameters = new HashMap<String, Object>();
		this.parameters.put("ReportDate", reportDate);
		this.totalTypes = new TreeMap<Integer, TreeMap<String, Amounts>>();
		this.parameters.put("totalTypes", totalTypes);
		// Every recognised option is applied, so reversals and date of service may be
		// combined.
		for (String option : options) {
			if (option.equals("Show reversed bills")) {
				showReversals = true;
			} else if (option.equals("By date of service")) {
				byDOS = true;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see za.co.galdafen.reporting.PeriodEndReportDataSource#getQueryString()
	 */

	protected String getQueryString() {
		// The query templates receive these three values in this order: practice id, start date,
		// end date.
		Object[] params = {
				SQLUtils.valueToParam(Practice.getInstance().getId()),
				SQLUtils.valueToParam(reportDate),
				SQLUtils.valueToParam(reportEndDate) };
		// byDOS is checked first, and showReversals then chooses within each branch, giving four
		// possible query keys.
		if (byDOS) {
			if (showReversals) {
				return Strings.formatString(
						"AssistantFeesReport.getByDOSReversals", params);
			} else {
				return Strings.formatString("AssistantFeesReport.getByDOS", params);
			}
		}

		if (showReversals) {
			return Strings.formatString(
					"AssistantFeesReport.getReversalsQueryString", params);
		} else {
			return Strings.formatString("AssistantFeesReport.getQueryString", params);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports
	 * .engine.JRField)
	 */

	public Object getFieldValue(JRField field) throws JRException {

		Object[] values = records[row];

		if (field.getName().equals("assistant")) {
			if (values[9] != null) {
				previousAssistant = assistant;
				assistant = values[9].toString() + "|"
						+ values[13].toString();
				return values[9];

			} else {
				// The whole of column 0 must match, so it has to end with ")"; for example
				// "Consult (J Smith)" yields "J Smith", and with type 2 the key becomes "J
				// Smith|2".
				Pattern p = Pattern.compile(".*?\\((.*?)\\)");
				Matcher m = p.matcher(values[0].toString());
				if (m.matches()) {
					previousAssistant = assistant;
					assistant = m.group(1) + "|" + values[13].toString();
					return m.group(1);
				} else {
					previousAssistant = assistant;
					assistant = "**" + "|" + values[13].toString();
					return "**";
				}
			}
		} else if (field.getName().equals("code")) {
			return values[1];
		} else if (field.getName().equals("charged")) {
			return SQLUtils.fieldToDouble(values[2]);
		} else if (field.getName().equals("vat")) {
			// A NaN from the conversion is returned as null rather than as a number.
			if (Double.isNaN(SQLUtils.fieldToDouble(values[3]))) {
				return null;
			}
			return SQLUtils.fieldToDouble(values[3]);
		} else if (field.getName().equals("procedureCode")) {
			return values[4];
		} else if (field.getName().equals("procedureDescription")) {
			return values[5];
		} else if (field.getName().equals("date")) {
			return values[6];
		} else if (field.getName().equals("account")) {
			if (values[7] != null
					&& SQLUtils.fieldToLong(values[7]) == -9999999L) {
				return "SUSPENSE";
			} else {
				return values[7] + "";
			}
		} else if (field.getName().equals("patientName")) {
			try {
				// An IOException from the lookup is rethrown as a JRException so that report
				// filling stops.
				patient = Patient.getPatient(SQLUtils.fieldToLong(values[8]));
			} catch (IOException e) {
				throw new JRException(e);
			}
			return patient.getDisplayName();
		} else if (field.getName().equals("patientId")) {
			return values[8];
		} else if (field.getName().equals("refMpNo")) {
			return values[10];
		} else if (field.getName().equals("refPrNo")) {
			return values[11];
		} else if (field.getName().equals("billNo")) {
			return values[12];
		} else if (field.getName().equals("type")) {
			return values[13];
		} else if (field.getName().equals("paid")) {
			return SQLUtils.fieldToDouble(values[14]);
		} else if (field.getName().equals("billTotal")) {
			// The running bill total restarts when the bill number changes or when the assistant
			// key changed since the previous "assistant" read, so it relies on "assistant"
			// being read before "billTotal" on each row.
			if (previousBillNo != SQLUtils.fieldToLong(values[12])) {
				billTotal = 0;
			}
			if (!Utils.equals(assistant, previousAssistant))
				billTotal = 0;
			// collect the total amounts
			previousBillNo = SQLUtils.fieldToLong(values[12]);
			// Example: one bill of one assistant with charged amounts 100 then 50 totals 100 on
			// the first row and 150 on the second.
			billTotal += SQLUtils.fieldToDouble(values[2]);

			// The map under key 0 is created on the first "billTotal" read, so getTotals returns
			// null until then.
			TreeMap assistants = totalTypes.get(0);
			if (totalTypes.get(0) == null) {
				totalTypes.put(0, new TreeMap<String, Amounts>());
				assistants = totalTypes.get(0);
			}

			Amounts amounts = new Amounts();
			if (assistants.containsKey(assistant)) {
				amounts = (Amounts) assistants.get(assistant);
			}
			amounts.setAmount((SQLUtils.fieldToDouble(values[2]) + amounts
					.getAmount()));
			// A null stored VAT counts as 0 before the row's VAT is added.
			amounts.setVat((SQLUtils.fieldToDouble(values[3]) + (amounts
					.getVat() == null ? 0 : amounts.getVat())));
			amounts.setPaid((SQLUtils.fieldToDouble(values[14]) + amounts
					.getPaid()));
			assistants.put(assistant, amounts);

			// verify that there are more coded items for the current bill
			if (records.length > row + 1) {
				// look one into the future
				Object[] nextValues = records[row + 1];
				if (!nextValues[12].equals(values[12])) {
					return billTotal;
				}
				Object nextAssistant = null;
				if (nextValues[9] != null) {
					nextAssistant = nextValues[9].toString() + "|"
							+ nextValues[13].toString();
				} else {
					Pattern p = Pattern.compile(".*?\\((.*?)\\)");
					Matcher m = p.matcher(nextValues[0].toString());
					if (m.matches()) {
						nextAssistant = m.group(1) + "|"
								+ nextValues[13].toString();
					} else {
						// Like the current row, each key includes the type suffix, so it can
						// be compared with the "name|type" key held in assistant.
						nextAssistant = "**" + "|"
								+ nextValues[13].toString();
					}
				}
				// The next row's key is built the same way as the current one, so an equal key
				// means the run continues.
				if (!Utils.equals(assistant, nextAssistant)) {
					return billTotal;
				}

				return null;
			}
			// The final row of records has nothing after it and always returns its total.
			return billTotal;
		}
		return null;
	}

	public TreeMap<String, Amounts> getTotals() {
		return totalTypes.get(0);
	}
	@SuppressWarnings("unchecked")
	@Override
	public void build() {
		// The rows are sorted after the superclass build; Arrays.sort on objects is stable, so
		// rows for one assistant keep their query order and stay adjacent for the look-ahead.
		super.build();
		// Sort the rows by assistant.
		Arrays.sort(this.records, new Comparator() {

			// Orders rows by assistant name, taken from column 9 or from the parentheses in column
			// 0; rows whose name cannot be found are ordered under the name "**".
			public int compare(Object o1, Object o2) {
				Object[] row1 = (Object[]) o1;
				Object[] row2 = (Object[]) o2;
				// First take care of nulls

				if (row1[9] != null) {
					if (row2[9] != null) {
						return row1[9].toString().compareTo(row2[9].toString());
					} else {
						Pattern p = Pattern.compile(".*?\\((.*?)\\)");
						Matcher m = p.matcher(row2[0].toString());
						if (m.matches()) {
							return row1[9].toString().compareTo(m.group(1));
						}
						return row1[9].toString().compareTo("**");
					}
				} else {
					Pattern p = Pattern.compile(".*?\\((.*?)\\)");
					Matcher m = p.matcher(row1[0].toString());
					if (m.matches()) {
						if (row2[9] != null) {
							return m.group(1).compareTo(row2[9].toString());
						} else {
							String s1 = m.group(1);
							p = Pattern.compile(".*?\\((.*?)\\)");
							m = p.matcher(row2[0].toString());
							if (m.matches()) {
								return s1.compareTo(m.group(1));
							}
							return s1.compareTo("**");
						}
					} else if (row2[9] != null) {
						return "**".compareTo(row2[9].toString());
					} else {
						// This reuses the pattern compiled for row1, because both rows use the
						// same expression.
						m = p.matcher(row2[0].toString());
						if (m.matches()) {
							return "**".compareTo(m.group(1));
						}
					}

				}
				// This is reached only when neither row yields a name, so the two rows compare as
				// equal.
				return 0;
			}

		});
	}

}
