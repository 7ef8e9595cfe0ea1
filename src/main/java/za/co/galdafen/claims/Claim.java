/*
 * Models a claim tied to an account and optionally to a bill, and persists it through CacheManager
 * with SQL text built from keyed templates. A claim is either built from an account or bill, or
 * filled from a query row by readFromArray. Its account and bill are loaded lazily from the
 * numbers read. write inserts when the claim has no number yet and keeps the generated number. It
 * then records the claim on the account. The static lookups only ever build MedicalAidClaim
 * instances.
 */
package za.co.galdafen.claims;

import java.io.IOException;
import java.sql.Connection;
import java.util.Date;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public abstract class Claim {
	/**
	 * Only TYPE_MEDICAL_AID produces an object in getClaim; other type values yield null.
	 */
	public static final int TYPE_MEDICAL_AID = 0;
	public static final int TYPE_CREDIT_CARD = 1;

	public static final int STATUS_UNSENT = 0;
	public static final int STATUS_SUBMITTED = 1;
	/**
	 * Statuses -1 to -3 make getAmount report zero; NOT_SUPPORTED at -4 does not.
	 */
	public static final int STATUS_REJECTED = -1;
	public static final int STATUS_REVERSAL_PENDING = -2;
	public static final int STATUS_REVERSED = -3;
	public static final int STATUS_NOT_SUPPORTED = -4;

	protected int type;
	protected int status = STATUS_UNSENT;

	/**
	 * Long.MIN_VALUE marks "not set"; getBill only loads when the number is zero or more.
	 */
	protected long billNumber = Long.MIN_VALUE;
	protected Bill bill;
	private long accNumber = Long.MIN_VALUE;
	protected Account account;

	/**
	 * A negative number means the claim has not been stored, so write inserts it; equals never
	 * matches a claim still at Long.MIN_VALUE.
	 */
	protected long number = Long.MIN_VALUE;

	protected Date claimDate;

	protected double initialAmount;
	protected double amount;
	/**
	 * Stays null unless the practice is VAT registered when setAmount runs.
	 */
	protected Double vat;

	protected boolean loaded = false;
	protected boolean dirty = false;

	private long practiceId;

	protected Claim(Account account, int type) {
		this.account = account;
		this.type = type;
		this.claimDate = new Date();
		this.practiceId = Practice.getInstance().getId();
	}

	protected Claim(Bill bill, int type) {
		this.bill = bill;
		// A null bill is allowed; the account is then left null and later resolved by getAccount.
		this.account = bill == null ? null : bill.getAccount();
		this.type = type;
		this.claimDate = new Date();
		this.practiceId = Practice.getInstance().getId();
	}

	@Deprecated
	public void write() throws IOException {
		write(CacheManager.getConnection());
	}

	public void write(Connection con) throws IOException {
		boolean isInsert = number < 0;
		Bill theBill = getBill();
		// Parameter order must match the placeholders of both templates; the bill number comes
		// from the loaded bill when present, otherwise from the stored billNumber.
		Object result = CacheManager
				.executeCommand(con,
						Strings.formatString(isInsert ? "Claim.Insert" : "Claim.Update", SQLUtils.valueToParam(number), //$NON-NLS-1$ //$NON-NLS-2$
								SQLUtils.valueToParam(practiceId), SQLUtils.valueToParam(getAccount().getNumber()),
								SQLUtils.valueToParam(theBill == null ? billNumber : theBill.getBillNumber()),
								SQLUtils.valueToParam(getMedicalAidNumber()),
								SQLUtils.valueToParam(getDependantNumber()), SQLUtils.valueToParam(type),
								SQLUtils.valueToParam(claimDate), SQLUtils.valueToParam(initialAmount),
								SQLUtils.valueToParam(amount), SQLUtils.valueToParam(vat), SQLUtils.valueToParam(status),
								SQLUtils.valueToParam(true)));

		// Only an insert takes the returned value as the new claim number; an update ignores it.
		if (result != null && isInsert) {
			number = SQLUtils.fieldToLong(result);
		}
		
		//update last claimed date on the account
		CacheManager.executeCommand(con, Strings.formatString("Claim.UpdateLastClaimed", 
				SQLUtils.valueToParam(number),
				SQLUtils.valueToParam(Practice.getInstance().getId()),
				SQLUtils.valueToParam(getAccount().getNumber())));
	}

	public double getAmount() {
		// With status -1 the result is 0.0, while status -4 or 1 returns the stored amount.
		if ((status < Claim.STATUS_UNSENT) && (status > Claim.STATUS_NOT_SUPPORTED)) {
			return 0.0;
		}
		return amount;
	}

	public int getType() {
		return type;
	}

	public Double getVat() {
		return vat;
	}

	/**
	 * Set the amount for the claim. If the amount was previously 0, the initial
	 * amount is also set. If the practice is vat registered, the vat is also
	 * set.
	 * 
	 * @param amount
	 */
	public void setAmount(double amount) {
		this.amount = Utils.roundDecimalValue(amount);

		if (Practice.getInstance().isVATRegistered()) {
			// The VAT is the rounded amount divided by Utils.getVAT(), rounded again.
			vat = Utils.roundDecimalValue(this.amount / Utils.getVAT());
		} else {
			vat = null;
		}

		// The first non-zero amount becomes the initial amount, which later calls keep. Setting 0
		// leaves the initial amount at zero, so the next amount replaces it.
		if (initialAmount == 0) {
			initialAmount = this.amount;
		}
	}

	public static Claim[] getUnsentClaims() throws CacheException {
		Object[][] r = CacheManager
				.executeQuery(Strings.formatString("Claim.GetUnsentClaims", SQLUtils.valueToParam(Practice.getInstance().getId()))); //$NON-NLS-1$

		Claim[] claims = new Claim[r.length];
		for (int i = 0; i < r.length; i++) {
			// Every row becomes a MedicalAidClaim with no bill, whatever its type column holds;
			// account and bill load later from the numbers read.
			claims[i] = new MedicalAidClaim(null);
			claims[i].readFromArray(r[i]);
		}

		return claims;
	}

	/**
	 * Reads fields in fixed column order, with type at index 6 as getClaim expects. It returns the
	 * count consumed, 12, so a subclass can keep reading after status.
	 */
	public int readFromArray(Object[] fields) {
		int fno = 0;

		number = SQLUtils.fieldToLong(fields[fno++]);
		practiceId = SQLUtils.fieldToLong(fields[fno++]);

		accNumber = SQLUtils.fieldToLong(fields[fno++]);
		billNumber = SQLUtils.fieldToLong(fields[fno++]);

		// These two positions line up with the medical aid and dependant numbers that write sends
		// in the same slots; they are not read here.
		fno++;//ID
		fno++;//SN

		type = SQLUtils.fieldToInt(fields[fno++]);

		claimDate = SQLUtils.fieldToDate(fields[fno++]);

		initialAmount = SQLUtils.fieldToDouble(fields[fno++]);
		amount = SQLUtils.fieldToDouble(fields[fno++]);
		vat = SQLUtils.nullableFieldToDouble(fields[fno++]);

		status = SQLUtils.fieldToInt(fields[fno++]);
		
		return fno;
	}

	public Account getAccount() {
		// An account number read from a row takes priority; otherwise the bill's account is used,
		// which may still be null.
		if (account == null) {
			if (accNumber >= 0) {
				account = Account.getAccount(accNumber);
			} else {
				account = getBill() == null ? null : getBill().getAccount();
			}
		}
		return account;
	}

	public Bill getBill() {
		if (bill == null && billNumber >= 0) {
			// A failed load is logged and null returned; bill stays null, so the next call tries
			// again.
			try {
				bill = Bill.getBill(billNumber);
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
		}
		return bill;
	}

	public abstract void submit(boolean forReceipts) throws ValidationException, IOException;

	public Date getClaimDate() {
		// Both accessors copy the date so callers cannot change the stored one.
		return Utils.cloneDate(claimDate);
	}

	public void setClaimDate(Date claimDate) {
		this.claimDate = Utils.cloneDate(claimDate);
	}

	public int getStatus() {
		return status;
	}

	public abstract String getStatusDescription();

	public long getPracticeId() {
		return practiceId;
	}

	public long getNumber() {
		return number;
	}

	public static Claim getClaim(long number) throws CacheException {
		Object[][] r = CacheManager
				.executeQuery(Strings.formatString("Claim.GetClaim", SQLUtils.valueToParam(number))); //$NON-NLS-1$

		Claim claim = null;

		if (r.length > 0) {
			// Index 6 is the type column; an unknown type leaves claim null and the row unread.
			switch (SQLUtils.fieldToInt(r[0][6])) {
			case Claim.TYPE_MEDICAL_AID:
				claim = new MedicalAidClaim(null);
				break;
			}

			if (claim != null) {
				claim.readFromArray(r[0]);
			}
		}

		return claim;
	}

	public double getInitialAmount() {
		return initialAmount;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Null by default; subclasses supply the values that write sends.
	 */
	protected String getMedicalAidNumber() {
		return null;
	}

	protected String getDependantNumber() {
		return null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes on number alone, so all unsaved claims share one hash.
		result = prime * result + (int) (number ^ (number >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Claim other = (Claim) obj;
		// An unsaved claim equals only itself, through the identity check above.
		if (number == Long.MIN_VALUE) {
			return false;
		} else if (number != other.number) {
			return false;
		}
		return true;
	}
}
