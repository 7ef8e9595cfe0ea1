/*
 * Feeds a Jasper report of bill reversals for one day or one calendar month, one row per query
 * record. The constructor works out the date range, title and incomplete marker from ReportDate,
 * and puts them and two totals maps into args. next advances a row and adds its amount and VAT to
 * a per-doctor map keyed by transaction type, and to a grand-total map held under key 0.
 * getFieldValue then maps named report fields to columns of the current row, looking up doctors,
 * accounts and patients. The totals maps are shared through args, so they fill as rows are read.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.common.AfrikaansMonths;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;

/**
 * This data source generates the data for the detailed bill reversal report.
 * 
 *
 */
public final class DetailedBillReversalReportDataSource extends ReportDataSource {
	
    private Date reportDate;
    private Date reportEndDate;
	private long docId;
	private HashMap<Long, HashMap<Integer, Amounts>> types;
	private HashMap<Integer, HashMap<Integer, Amounts>> totaltypes;
	private Amounts amounts;
	
	/**
	 * These formats are shared statics, and SimpleDateFormat is not thread-safe, which is why the
	 * formatting below runs under the sdf lock.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	private static final SimpleDateFormat smf = new SimpleDateFormat("MMMM yyyy");
	private static final SimpleDateFormat syf = new SimpleDateFormat("yyyy");
	
	/**
	 * Creates this data source.
	 * @param args These are the settings used to specify the report.
	 * @param res 0 for a single day, 2 for a whole month.
	 */
	public DetailedBillReversalReportDataSource(Map<String, Object> args, int res) {
		super(args);
		this.reportDate = (Date) args.get("ReportDate");
		Calendar c = Calendar.getInstance();
		c.setTime(reportDate);
		String m = null;
		// The end date is one day after reportDate and keeps its time of day. The report is marked
		// incomplete when the report day is today.
		if (res == 0) {
			int y = c.get(Calendar.YEAR);
			int n = c.get(Calendar.MONTH);
			int d = c.get(Calendar.DATE);
			Date now = new Date();
			c.setTime(now);
			if (c.get(Calendar.YEAR) == y && c.get(Calendar.MONTH) == n && c.get(Calendar.DATE) == d) {
				m = "(Incomplete)";
			}
			c.setTime(reportDate);
			c.add(Calendar.DATE, 1);
			this.reportEndDate = c.getTime();
			synchronized (sdf) {
				parameters.put("title", "Detailed Bill Reversals for " + sdf.format(reportDate) + "\n " +
					"Eis Terugskrywings Verslag vir " + sdf.format(reportDate));
			}
		} else if (res == 2) {
			// Moves to midnight on the 1st so the month comparison and the one-month range start
			// from the month start. reportDate is set to the month start.
			c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 0, 0, 0); 
			c.set(Calendar.MILLISECOND, 0);
			this.reportDate = c.getTime();
			int y = c.get(Calendar.YEAR);
			int n = c.get(Calendar.MONTH);
			Date now = new Date();
			c.setTime(now);
			if (c.get(Calendar.YEAR) == y && c.get(Calendar.MONTH) == n) {
				m = "(Incomplete)";
			}
			c.setTime(reportDate);
			// The range runs from the month start to one month later, e.g. 15/03 gives 01/03 up to 01/04.
			c.add(Calendar.MONTH, 1);
			this.reportEndDate = c.getTime();
			// n is the zero-based Calendar month of the report start, looked up in AfrikaansMonths
			// for the second title line.
			String monthEng = AfrikaansMonths.getMonth(n);
			synchronized (sdf) {
				args.put("title", "Bill Reversal Report " + smf.format(reportDate) + "\n " +
					"Eis Terugskyrwings Verslag " + monthEng + " " + syf.format(reportDate));
			}
			// The month start replaces the caller's ReportDate, so the report sees the same start
			// the query uses.
			args.put("ReportDate", reportDate);
		}
		// Any res other than 0 or 2 leaves reportEndDate null and sets no title.
		args.put("practiceName", Practice.getInstance().getName());
		// Incomplete stays null when the reported period is already over.
		args.put("Incomplete", m);
		types = new HashMap<Long, HashMap<Integer, Amounts>>();
		// The same map objects are handed to the report, so totals that next adds later are
		// visible through args.
		args.put("types", types);
		totaltypes = new HashMap<Integer, HashMap<Integer, Amounts>>();
		args.put("totaltypes", totaltypes);
	}
	
	public Object getFieldValue(JRField field) throws JRException {
		// Reads from the current row, which next sets.
		return getFieldValue(field, row);
	}

	private Object getFieldValue(JRField field, int row) throws JRException {
		if (field.getName().equals("PracticeName")) {
			return Practice.getInstance().getName();
		}
		if (field.getName().equals("MPNo")) {
			return getMPNo(row);
		}
		if (field.getName().equals("DoctorName")) {
			Doctor doctor = null;
			// A null doctor column gives a null name.
			if (records[row][0] != null) {
				long doctorId = SQLUtils.fieldToLong(records[row][0]);
				doctor = Doctor.getDoctor(doctorId);
			}
			// As a side effect, this records the row's doctor id for the docId field.
			docId = SQLUtils.fieldToLong(records[row][0]);
			return (doctor == null) ? null:doctor.getName();
		}
		if (field.getName().equals("Amount")) {
			return records[row][1];
		}
		if (field.getName().equals("VAT")) {
			return records[row][2];
		}
		if (field.getName().equals("NettAmount")) {
			// Net is amount less VAT; for example, 115 and 15 give 100.
			return SQLUtils.fieldToDouble(records[row][1]) - SQLUtils.fieldToDouble(records[row][2]);
		}
		if (field.getName().equals("AccNo")) {
			if (records[row][3] != null && 
					SQLUtils.fieldToLong(records[row][3]) == -9999999L) {
				return "SUSPENSE";
			}
			return records[row][3] + "";
		}
		if (field.getName().equals("FileRef")) {
			if (records[row][3] != null) {
				// The filing reference comes from the account in column 3, or is empty when there
				// is no such account.
				Account account = Account.getAccount(za.co.galdafen.utils.SQLUtils.fieldToLong(records[row][3]));
				if (account != null) {
					return account.getFilingReference();
				}
			}
			return "";
		}
		if (field.getName().equals("Patient")) {
			Patient patient = null;
			if (records[row][4] != null) {
				try {
					patient = Patient.getPatient(SQLUtils.fieldToLong(records[row][4]));
				} catch (IOException e) {
					throw new JRException(e);
				}
			}
			// With no patient id, or no patient found, the account holder's name is shown instead.
			if (patient == null) {
				Account account = Account.getAccount(SQLUtils.fieldToLong(records[row][3]));
				return (account == null) ? null:account.getName();
			} else {
				return patient.getShortDisplayName();
			}
		}
		if (field.getName().equals("RefNo")) {
			return records[row][5];
		}
		if (field.getName().equals("billDate")) {
			return records[row][6];
		}
		if (field.getName().equals("transactionDate")) {
			return records[row][7];
		}
		if (field.getName().equals("docId")) {
			// Holds the doctor id of the row last read by next or by the DoctorName field.
			return docId;
		}
		if (field.getName().equals("notes")) {
			return records[row][8];
		}
		if (field.getName().equals("userName")) {
			return records[row][11];
		}
		if (field.getName().equals("userId")) {
			return records[row][12];
		}
		return null;
	}

	private String getMPNo(int row) {
		Doctor doctor = null;
		if (records[row][0] != null) {
			long doctorId = SQLUtils.fieldToLong(records[row][0]);
			doctor = Doctor.getDoctor(doctorId);
		}
		return (doctor == null) ? null : doctor.getMpNumber();
	}

	@Override
	protected String getQueryString() {
		return Strings.formatString("DetailedBillReversalReport.getQueryString",		
				SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())), 
				SQLUtils.valueToParam(this.reportDate),
				SQLUtils.valueToParam(this.reportEndDate));
	}
	
	public boolean next() throws JRException {
		if (!super.next()) 
			return false;
		// The doctor id in column 0 keys this row's per-doctor totals.
		docId = SQLUtils.fieldToLong(records[row][0]);
		HashMap<Integer, Amounts> h = types.get(docId);
		// Every row also adds into the single map kept under key 0.
		HashMap<Integer, Amounts> t = totaltypes.get(Integer.valueOf(0));
		if (h == null) 
			types.put(docId, h = new HashMap<Integer, Amounts>());
		if (t == null)
			totaltypes.put(Integer.valueOf(0), t = new HashMap<Integer, Amounts>());
		// Column 9 gives the transaction type that splits the totals.
		int type = SQLUtils.fieldToInt(records[row][9]);
		// rows whose column 10 holds 3 are totalled under type 88
		if (SQLUtils.fieldToInt(records[row][10]) == Transaction.BILL_DEBIT_NOTE_NO_VAT) {
			type = 88;
		}
		// Example: two rows for doctor 5 with type 1, with amount and VAT of 100/15 and then
		// 50/NaN, leave that doctor's type 1 entry at amount 150 and VAT 15.
		double amt = SQLUtils.fieldToDouble(records[row][1]);
		Double vat = SQLUtils.fieldToDouble(records[row][2]);
		amounts = h.get(type);
		if (amounts == null) {
			amounts = new Amounts();
			amounts.setAmount(amt);
			amounts.setVat(vat.isNaN() ? 0.0 : vat);
		} else {
			double amount = amounts.getAmount();
			Double vatAmt = amounts.getVat();
			amounts.setAmount(amount + amt);
			// A NaN VAT is left out of an existing sum, and a first NaN entry starts at zero.
			if (!vat.isNaN()) {
				amounts.setVat(vatAmt + vat);
			}
		}
		// On the first row of a type this stores the new entry; later rows put back the same
		// object.
		h.put(type, amounts);
		
		// A separate Amounts object is kept for the grand total, so the doctor and total sums
		// never share state.
		amounts = t.get(type);
		if (amounts == null) {
			amounts = new Amounts();
			amounts.setAmount(amt);
			amounts.setVat(vat.isNaN() ? 0.0 : vat);
		} else {
			double amount = amounts.getAmount();
			double vatAmt = amounts.getVat();
			amounts.setAmount(amount + amt);
			if (!vat.isNaN()) {
				amounts.setVat(vatAmt + vat);
			}
		}
		t.put(type, amounts);
		return true;
	}

	public HashMap<Integer, Amounts> getTypes(Long id) {
		// Returns null for a doctor with no rows read yet.
		return types.get(id);
	}

	public HashMap<Integer, Amounts> getTotalTypes() {
		// Returns null until next has read a row.
		return totaltypes.get(0);
	}
}
