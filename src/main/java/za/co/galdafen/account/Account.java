/*
 * Models a billing account whose holder details, per-practice settings and patient membership are
 * stored through CacheManager queries. Instances come from result rows via readFromArray, and a
 * static map of soft references keyed by account number reuses them. Setters only set flags: dirty
 * for the main row, infoDirty for the per-practice info row, memberChange for membership. write
 * then persists just the flagged parts and evicts the cache entry. Members, balances and the
 * default charge rate load lazily on first use. Bill, item and balance queries are scoped to the
 * current Practice instance.
 */
package za.co.galdafen.account;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.common.Address;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reporting.ClientEventHistory;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class Account {

	public static final String META_ACCOUNT = "za.co.galdafen.Account";
	private static final String SQL_ACCOUNT_GET_MEMBERS = "Account.GetMembers";
	public static final int SUSPENSE_ACCOUNT_NUMBER = -9999999;
	public static final String SUSPENSE = "SUSPENSE";
	public static final int PAYMENT_METHOD_CASH = 0;
	public static final int PAYMENT_METHOD_CC = 1;
	public static final int PAYMENT_METHOD_BANK = 2;
	public static final short STATUS_NORMAL = 0;
	public static final short STATUS_BAD_DEBT = 1;
	public static final short STATUS_HANDED_OVER = 2;
	public static final short STATUS_SUSPENDED = 3;	
	
	/**
	 * Shared across threads and always accessed inside synchronized(cache). Soft references let
	 * the garbage collector drop idle accounts, so a lookup can miss even after a put.
	 */
	private static HashMap<Long, SoftReference<Account>> cache = new HashMap<Long, SoftReference<Account>>();
	/**
	 * Built lazily by getSuspenseAccount and never placed in the cache map.
	 */
	private static Account suspenseAccount;
	
	
	/**
	 * Long.MIN_VALUE marks an account with no number yet; loadMembers skips the query and
	 * isSystemAccount returns false while it stays there.
	 */
	private long number = Long.MIN_VALUE;
	private String name;
	private Set<Patient> members;
	private Address address;
	private String telNumber = "";
	private String cellNumber = "";
	private String faxNumber = "";
	private String emailAddress = "";
	private String filingReference = "";
	/**
	 * NaN means balances have not been loaded; getOutstandingBalance uses that to decide whether
	 * to query.
	 */
	private double outstandingBalance = Double.NaN;
	private double balanceOnClaim = 0.0;
	private double balanceLiable = 0.0;

	/**
	 * dirty covers the main account row, infoDirty the per-practice info row, and memberChange the
	 * membership links; write checks each one separately.
	 */
	private boolean dirty = false;
	private boolean infoDirty = false;
	private boolean isNew = true;
	private boolean memberChange = false;
	private short status = STATUS_NORMAL;
	private Date lastStatementDate;
	private Date lastFinalNoticeDate;
	private boolean printStatements = true;
	private String vatRegNo = null;
	private String defaultChargeRate = null;
	private double consultationFee = Double.NaN;
	private String consultationCode = null;
	private boolean chargeRateLoaded;
	/**
	 * Integer.MIN_VALUE stands for no type; setType maps a null argument to it.
	 */
	private int type = Integer.MIN_VALUE;

	@Deprecated
	private boolean calculated = false;

	/**
	 * A read-only view whose getters delegate to the live account on every call, so later edits to
	 * the account show through it.
	 */
	public static class ContactDetails implements za.co.galdafen.common.ContactDetails{

		private Account account;

		private ContactDetails(Account account) {
			this.account = account;
		}

		public Address getPostalAddress() {
			return account.getAddress();
		}

		public final String getCellNumber() {
			return account.getCellNumber();
		}

		public final String getEmail() {
			return account.getEmailAddress();
		}

		public final String getFaxNumber() {
			return account.getFaxNumber();
		}

		public final String getTel1() {
			return account.getTelNumber();
		}

		/**
		 * The account has only one telephone number, so a second one is never available.
		 */
		public String getTel2() {
			return null;
		}

	}

	private ContactDetails contactDetails = null;
	private AccountInfo accountInfo;

	/**
	 * Holds the three sums from the overdue-balance query: total, medical aid share and patient
	 * share.
	 */
	public static final class Totals {
		public double amount;
		public double medicalAidAmount;
		public double patientAmount;
	}

	@Override
	public boolean equals(Object object) {
		// Identity is the account number alone, and only non-negative numbers count. A new account
		// still at Long.MIN_VALUE, or the suspense account at -9999999, is not equal to any
		// object, itself included.
		return number >= 0
				&& object != null
				&& object instanceof Account
				&& number == ((Account)object).getNumber();
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit number into an int the same way Long.hashCode does, so equal numbers
		// give equal hashes.
		return (int) (number ^ (number >>> 32));
	}

	/**
	 * Reuses a cached instance when one exists, otherwise builds one from the row. Unlike
	 * createFromFieldArray, the new instance is not stored in the cache.
	 */
	public static Account createFromArray(Object[] fields) {
		Account result = getFromCache(SQLUtils.fieldToLong(fields[0]));
		if(result == null) {
			result = new Account();
			result.readFromArray(fields);
		}
		return result;
	}

	public static final Account getAccount(long accountNumber) {
		// The suspense number has no database row, so it is served by the in-memory singleton.
		if(accountNumber == SUSPENSE_ACCOUNT_NUMBER) {
			return getSuspenseAccount();
		}
		Account result = getFromCache(accountNumber);
		// On a cache miss the row is loaded and cached under the requested number. If no row
		// matches, null is returned and nothing is cached.
		if(result == null) {
			Object[][] accElement = CacheManager.executeQuery(Strings.formatString("Account.GetAccountByNumber", SQLUtils.valueToParam(accountNumber)));
			if(accElement.length > 0) {
				result = new Account();
				result.readFromArray(accElement[0]);
				result.isNew = false;
				synchronized(cache) {
					cache.put(accountNumber, new SoftReference<Account>(result));
				}
			}
		}
		return result;
	}

	private static Account getFromCache(long accountNumber) {
		SoftReference<Account> ref;
		synchronized (cache) {
			ref = cache.get(accountNumber);
		}
		// ref.get() can return null once the collector has cleared the referent, which callers
		// treat like a miss.
		return ref == null ? null : ref.get();
	}

	/**
	 * Looks up by filing reference without consulting or filling the cache. A query failure is
	 * logged and reported as null, the same as no match.
	 */
	public static final Account getAccountFromFileRef(String fileRef) {
		Account result = null;
		try {
			Object[][] accElement = CacheManager.executeQuery(Strings.formatString("Account.GetAccountByFileRef", SQLUtils.valueToParam(fileRef)));
			if (accElement.length > 0) {
				result = new Account();
				result.readFromArray(accElement[0]);
				result.isNew = false;
			}
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
		return result;
	}

	public static Account[] getAccountByName(String name) {
		// The name is escaped before being formatted into the query text. The method returns an
		// empty array when nothing matches and null when the query fails.
		String query = Strings.formatString("Account.GetAccountsByName", new Object[]{za.co.galdafen.utils.SQLUtils.escapeString(name)});
		try {
			Object[][] stuff = CacheManager.executeQuery(query);
			Account[] accounts = new Account[stuff.length];
			for (int i = 0; i < stuff.length; i++) {
				accounts[i] = createFromArray(stuff[i]);
			}
			return accounts;
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
		return null;
	}

	public Account() {
		dirty = true;
		infoDirty = true;
	}

	/**
	 * readOnlyNonReversed picks the query key that leaves out reversed bills. Both queries take
	 * the practice id followed by the account number.
	 */
	public final Bill[] getBillHistory(boolean readOnlyNonReversed) throws CacheException {
		Object[] params = new Object[] {SQLUtils.valueToParam(Practice.getInstance().getId()),
				SQLUtils.valueToParam(getNumber())};
		String iihSQL = null;
		if(readOnlyNonReversed) {
			iihSQL = Strings.formatString("Account.GetNotReversedBillHistory", params);
		} else {
			iihSQL = Strings.formatString("Account.GetBillHistory", params);
		}
		Object[][] elements = CacheManager.executeQuery(iihSQL);
		Bill[] bills = new Bill[elements.length];
		for(int i = 0 ; i < elements.length ; i++) {
			bills[i] = Bill.createFromArray(elements[i]);
		}
		return bills;
	}

	/**
	 * Column order is number, name, four address lines (line1, line2, city, post code), email,
	 * tel, cell, fax, filing reference and VAT number. getWriteParms emits the same twelve values
	 * in the same order.
	 */
	private void readFromArray(Object[] fields) {
		int i = 0;
		number = SQLUtils.fieldToLong(fields[i++]);
		name = SQLUtils.fieldToString(fields[i++]);
		address = new Address();
		address.setLine1(SQLUtils.fieldToString(fields[i++]));
		address.setLine2(SQLUtils.fieldToString(fields[i++]));
		address.setCity(SQLUtils.fieldToString(fields[i++]));
		address.setPostCode(SQLUtils.fieldToString(fields[i++]));
		emailAddress = SQLUtils.fieldToString(fields[i++]);
		telNumber = SQLUtils.fieldToString(fields[i++]);
		cellNumber = SQLUtils.fieldToString(fields[i++]);
		faxNumber = SQLUtils.fieldToString(fields[i++]);
		filingReference = SQLUtils.fieldToString(fields[i++]);
		vatRegNo = SQLUtils.fieldToString(fields[i++]);
		// A failure to load the per-practice info is logged and not rethrown, so the account still
		// loads with default status, fee and type.
		try {
			loadInfo();
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
		// Flags are cleared after loadInfo so that a freshly read account counts as unchanged and
		// write does nothing until a setter runs.
		infoDirty = false;
		dirty = false;
		isNew = false;
	}

	private void loadInfo() throws CacheException {
		// With no current practice the info lookup is skipped and the defaults stay in place.
		if(Practice.getInstance()!= null) {
			String accInfoSQL = Strings.formatString("Account.GetInfo",
					SQLUtils.valueToParam(number),
					SQLUtils.valueToParam(Practice.getInstance().getId()));
			Object[][] res = CacheManager.executeQuery(accInfoSQL);
			// Columns are status, print-statements flag, one skipped column, consultation fee (may
			// be null), type and consultation code. No row leaves the field defaults untouched.
			if(res.length > 0) {
				int i = 0;
				status = SQLUtils.fieldToShort(res[0][i++]);
				printStatements = SQLUtils.fieldToBoolean(res[0][i++]);
				i++; // column 2 is not read
				consultationFee = SQLUtils.nullableFieldToDouble(res[0][i++]);
				type = SQLUtils.fieldToInt(res[0][i++]);
				consultationCode = SQLUtils.fieldToString(res[0][i++]);
			}
		}
	}

	/**
	 * Wraps write(Connection) in a single transaction: on any exception it rolls back and shows
	 * the error through Application instead of rethrowing, and the connection is closed in every
	 * case.
	 */
	public void write() throws ValidationException, IOException {
		Connection conn = null;
		try {
			conn = CacheManager.createConnection();
			// Auto-commit is turned off so the account row, info row and member links are
			// committed or rolled back together.
			conn.setAutoCommit(false);
			write(conn);
			conn.commit();
		} catch (Exception ex) {
			if(conn != null) {
				try {
					conn.rollback();
				} catch (SQLException ex2) {
					LogUtils.logException(ex2);
				}
			}
			Application.showException(ex);
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException ex2) {
					LogUtils.logException(ex2);
				}
			}
		}
	}

	public void write(Connection conn)
	throws ValidationException, IOException {
		// An address edited in place marks itself dirty without going through setAddress, so its
		// own flag is checked too.
		if(dirty || (address != null && address.isDirty())) {
			Object[] values = getWriteParms();
			// isNew selects insert or update for the main row. A row loaded from the database has
			// isNew false.
			CacheManager.executeCommand(conn, Strings.formatString(isNew()
					? "Account.Insert"
					: "Account.Update", values));
		}
		if(dirty || infoDirty) {
			// The info row is keyed by account number and practice id. An existence check picks
			// update or insert, so the same account can hold separate settings for each practice.
			CacheManager.executeQuery(conn, Strings.formatString(
					CacheManager.exists(Strings.formatString("AccountInfo.Exists",
							SQLUtils.valueToParam(getNumber()),
							SQLUtils.valueToParam(Practice.getInstance().getId())))
							? "Account.UpdateInfo" : "Account.InsertInfo",
							SQLUtils.valueToParam(getNumber()),
							SQLUtils.valueToParam(status),
							SQLUtils.valueToParam(printStatements),
							SQLUtils.valueToParam(consultationFee),
							SQLUtils.valueToParam(this.type),
							SQLUtils.valueToParam(consultationCode),
							SQLUtils.valueToParam(Practice.getInstance().getId())));
		}
		// Membership is rewritten wholesale: every link for this account is removed, then one link
		// per current member is added. Each add is preceded by DeleteMember with the same patient
		// and account number.
		if(isNew() || memberChange) {
			Object[] patParams = new Object[1];
			patParams[0] = SQLUtils.valueToParam(number);
			CacheManager.executeCommand(conn, Strings.formatString("Account.RemoveMembers", patParams));
			if(members != null) {
				for(Patient p : members) {
					Object[] memParams = new Object[2];
					memParams[0] = SQLUtils.valueToParam(p.getNumber());
					memParams[1] = patParams[0];
					CacheManager.executeCommand(conn, Strings.formatString("Account.DeleteMember", memParams));
					CacheManager.executeCommand(conn, Strings.formatString("Account.AddMember", memParams));
				}
			}
		}
		// Evicting the entry makes the next getAccount reload from the database instead of
		// returning a stale or different instance.
		synchronized (cache) {
			cache.remove(number);
		}

		isNew = false;
		memberChange = false;
		dirty = false;
	}

	/**
	 * Values are in the same column order that readFromArray reads. A null address is written as
	 * empty strings.
	 */
	private final Object[] getWriteParms() {
		Object[] paras = new Object[12];
		int i = 0;
		paras[i++] = SQLUtils.valueToParam(number);
		paras[i++] = SQLUtils.valueToParam(name);
		paras[i++] = SQLUtils.valueToParam(address == null ? "" : address.getLine1());
		paras[i++] = SQLUtils.valueToParam(address == null ? "" : address.getLine2());
		paras[i++] = SQLUtils.valueToParam(address == null ? "" : address.getCity());
		paras[i++] = SQLUtils.valueToParam(address == null ? "" : address.getPostCode());
		paras[i++] = SQLUtils.valueToParam(emailAddress);
		paras[i++] = SQLUtils.valueToParam(telNumber);
		paras[i++] = SQLUtils.valueToParam(cellNumber);
		paras[i++] = SQLUtils.valueToParam(faxNumber);
		paras[i++] = SQLUtils.valueToParam(filingReference);
		paras[i++] = SQLUtils.valueToParam(vatRegNo);
		return paras;
	}

	/**
	 * The returned array is a snapshot; changing it does not change membership, so use addMember
	 * or removeMember.
	 */
	public Patient[] getMembers() {
		loadMembers();
		Patient[] ret = new Patient[members.size()];
		members.toArray(ret);
		return ret;
	}

	/**
	 * Returns false and leaves memberChange alone when the patient is already a member, per the
	 * Patient equals and hashCode.
	 */
	public boolean addMember(Patient member) {
		loadMembers();
		if(members.add(member)) {
			memberChange = true;
			return true;
		}
		return false;
	}

	public boolean removeMember(Patient member) {
		loadMembers();
		if(members.remove(member)) {
			memberChange = true;
			return true;
		}
		return false;
	}

	public long getNumber() {
		return number;
	}

	public int getMemberCount() {
		loadMembers();
		return members.size();
	}

	/**
	 * Changing the number marks the main row dirty. The cache entry for the old number is not
	 * touched here.
	 */
	public void setNumber(long number) {
		if(this.number != number) {
			this.number = number;
			dirty = true;
		}
	}

	public void setMembers(Patient[] members) {
		if(this.members != null) {
			// Arrays.equals compares the set's iteration order with the given array order. The
			// same members in a different order therefore still count as a change and are
			// replaced.
			if(Arrays.equals(this.members.toArray(), members)) {
				return; //no change
			}
		}
		this.members = new HashSet<Patient>(Arrays.asList(members));
		memberChange = true;
	}

	public boolean isMember(Patient patient) {
		loadMembers();
		return members.contains(patient);
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		// A null argument always marks the account dirty. Otherwise Address.equals decides, so an
		// equal but distinct address object keeps the old reference.
		if(address == null || !address.equals(this.address)) {
			this.address = address;
			dirty = true;
		}
	}

	/**
	 * Loads members once per instance. Each loaded patient is pointed back at this account via
	 * setAccount, and a row that fails to parse or load is logged and skipped.
	 */
	private void loadMembers() {
		if(members == null) {
			// An account without a non-negative number cannot have stored members, so the query is
			// skipped and the set ends up empty.
			if(number >= 0) {
				String sql = Strings.formatString(SQL_ACCOUNT_GET_MEMBERS, SQLUtils.valueToParam(number));
				try {
					Object[][] elements = CacheManager.executeQuery(sql);
					members = new HashSet<Patient>(elements.length);
					for(int i = 0 ; i < elements.length ; i++) {
						try {
							Patient pat = Patient.getPatient(Long.parseLong(elements[i][0].toString()));
							if(pat != null) {
								pat.setAccount(this);
								members.add(pat);
							}
						} catch(Exception ex) {
							LogUtils.logException(ex);
						}
					}
				} catch (CacheException e) {
					LogUtils.logException(e);
				}

			}
			// Ensures members is never null after this call, even when the query failed, so
			// callers can use it directly.
			if(members == null) {
				members = new HashSet<Patient>();
			}
		}
	}

	public boolean isNew() {
		return isNew;
	}

	public String getFilingReference() {
		return filingReference;
	}

	public void setFilingReference(String filingReference) {
		// A null argument always marks the account dirty, even if the field was already null.
		if(filingReference == null || !filingReference.equals(this.filingReference)) {
			dirty = true;
			this.filingReference = filingReference;
		}
	}

	/**
	 * Without refresh this returns the last loaded value, which starts at 0.0 before any load.
	 */
	public double getBalanceLiable(boolean refresh) {
		if(refresh) calcBalances();
		return balanceLiable;
	}

	public double getBalanceOnClaim(boolean refresh) {
		if(refresh) calcBalances();
		return balanceOnClaim;
	}

	public double getOutstandingBalance(boolean refresh) {
		// Loads on first use because outstandingBalance starts as NaN. For example, a new instance
		// calling getOutstandingBalance(false) still queries once.
		if(refresh || Double.isNaN(outstandingBalance)) calcBalances();
		return outstandingBalance;
	}

	public void calcBalances() {
		// Zeroing first means a failed query leaves all three balances at 0 rather than NaN or
		// stale values; calculated is set only after all three are read.
		outstandingBalance = balanceOnClaim = balanceLiable = 0D;
		try {
			String key = "Account.GetBalances";
			// Parameters: 1 is the account number and 2 is the practice id. The single result row
			// holds outstanding, on-claim and patient-liable amounts in that order.
			PreparedStatement preparedStatement = CacheManager.getPreparedStatement(key, Strings.getString(key));
			preparedStatement.setLong(1, number);
			preparedStatement.setLong(2, Practice.getInstance().getId());
			Object[][] res = CacheManager.executePreparedQuery(preparedStatement);
			outstandingBalance = SQLUtils.fieldToDecimal(res[0][0]);
			balanceOnClaim = SQLUtils.fieldToDecimal(res[0][1]);
			balanceLiable = SQLUtils.fieldToDecimal(res[0][2]);
			calculated = true;
		} catch (CacheException e) {
			Logger.getLogger(Account.class.getName()).severe(e.getLocalizedMessage());
		} catch (SQLException ex) {
			Logger.getLogger(Account.class.getName()).severe(ex.getLocalizedMessage());
		}
	}

	/**
	 * The returned totals come from getOverdueBalanceForPeriod, covering 1 February 1900 (with the
	 * current time of day) up to the given date, which in effect means everything up to that date.
	 */
	public Totals calcBalances(Date date) {
		Totals totals = new Totals();
		totals.patientAmount = 0D;
		totals.medicalAidAmount = 0D;
		totals.amount = 0D;
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.set(Calendar.YEAR, 1900);
		cal.set(Calendar.MONTH, Calendar.FEBRUARY);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return getOverdueBalanceForPeriod(cal.getTime(), date);
	}

	public BillItem[] getAllItems(boolean nonReversedOnly) {
		// nonReversedOnly picks the query that leaves out reversed debit items. Parameters are
		// account number then practice id.
		String key = nonReversedOnly ? "Account.GetNonReversedDebitItems" : "Account.GetAllDebitItems";
		PreparedStatement preparedStatement = CacheManager.getPreparedStatement(key, Strings.getString(key));
		try {
			preparedStatement.setLong(1, number);
			preparedStatement.setLong(2, Practice.getInstance().getId());
		} catch (SQLException ex) {
			// JDBC binding errors are rethrown as CacheException so callers handle a single
			// exception type.
			throw new CacheException(ex);
		}
		Object[][] items = CacheManager.executePreparedQuery(preparedStatement);
		BillItem[] bi = new BillItem[items.length];
		for(int i = 0 ; i < bi.length ; i++) {
			bi[i] = BillItem.createFromArray(items[i]);
		}
		return bi;
	}

	public BillItem[] getOutstandingItems() {
		String key = "Account.GetOutstandingItems";
		PreparedStatement preparedStatement = CacheManager.getPreparedStatement(key, Strings.getString(key));
		try {
			preparedStatement.setLong(1, number);
			preparedStatement.setLong(2, Practice.getInstance().getId());
		} catch (SQLException ex) {
			throw new CacheException(ex);
		}
		Object[][] items = CacheManager.executePreparedQuery(preparedStatement);
		BillItem[] bi = new BillItem[items.length];
		for(int i = 0 ; i < bi.length ; i++) {
			bi[i] = BillItem.createFromArray(items[i]);
		}
		return bi;
	}

	public Bill[] getOutstandingBills() throws IOException {
		String key = "Account.GetOutstandingBills";
		PreparedStatement preparedStatement = CacheManager.getPreparedStatement(key, Strings.getString(key));
		try {
			preparedStatement.setLong(1, number);
			preparedStatement.setLong(2, Practice.getInstance().getId());
		} catch (SQLException ex) {
			throw new CacheException(ex);
		}
		Object[][] bills = CacheManager.executePreparedQuery(preparedStatement);
		Bill[] ob = new Bill[bills.length];
		for(int i = 0 ; i < ob.length ; i++) {
			ob[i] = Bill.createFromArray(bills[i]);
		}
		return ob;
	}

	public Bill[] getOutstandingBillsAtDate(Date date) throws IOException {
		return getOutstandingBillsAtDate(date, false);
	}

	/**
	 * Parameter 1 is the cut-off date (converted to java.sql.Date, keeping the millisecond value),
	 * followed by account number and practice id. includeZeroCharged switches to the query that
	 * also returns bills with nothing charged.
	 */
	public Bill[] getOutstandingBillsAtDate(Date date, boolean includeZeroCharged) {
		String key = includeZeroCharged ? "Account.GetOutstandingAndZeroChargedBillsAtDate" : "Account.GetOutstandingBillsAtDate";
		PreparedStatement preparedStatement = CacheManager.getPreparedStatement(key, Strings.getString(key));
		try {
			preparedStatement.setDate(1, new java.sql.Date(date.getTime()));
			preparedStatement.setLong(2, number);
			preparedStatement.setLong(3, Practice.getInstance().getId());
		} catch (SQLException ex) {
			throw new CacheException(ex);
		}
		Object[][] bills = CacheManager.executePreparedQuery(preparedStatement);
		Bill[] ob = new Bill[bills.length];
		for(int i = 0 ; i < ob.length ; i++) {
			ob[i] = Bill.createFromArray(bills[i]);
		}
		return ob;
	}

	public Bill[] getBillsOSBeforeDate(Date date) throws IOException {
		// This query takes practice id, account number and then date, an order unlike the prepared
		// statements above.
		Object[][] bills = CacheManager.executeQuery(
				Strings.formatString("Account.GetOSBillsBeforeDate",
						SQLUtils.valueToParam(Practice.getInstance().getId()),
						SQLUtils.valueToParam(number),
						SQLUtils.valueToParam(date))
				);
		Bill[] ob = new Bill[bills.length];
		for(int i = 0 ; i < ob.length ; i++) {
			ob[i] = Bill.createFromArray(bills[i]);
		}
		return ob;
	}

	public Bill[] getOverpaidBills() throws IOException {
		Object[][] bills = CacheManager.executeQuery(
				Strings.formatString("Account.GetOverpaidBills",
				SQLUtils.valueToParam(Practice.getInstance().getId()),
				SQLUtils.valueToParam(number)));
		Bill[] ob = new Bill[bills.length];
		for(int i = 0 ; i < ob.length ; i++) {
			ob[i] = Bill.createFromArray(bills[i]);
		}
		return ob;
	}

	/**
	 * The address is copied and the member set is a new set, so changing either leaves the
	 * original alone, though the Patient objects are shared. The charge rate, final-notice date
	 * and contact and info views are not copied and are rebuilt or reloaded lazily.
	 */
	public Account copy() {
		Account copy = new Account();
		copy.dirty = this.dirty;
		copy.infoDirty = this.infoDirty;
		copy.status = this.status;
		copy.lastStatementDate = this.lastStatementDate;
		copy.printStatements = this.printStatements;
		copy.vatRegNo = this.vatRegNo;
		copy.consultationFee = this.consultationFee;
		copy.type = this.type;
		copy.consultationCode = this.consultationCode;

		copy.isNew = this.isNew;
		copy.memberChange = this.memberChange;

		copy.number = this.number;
		copy.name = this.name;
		copy.address = this.address == null ? null : this.address.copy();
		copy.emailAddress = this.emailAddress;
		copy.telNumber = this.telNumber;
		copy.cellNumber = this.cellNumber;
		copy.faxNumber = this.faxNumber;
		copy.filingReference = this.filingReference;
		copy.outstandingBalance = this.outstandingBalance;
		copy.balanceOnClaim = this.balanceOnClaim;
		copy.balanceLiable = this.balanceLiable;
		copy.members = this.members == null ? null : new HashSet<Patient>(this.members);
		return copy;
	}

	public BillItem[] getBillItemsAwaitingMAPayment(boolean includeZeroCharged) {
		return BillItem.getBillItemsAwaitingMAPayment(this, includeZeroCharged);
	}

	public Transaction[] getUnallocatedCredits(boolean sinceLastIncStatement)
	throws CacheException {
		return Transaction.getUnallocatedCreditsForAccount(this, sinceLastIncStatement);
	}



	/**
	 * Expects fields[0] to already be a Long because of the casts. Unlike createFromArray, a newly
	 * built account is stored in the cache.
	 */
	public static Account createFromFieldArray(Object[] fields) {
		Account result = getFromCache((Long)fields[0]);
		if(result == null) {
			result = new Account();
			result.readFromArray(fields);
			synchronized(cache) {
				cache.put((Long)fields[0], new SoftReference<Account>(result));
			}
		}
		return result;
	}

	public Transaction[] getPaymentHistory(boolean onlyNotPrinted) throws CacheException {
		return Transaction.getPaymentsForAccount(this, onlyNotPrinted);
	}

	public Transaction[] getCreditsHistory(boolean onlyNotPrinted) throws CacheException {
		return Transaction.getCreditsForAccount(this, onlyNotPrinted);
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		// Marks dirty when the old name was null or differs; the new value is stored either way.
		if(this.name == null || !this.name.equals(name)) {
			dirty = true;
		}
		this.name = name;
	}

	public final String getCellNumber() {
		return cellNumber;
	}

	public final void setCellNumber(String cellNumber) {
		if(this.cellNumber == null || !this.cellNumber.equals(cellNumber)) {
			dirty = true;
		}
		this.cellNumber = cellNumber;
	}

	public final String getEmailAddress() {
		return emailAddress;
	}

	public final void setEmailAddress(String emailAddress) {
		if(this.emailAddress == null || !this.emailAddress.equals(emailAddress)) {
			dirty = true;
		}
		this.emailAddress = emailAddress;
	}

	public final String getFaxNumber() {
		return faxNumber;
	}

	public final void setFaxNumber(String faxNumber) {
		if(this.faxNumber == null || !this.faxNumber.equals(faxNumber)) {
			dirty = true;
		}
		this.faxNumber = faxNumber;
	}

	public final String getTelNumber() {
		return telNumber;
	}

	public final void setTelNumber(String telNumber) {
		// Utils.equals is used here where the sibling setters call equals on the old value.
		if(!Utils.equals(this.telNumber, telNumber)) {
			dirty = true;
		}
		this.telNumber = telNumber;
	}

	/**
	 * Drops every cached reference, so later getAccount calls reload from the database. Instances
	 * already held elsewhere are not affected.
	 */
	public static void clearCache() {
		synchronized(cache) {
			cache.clear();
		}
	}

	public Transaction[] getTransactions(boolean onlyNotPrinted)
	throws CacheException {
		return Transaction.getTransactionsForAccount(this, onlyNotPrinted);
	}

	public void setAutoNotes(boolean autoNotes) throws CacheException {
		// Enabling when already enabled is a no-op, which avoids a second insert. Disabling always
		// runs the delete.
		if(autoNotes && getAutoNotes()) {
			return;
		} else if(autoNotes) {
			CacheManager.executeCommand(Strings.formatString("Account.PutAutoNotes",
					SQLUtils.valueToParam(number)));
		} else {
			CacheManager.executeCommand(Strings.formatString("Account.DeleteAutoNotes",
					SQLUtils.valueToParam(number)));
		}
	}

	public boolean getAutoNotes() throws CacheException {
		return CacheManager
		.exists(Strings
				.formatString("Account.GetAutoNotes",
						SQLUtils.valueToParam(number)));
	}

	/**
	 * Parameters are account number, practice id and the from and to dates. No result row yields a
	 * Totals with all three sums at 0.0.
	 */
	public Totals getOverdueBalanceForPeriod(Date from, Date to) throws CacheException {
		String key = "Account.GetOverdueBalanceForPeriod";
		PreparedStatement preparedStatement = CacheManager.getPreparedStatement(key, Strings.getString(key));
		try {
			preparedStatement.setLong(1, getNumber());
			preparedStatement.setLong(2, Practice.getInstance().getId());
			preparedStatement.setDate(3, new java.sql.Date(from.getTime()));
			preparedStatement.setDate(4, new java.sql.Date(to.getTime()));

		} catch (SQLException ex) {
			throw new CacheException(ex);
		}
		Object[][] res = CacheManager.executePreparedQuery(preparedStatement);
		Totals totals = new Totals();
		if(res.length > 0) {
			totals.amount = SQLUtils.fieldToDecimal(res[0][0]);
			totals.medicalAidAmount = SQLUtils.fieldToDecimal(res[0][1]);
			totals.patientAmount = SQLUtils.fieldToDecimal(res[0][2]);
		}
		return totals;
	}

	/**
	 * Counts as unused when the transaction-count query returns no row.
	 */
	public boolean isUnused() throws CacheException {
		String sql = Strings.formatString("Account.GetFullTransactionCount",
				SQLUtils.valueToParam(getNumber()));
		return !CacheManager.exists(sql);
	}

	/**
	 * Refuses with a ValidationException when any transaction exists. Member links are removed
	 * before the account row, both on the caller's connection, and the cache entry is not evicted
	 * here.
	 */
	public void delete(Connection conn) throws CacheException, ValidationException {
		if(!isUnused()) {
			throw new ValidationException("This account contains transactions and cannot be removed.");
		}
		Object[] param = new Object[] {SQLUtils.valueToParam(getNumber())};
		CacheManager.executeCommand(conn, Strings.formatString("Account.RemoveMembers",
				param));
		CacheManager.executeCommand(conn, Strings.formatString("Account.Delete",
				param));
	}

	public String getStatementNotes() {
		String notes = null;
		String sql = Strings.formatString("Account.GetStatementNotes",
				SQLUtils.valueToParam(number));
		try {
			// A failed query is logged and gives null, the same result as an account without
			// notes.
			notes = (String) CacheManager.executeScalar(sql);
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
		return notes;
	}

	@Deprecated
	public void setStatementNotes(String notes) throws CacheException {
		// Existing notes are deleted first, so null or blank text clears them. The delete goes
		// through CacheManager.executeCommand without a connection, while the insert runs on the
		// shared prepared statement.
		CacheManager.executeCommand(Strings.formatString("Account.DeleteStatementNotes",
				SQLUtils.valueToParam(number)));
		if(notes != null && notes.trim().length() > 0) {
			String key = "Account.WriteStatementNotes";
			PreparedStatement preparedStatement = CacheManager.getPreparedStatement(key, Strings.getString(key));
			try {
				preparedStatement.setLong(1, number);
				preparedStatement.setString(2, notes);
				preparedStatement.executeUpdate();
			} catch (SQLException ex) {
				throw new CacheException(ex);
			}
		}
	}

	/**
	 * Queries on every call. If the query fails, the date from the previous successful call is
	 * returned. A clone is returned so callers cannot change the stored Date.
	 */
	public Date getLastStatementDate() {
		String sql = Strings.formatString("Account.LastStatementDate",
				SQLUtils.valueToParam(this.number),
				SQLUtils.valueToParam(Practice.getInstance().getId()),
				SQLUtils.valueToParam("account.statement"));
		try {
			lastStatementDate = (Date) CacheManager.executeScalar(sql);
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
		return lastStatementDate == null ? null : (Date) lastStatementDate.clone();
	}

	public Date getLastFinalNoticeDate() {
		try {
			lastFinalNoticeDate = ClientEventHistory.getLastEventDate(
					this,
					"account.finalnotice");
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
		return lastFinalNoticeDate == null ? null : (Date) lastFinalNoticeDate.clone();
	}

	public short getStatus() {
		return status;
	}

	/**
	 * Status lives in the per-practice info row, so it sets infoDirty rather than dirty.
	 */
	public void setStatus(short status) {
		if(status != this.status) {
			infoDirty = true;
		}
		this.status = status;
	}

	public void setShouldPrintStatements(boolean printStatements) {
		if(printStatements != this.printStatements) {
			infoDirty = true;
		}
		this.printStatements = printStatements;
	}

	public boolean shouldPrintStatements() {
		return printStatements;
	}

	public void setVatRegNo(String vatRegNo) {
		if(!Utils.equals(vatRegNo, this.vatRegNo)) {
			dirty = true;
		}
		this.vatRegNo = vatRegNo;
	}

	public String getVatRegNo() {
		return vatRegNo;
	}

	/**
	 * Unboxes the argument for the comparison. NaN never equals itself, so while the stored fee is
	 * NaN every call marks the info row dirty.
	 */
	public void setConsultationFee(Double consultationFee) {
		if(consultationFee.doubleValue() != this.consultationFee) {
			infoDirty = true;
		}
		this.consultationFee = consultationFee;
	}

	public double getConsultationFee() {
		return consultationFee;
	}

	public void setConsultationCode(String consultationCode) {
		if(!Utils.equals(this.consultationCode, consultationCode)) {
			infoDirty = true;
		}
		this.consultationCode = consultationCode;
	}

	public String getConsultationCode() {
		return consultationCode;
	}

	public void setType(Integer type) {
		// The stored int is boxed for Utils.equals. A null argument is stored as
		// Integer.MIN_VALUE.
		if(!Utils.equals(type, this.type)) {
			infoDirty = true;
		}
		this.type = type == null ? Integer.MIN_VALUE : type.intValue();
		
	}

	/**
	 * Never null; Integer.MIN_VALUE is returned when no type is set.
	 */
	public Integer getType() {
		return type;
	}

	/**
	 * Maps the STATUS_ constants to display text; any other stored value reads as UNKNOWN.
	 */
	public String getStatusDescription() {
		String desc;
		switch(status) {
		case STATUS_BAD_DEBT:
			desc = "BAD DEBT";
			break;
		case STATUS_HANDED_OVER:
			desc = "HANDED OVER";
			break;
		case STATUS_SUSPENDED:
			desc = "SUSPENDED";
			break;
		case STATUS_NORMAL:
			desc = "NORMAL";
			break;
		default:
			desc = "UNKNOWN";
			break;
		}
		return desc;

	}

	/**
	 * Each row's first column is resolved to a Scheme through Scheme.getScheme, in query order.
	 */
	public Scheme[] getSchemesWithOutstandingBills()
	throws IOException {
		Object[][] scheme = CacheManager.executeQuery(
				Strings.formatString("Account.GetOutstandingSchemes",
						SQLUtils.valueToParam(number)));
		Scheme[] schemes = new Scheme[scheme.length];
		for(int i = 0 ; i < schemes.length ; i++) {
			schemes[i] = Scheme.getScheme(SQLUtils.fieldToString(scheme[i][0]));
		}
		return schemes;
	}

	public double getTotalUnallocated() throws CacheException {
		String sql = Strings.formatString("Account.GetUnallocatedTotal",
				SQLUtils.valueToParam(number),
				SQLUtils.valueToParam(Practice.getInstance().getId()));
		return SQLUtils.fieldToDecimal(CacheManager.executeScalar(sql));
	}

	/**
	 * Loaded once per instance. chargeRateLoaded is set even when the query fails, so after a
	 * failure null is returned without retrying.
	 */
	public String getDefaultChargeRate() {
		if(!chargeRateLoaded) {
			String sql = Strings.formatString("Account.GetChargeRate",
					SQLUtils.valueToParam(Practice.getInstance().getId()),
					SQLUtils.valueToParam(number));
			try {
				defaultChargeRate = SQLUtils.nullableFieldToString(CacheManager.executeScalar(sql));
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
			chargeRateLoaded = true;
		}
		return defaultChargeRate;
	}

	/**
	 * Any existing rate row is deleted before the new one is inserted, so at most one remains for
	 * this practice and account. The field is updated in finally, so it takes the new value even
	 * when the database call fails and was only logged.
	 */
	public void setDefaultChargeRate(String defaultChargeRate) {
		try {
			if(defaultChargeRate == null) {
				if(this.defaultChargeRate != null) {
					deleteChargeRate();
				}
			} else {
				// Compared with the value held in this instance; an equal value skips both the
				// delete and the insert.
				if(!defaultChargeRate.equals(this.defaultChargeRate)) {
					deleteChargeRate();
					String sql = Strings.formatString("Account.InsertChargeRate",
							SQLUtils.valueToParam(Practice.getInstance().getId()),
							SQLUtils.valueToParam(number),
							SQLUtils.valueToParam(defaultChargeRate));
					CacheManager.executeCommand(sql);
				}
			}
		} catch (CacheException e) {
			LogUtils.logException(e);
		} finally {
			this.defaultChargeRate = defaultChargeRate;
		}
	}

	private void deleteChargeRate() throws CacheException {
		String delRate = Strings.formatString("Account.DeleteChargeRate",
				SQLUtils.valueToParam(Practice.getInstance().getId()),
				SQLUtils.valueToParam(number));
		CacheManager.executeCommand(delRate);
	}

	public long getId() {
		return getNumber();
	}

	/**
	 * Returns the last loaded value without querying; this is NaN until a balance load runs.
	 */
	public double getBalanceOutstanding() {
		return outstandingBalance;
	}

	public double getMedicalAidOutstanding() {
		return balanceOnClaim;
	}

	public double getPatientOutstanding() {
		return balanceLiable;
	}

	/**
	 * Synchronized so concurrent first calls create a single instance. The suspense account is
	 * built in memory with no database row and stays flagged new and dirty from the constructor.
	 */
	public synchronized static Account getSuspenseAccount() {
		if(suspenseAccount == null) {
			suspenseAccount = new Account();
			suspenseAccount.number = SUSPENSE_ACCOUNT_NUMBER;
			suspenseAccount.name = "Suspense Account";
			suspenseAccount.filingReference = "SUSP9999";
		}
		return suspenseAccount;
	}

	public boolean isSystemAccount() {
		// Numbers strictly between Long.MIN_VALUE and -9000000 count as system accounts, for
		// example the suspense number -9999999. Long.MIN_VALUE is excluded so that unnumbered new
		// accounts are not treated as system ones.
		return number > Long.MIN_VALUE && number < -9000000;
	}

	/**
	 * Created once per account and reused on later calls.
	 */
	public ContactDetails getContactDetails() {
		if(contactDetails == null) {
			contactDetails = new ContactDetails(this);
		}
		return contactDetails;
	}
	@Deprecated
	public double getOnClaim() {
		// The first call passes refresh true because calculated starts false, so balances load
		// once; a NaN result is reported as 0.
		return Double.isNaN(getBalanceOnClaim(!calculated)) ? 0D : getBalanceOnClaim(false);
	}
	@Deprecated
	public double getOutstanding() {
		return Double.isNaN(getOutstandingBalance(!calculated)) ? 0D : getOutstandingBalance(false);
	}
	@Deprecated
	public double getPatientLiable() {
		return Double.isNaN(getBalanceLiable(!calculated)) ? 0D : getBalanceLiable(false);
	}
	@Deprecated
	public AccountInfo getAccountInfo() {
		if(accountInfo == null) {
			accountInfo = new AccountInfo(this);
		}
		return accountInfo;
	}

	public static class AccountInfo {
		private Account account;

		private AccountInfo(Account account) {
			this.account = account;
		}

		@Deprecated
		public int getStatus() {
			return account.getStatus();
		}

		@Deprecated
		public Double getOutstanding() {
			return account.getOutstanding();
		}

		@Deprecated
		public Double getOnClaim() {
			return account.getOnClaim();
		}

		@Deprecated
		public Double getPatientLiable() {
			return account.getPatientLiable();
		}
	}

	/**
	 * Shows the number and name separated by a space, for example "1234 Smith" or "-9999999
	 * Suspense Account".
	 */
	public String toString() {
		return getNumber() + " " + getName(); 
	}
}
