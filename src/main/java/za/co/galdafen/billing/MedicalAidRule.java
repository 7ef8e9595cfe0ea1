/*
 * Abstract pricing rule identified by a code. It holds an ordered list of levies, each either a
 * fixed amount or a percentage, and applies them in turn to a price. Subclasses decide whether
 * percentage levies count and supply the medical-aid contribution and the discount. Levy text is
 * parsed by addLevy, which keeps the amount and percentage lists the same length. Two remark codes
 * are looked up through the cache. Equality and hashing depend only on the concrete class and the
 * code.
 */
package za.co.galdafen.billing;

import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;

public abstract class MedicalAidRule {

	protected String code;
	protected String description;
	protected double maximumLevy = Double.MAX_VALUE;
	protected double minimumLevy = 0;
	/**
	 * levyAmounts and levyPercentages run in parallel: index i holds either a fixed amount with
	 * percentage 0, or a percentage with amount 0. getLevies returns 0 while levyAmounts is null,
	 * and addLevy needs both vectors created first.
	 */
	protected Vector<Double> levyAmounts;
	protected Vector<Double> levyPercentages;
	protected boolean preferedProvider = false;
	protected double nonProviderLevyAmt = 0;
	protected double nonProviderLevyPct = 0;
	protected boolean loaded = false;
	protected boolean dirty = false;
	protected String rem1Code;
	protected String rem2Code;

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	protected void setCode(String code) {
		this.code = code;
	}

	protected void setDescription(String description) {
		this.description = description;
	}

	public double getItemLevies(double price) {
		return getLevies(price);
	}

	/**
	 * Levies are applied in list order, and each percentage is taken of what remains after the
	 * earlier levies. With price 100, a fixed 10 and then 20%, the total is 10 + (100 - 10) * 20 /
	 * 100 = 28. A price of zero or less gives 0.
	 */
	protected double getLevies(double price) {
		if (levyAmounts == null)
			return 0;
		double totalLevy = 0;
		if (price > 0) {
			// When the subclass turns percentages off, a percentage entry has amount 0 and
			// percentage treated as 0, so it adds nothing.
			boolean levyPcts = levyPercentages();
			double calcLevy, levyPct;
			for (int i = 0; i < levyAmounts.size(); i++) {
				calcLevy = levyAmounts.get(i);
				levyPct = levyPcts ? levyPercentages.get(i) : 0;
				calcLevy = calcLevy > 0 ? calcLevy : (price - totalLevy) * levyPct / 100;
				totalLevy += calcLevy;
			}
			// The total is capped at the price, so levies never exceed what is charged.
			totalLevy = Math.min(totalLevy, price);
		}
		return totalLevy;
	}

	protected abstract boolean levyPercentages();

	public abstract double getMedicalAidContribution(BillItem procedureBillItem);

	public abstract double getDiscount(double price);

	public void write() throws ValidationException, IOException {
	}

	protected void addLevy(String levyAmount) {
		String lAmt = levyAmount.trim();
		// "15%" becomes percentage 15 with amount 0, and "25" becomes amount 25 with percentage 0.
		// Text that is not a number throws NumberFormatException.
		if (lAmt.endsWith("%")) {
			levyPercentages.add(Double.valueOf(lAmt.substring(0, lAmt.length() - 1)));
			levyAmounts.add(new Double(0));
		} else {
			levyAmounts.add(Double.valueOf(lAmt));
			levyPercentages.add(new Double(0));
		}
	}

	protected void setNonProviderLevy(String levyAmount) {
		// Exactly one of the percentage and the amount is set and the other is zeroed. The '%'
		// test runs on the text as given, without trimming.
		if (levyAmount.endsWith("%")) {
			nonProviderLevyPct = Double.valueOf(levyAmount.substring(0, levyAmount.length() - 1).trim());
			nonProviderLevyAmt = 0;
		} else {
			nonProviderLevyAmt = Double.valueOf(levyAmount);
			nonProviderLevyPct = 0;
		}
	}

	/**
	 * Always returns two entries; each is null when its code is blank or the lookup fails.
	 */
	public String[] getRemarks() {
		return new String[] { getRemark(rem1Code), getRemark(rem2Code) };
	}

	/**
	 * A cache failure is logged as a warning and yields null instead of propagating.
	 */
	protected static final String getRemark(String remarkCode) {
		String remark = null;
		if (!ValidationUtils.isBlank(remarkCode)) {
			try {
				remark = SQLUtils.fieldToString(CacheManager.executeScalar(Strings.formatString("Remark.Get", SQLUtils.valueToParam(remarkCode))));
			} catch (CacheException e) {
				LogUtils.logThrowable(Level.WARNING, e);
			}
		}
		return remark;
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		return result;
	}

	/**
	 * getClass() is compared, so rules of different subclasses are never equal even with the same
	 * code; this stays consistent with hashCode, which uses only the code.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MedicalAidRule other = (MedicalAidRule) obj;
		if (code == null) {
			if (other.code != null)
				return false;
		} else if (!code.equals(other.code))
			return false;
		return true;
	}
}
