/*
 * Sums bank payments by medical aid scheme for a Jasper report. build runs a practice and
 * date-range query. For each payment it counts the days from the pay start date, or the check date
 * when that is missing, to the check date. It adds the amount to one of four age buckets, keyed by
 * the scheme name, or by the payer name when no scheme resolves, or else by "Unknown". It then
 * orders the keys behind a four-character prefix made of an unallocated flag and the padded
 * average days. next walks that order and strips the prefix, and getFieldValue reads the maps for
 * the current key, so build must run before next.
 */
package za.co.galdafen.reporting;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.Plan;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;

/**
 * MedAidPaymentsAnalysisDataSource implements JRDataSource for population of a medical Aid Payments Analysis Report.
 */
final class MedAidPaymentsAnalysisDataSource implements JRDataSource 
{
	private Date reportDate;
	private Date reportEndDate;
	/**
	 * Bucket bounds: under 31 days is current, 31 to 60 is period30, 61 to 90 is period60, and 91
	 * or more is period90.
	 */
	private static final int DAYS31 = 31;
	private static final int DAYS61 = 61;
	private static final int DAYS91 = 91;
	private static final String ZERO = "0";

	private SortedSet<String> schemeInfo;
	private SortedSet<String> sortedByDays;
	/**
	 * Holds the total days summed per key; it becomes an average only when divided by noPayments.
	 */
	private HashMap<String, Integer> aveDays;
	private HashMap<String, Integer> noPayments;
	/**
	 * True for keys taken from the payer name or "Unknown"; each put for a key replaces the
	 * earlier value.
	 */
	private HashMap<String, Boolean> unallocated;
	private HashMap<String, Double> current;
	private HashMap<String, Double> period30;
	private HashMap<String, Double> period60;
	private HashMap<String, Double> period90;

	private Iterator<String> iter;
	private Iterator<String> iterSorted;
	/**
	 * A shared cursor that addToPeriod and build set while building, and that next later sets to
	 * the current report row.
	 */
	private String key;

	public MedAidPaymentsAnalysisDataSource(Date reportDate, Date reportEndDate) {
		super();
		this.reportDate = reportDate;
		this.reportEndDate = reportEndDate;
		this.schemeInfo = new TreeSet<String>();
		this.sortedByDays = new TreeSet<String>();
		this.aveDays = new HashMap<String, Integer>(100);
		this.noPayments = new HashMap<String, Integer>(100);
		this.unallocated = new HashMap<String, Boolean>(100);
		this.current = new HashMap<String, Double>(100);
		this.period30 = new HashMap<String, Double>(100);
		this.period60 = new HashMap<String, Double>(100);
		this.period90 = new HashMap<String, Double>(100);
	}

	/**
	 * @see net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
	 */
	public Object getFieldValue(JRField field) throws JRException {

		if (field.getName().equals("schemeName")) {
			return this.key;
		} else if (field.getName().equals("aveDays")) {
			if (this.aveDays.get(this.key) == null) {
				return null;
			}
			if (this.noPayments.get(this.key) == null) {
				return null;
			}
			// Integer division, e.g. 95 total days over 2 payments gives 47.
			return (this.aveDays.get(this.key) / this.noPayments.get(this.key));
		} else if (field.getName().equals("current")) {
			return this.current.get(this.key);
		} else if (field.getName().equals("period30")) {
			return this.period30.get(this.key);
		} else if (field.getName().equals("period60")) {
			return this.period60.get(this.key);
		} else if (field.getName().equals("period90")) {
			return this.period90.get(this.key);
		} else if (field.getName().equals("unallocated")) {
			return this.unallocated.get(this.key);
		} else if (field.getName().equals("total")) {
			// Buckets with no entry for the key add nothing to the total.
			double total = 0.0;
			if (this.current.get(this.key) != null) {
				total += SQLUtils.fieldToDouble(this.current.get(this.key)); 
			}
			if (this.period30.get(this.key) != null) {
				total += SQLUtils.fieldToDouble(this.period30.get(this.key)); 
			}
			if (this.period60.get(this.key) != null) {
				total += SQLUtils.fieldToDouble(this.period60.get(this.key));
			}
			if (this.period90.get(this.key) != null) {
				total += SQLUtils.fieldToDouble(this.period90.get(this.key));
			}
			return new Double(total);
		} else {
			return null;
		}
	}

