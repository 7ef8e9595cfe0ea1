/*
 * Feeds JasperReports one row per account that owes a patient-due amount on outstanding bills up
 * to the end of the report day. build() must run before next(): it runs a cached query for
 * candidate accounts and splits each account's outstanding bills into a previous total and a today
 * total. It also sums the payments dated on the report day, storing all three figures in maps
 * keyed by account number. Qualifying accounts go into a set ordered by account number; next()
 * walks that set and getFieldValue reads the current account and the maps.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;

	public class DailyPatientLiabilityDataSource implements JRDataSource {

		/**
		 * Current row, null until the first successful next().
		 */
		private Account account;
		/**
		 * Assigned only at the end of build(), so next() depends on build() having completed.
		 */
		private Iterator<Account> iter;
		/**
		 * The three maps hold entries only for accounts that build() added to accInfo, all keyed
		 * by account number.
		 */
		private HashMap<Long, Double> todaysLiability;
		private HashMap<Long, Double> previousLiability;
		private HashMap<Long, Double> paidToday;
		/**
		 * Ordered by account number; the comparator treats equal numbers as the same account, so a
		 * repeated account keeps its first Account object while the maps take the later put.
		 */
		private SortedSet<Account> accInfo;
		private Date reportDate;
		private Date reportEndDate;


		/**
		 * The report window is [reportDate, reportEndDate), with the end one calendar day later; a
		 * reportDate at midnight therefore covers exactly that day, and Calendar rolls month and
		 * year ends over.
		 */
		public DailyPatientLiabilityDataSource(Date reportDate) {
			this.reportDate = reportDate;
			Calendar c = Calendar.getInstance();
			c.setTime(reportDate);
			c.add(Calendar.DATE, 1);
			this.reportEndDate = c.getTime();
			// Compares with < and > instead of subtracting, so two long account numbers cannot
			// overflow an int result.
			Comparator<Account> accountComparator = new Comparator<Account>() {
				public int compare(Account a1, Account a2) {
					int result = 0;
					if (a1.getNumber() < a2.getNumber())
						result = -1;
					else if (a1.getNumber() > a2.getNumber())
						result = 1;
					return result;
				}
			};
			accInfo = new TreeSet<Account>(accountComparator);
			todaysLiability = new HashMap<Long, Double>(1000);
			previousLiability = new HashMap<Long, Double>(1000);
			paidToday = new HashMap<Long, Double>(1000);
		}

		public boolean next() throws JRException {
			if (iter.hasNext()) {
				account = iter.next();
				return true;
			} else
				return false;
		}

		public Object getFieldValue(JRField field) throws JRException {
			// The key used for every map lookup below; Long.MIN_VALUE stands in when no row is
			// current.
			Long accNo = account == null ? Long.MIN_VALUE : account.getNumber();
			// Account number -9999999 is shown as SUSPENSE; every other number is returned as
			// text.
			if (field.getName().equals("accNo"))
				if ((account != null) && (account.getNumber() == -9999999))
					return "SUSPENSE";
				else
					return account == null ? null : account.getNumber() + "";
			else if (field.getName().equals("fileRef"))
				return account == null ? null : account.getFilingReference();
			else if (field.getName().equals("telNo"))
				return account == null ? null : account.getTelNumber();
			else if (field.getName().equals("cell"))
				return account == null ? null : account.getCellNumber();
			else if (field.getName().equals("accName"))
				return account == null ? null : account.getName();
			else if (field.getName().equals("todaysLiability"))
				return todaysLiability.get(accNo);
			else if (field.getName().equals("previousLiability"))
				return previousLiability.get(accNo);
			else if (field.getName().equals("paidAmount"))
				return Math.abs(paidToday.get(accNo));
			else if (field.getName().equals("totalLiability")) {
				// Sums today and previous liability, with a missing entry counting as 0; today
				// 150.0 plus previous 200.0 gives 350.0, and paidToday is not subtracted.
				double d = 0.0;
				if (todaysLiability.get(accNo) != null)
					d = todaysLiability.get(accNo);
				if (previousLiability.get(accNo) != null)
					d = d + previousLiability.get(accNo);
				return d;

			} else
				return null;
		}

		public void build() throws CacheException {
	
			// The query takes the practice id and the window bounds; only column 0 of each row is
			// used, read as an account number.
			Object[][] result = CacheManager.executeQuery(za.co.galdafen.data.Strings
					.formatString("DailyPatientLiabilityReport.GetQueryString", SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())),
							SQLUtils.valueToParam(reportDate), SQLUtils
									.valueToParam(reportEndDate)));
			for (int i = 0; i < result.length; i++) {
				Account a = Account.getAccount(SQLUtils.fieldToLong(result[i][0]));
				double todayAmmount = 0;
				double previousAmmount = 0;
				try {
					Bill[] bills = a.getOutstandingBills();
					// A bill dated on or after reportEndDate falls into neither total and is
					// ignored.
					for (int k = 0; k < bills.length; k++) {
						Bill b = bills[k];
						// A bill dated before reportDate counts as previous liability; everything
						// dated before reportEndDate, including bills later in the day, counts as today's.
						if (b.getDateOfService().compareTo(reportDate) < 0)
							previousAmmount = previousAmmount + b.getTotalPatientDue();
						else if (b.getDateOfService().compareTo(reportEndDate) < 0)
							todayAmmount = todayAmmount + b.getTotalPatientDue();
					}

					// Accounts whose totals are both zero or negative are left out, so they get no
					// row and no map entries.
					if (todayAmmount > 0 || previousAmmount > 0) {
						accInfo.add(a);
						todaysLiability.put(a.getNumber(), todayAmmount);
						previousLiability.put(a.getNumber(), previousAmmount);
						double d = 0.0;
						Transaction[] history = a.getPaymentHistory(true);
						for (int j = 0; j < history.length; j++) {
							// A payment counts only when Utils.getDatePortion of its date equals
							// reportDate exactly, including any time part reportDate carries.
							if (Utils.getDatePortion(history[j].getDate()).compareTo(reportDate) == 0)
								d = d + history[j].getAmount();
						}
						// Stores the raw sum; getFieldValue shows its absolute value, so entries
						// summing to -150.0 appear as 150.0.
						paidToday.put(a.getNumber(), d);
					}
				} catch (IOException e) {
					// A failure while reading bills or payments ends build() early, leaving iter
					// unset.
					throw new CacheException(e);
				}
			}
			// Taken only after every account has been added, so the iterator sees the full set.
			this.iter = accInfo.iterator();
		}

	
	}