	/**
	 * @see net.sf.jasperreports.engine.JRDataSource#next()
	 */
	public boolean next() throws JRException {
		if (this.iterSorted.hasNext()) {
			// Removes the flag and three-digit day prefix, e.g. "f047Name" gives "Name".
			this.key = this.iterSorted.next().substring(4); // Sort order will have the number of days and unallocated characters in front
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Build the data source.
	 * @throws CacheException 
	 */
	public void build() throws CacheException
	{
		Object [][] o = CacheManager.executeQuery(Strings.formatString("MedAidPaymentsAnalysisReport.getQuery",
				SQLUtils.valueToParam(Practice.getInstance().getId()),
				SQLUtils.valueToParam(reportDate), SQLUtils.valueToParam(reportEndDate)));
		String code;
		Date check;
		Date paystart;
		Calendar calstart = Calendar.getInstance();
		Calendar calcheck = Calendar.getInstance();
		Option option;
		Plan plan;
		Scheme scheme;
		double amount;
		String payerName;
		for (int i=0; i<o.length; i++) {
			code = SQLUtils.fieldToString(o[i][0]);
			check = SQLUtils.fieldToDate(o[i][1]);
			// A missing check date falls back to the report start date.
			if(check == null) {
				check = reportDate;
			}
			amount = SQLUtils.fieldToDouble(o[i][2]);
			payerName = SQLUtils.fieldToString(o[i][3]);
			paystart = SQLUtils.fieldToDate(o[i][4]);
			if(paystart != null) {
				calstart.setTime(paystart);
			} else {
				calstart.setTime(check);
			}
			calcheck.setTime(check);
			// Whole days, truncated from the millisecond gap, e.g. 36 hours gives 1.
			long days = ((calcheck.getTimeInMillis() - calstart.getTimeInMillis())/1000/60/60/24);
			if(days < 0) {
				days = 0; // Checks sometimes have a date of before the payment date.  Don't want this field to be < 0...
			}
			plan = null;
			scheme = null;
			// The code resolves through option, plan and scheme; any missing link leaves scheme
			// null, so the payer name becomes the key.
			if(code != null) {
				option = Option.getOption(code);
				if(option != null) {
					plan = option.getPlan();
					if(plan != null) {
						scheme = plan.getScheme();
					}
				}
			}
			if (days < DAYS31) {
				addToPeriod(scheme, payerName, current, amount, (int)days);
			} else if (days < DAYS61){
				addToPeriod(scheme, payerName, period30, amount, (int)days);
			} else if (days < DAYS91){
				addToPeriod(scheme, payerName, period60, amount, (int)days);
			} else {
				addToPeriod(scheme,payerName, period90, amount, (int)days);
			}
		}
		iter = this.schemeInfo.iterator();
		while (iter.hasNext()) {
			this.key = this.iter.next();
			// 'f' sorts before 't', so scheme rows come before unallocated ones, then by ascending
			// average days, then by name.
			String f = "f"; // Prefix an 'f' or 't' depending on the unallocated check
			if(this.unallocated != null && this.unallocated.get(this.key) != null) {
				f = "t";
			}
			// E.g. 40 days over 3 payments averages 13, so the key becomes "f013" followed by the
			// name.
			int aveDays = this.aveDays.get(this.key) / this.noPayments.get(this.key);
			if (aveDays < 1) {
				this.key = f + ZERO + ZERO + ZERO + this.key; // Because of sorting the days are padded to 3 digits so 31 is 031.
			} else if (aveDays < 10) {
				this.key = f + ZERO + ZERO + aveDays + this.key;
			} else if (aveDays < 100) {
				this.key = f + ZERO + aveDays + this.key;
			} else if(aveDays < 1000) {
				this.key = f + aveDays + this.key;
			}
			this.sortedByDays.add(this.key); // Add the key to the sorted list.
		} 
		this.iterSorted = this.sortedByDays.iterator();
	}

	/**
	 * Add to the given period balance.
	 * @param scheme Scheme owing, or null.
	 * @param customName String contains the name field of the bank statement entry
	 * @param period Map of String keys & Double values; period = current, etc.
	 * @param balance double the balance of the amount to be added
	 * @param payDays int the number of days taken for the payment
	 */
	private void addToPeriod(Scheme scheme, String customName, Map<String, Double> period, double balance, int payDays)
	{
		if(scheme != null) {
			this.key = scheme.getName();
			this.unallocated.put(this.key, false);
		} else if(customName != null) {
			this.key = customName;
			this.unallocated.put(this.key, true);
		} else {
			this.key = "Unknown";
			this.unallocated.put(this.key, true);
		}
		// The stored value is the negated running sum of amounts: -100 stores 100, then -50 gives
		// -50 + -100 = -150 and stores 150.
		balance = balance + -SQLUtils.fieldToDouble(
				period.get(this.key) == null ? 0 : period.get(this.key)); // Reverse the debit on bank statement - if > 0 it is owing.
		period.put(this.key, -balance);
		this.schemeInfo.add(this.key);
		// Counts and day totals are kept per key across all four buckets and feed the average
		// days.
		int noOfPayments = SQLUtils.fieldToInt(this.noPayments.get(this.key) == null ? 0 : this.noPayments.get(this.key));
		noOfPayments++;
		int totalDays = payDays + SQLUtils.fieldToInt(this.aveDays.get(this.key) == null ? 0 : this.aveDays.get(this.key));
		this.aveDays.put(this.key, totalDays);
		this.noPayments.put(this.key, noOfPayments);
	}
}
