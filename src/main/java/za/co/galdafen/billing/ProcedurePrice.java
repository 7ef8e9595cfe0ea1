/*
 * Holds one practice-specific procedure price keyed by scheme, plan and option codes, procedure
 * code, source list and charge rate, and keeps the funder objects and codes in step. The setters
 * cascade downward and check back up: setting an option sets its plan, setting a plan sets its
 * scheme, and a scheme or plan that no longer matches clears the narrower funder below it. The
 * getters resolve funders lazily from the stored codes. Static methods load every row for the
 * practice, sync a new array against the stored rows with update, insert and delete commands, and
 * look up a price by falling back from option to plan to scheme to the global price.
 */
package za.co.galdafen.billing;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.Funder;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.medicalaids.Plan;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Handles prices for sourced procedures in a practice.
 */
public class ProcedurePrice {

	/**
	 * Resolved funder objects; each may be null while its matching code column is set, and is then
	 * loaded on first use by its getter.
	 */
	private Option option;
	private Plan plan;
	private Scheme scheme;
	private String procedureSourceList;
	private Procedure procedure;

	/**
	 * NaN means no price was found; the lookups below use the same value to signal a miss.
	 */
	private double price = Double.NaN;

	// Columns in database
	private String optCode;
	private String planCode;
	private String schCode;
	private String procedureCode;
	/**
	 * Part of the row key together with the codes and the source list, so two prices differing
	 * only in charge rate are separate rows.
	 */
	private String chargeRate;

	public String getChargeRate() {
		return chargeRate;
	}

	public void setChargeRate(String chargeRate) {
		this.chargeRate = chargeRate;
	}

	/**
	 * A failed cache lookup is logged and leaves option null, so the lookup runs again on the next
	 * call.
	 */
	public Option getOption() {
		if (option == null && optCode != null && optCode.length() > 0) {
			try {
				option = Option.getOption(optCode);
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
		}

		return option;
	}

	/**
	 * The field is assigned before setPlan runs, so setPlan's consistency check finds this
	 * option's plan equal and keeps the option.
	 */
	public void setOption(Option option) {
		this.option = option;
		if (option != null) {
			setPlan(option.getPlan());
			optCode = option.getCode();
		} else
			optCode = null;
	}

	/**
	 * An option, when it resolves, takes precedence over planCode, so the plan always agrees with
	 * the option.
	 */
	public Plan getPlan() {
		if (plan == null) {
			if (getOption() != null)
				setPlan(option.getPlan());
			else if (planCode != null && planCode.length() > 0)
				setPlan(Plan.getPlan(planCode));
		}

		return plan;
	}

	/**
	 * The plan is stored before setScheme is called, so setScheme's check sees the new plan, finds
	 * its scheme equal and does not clear it again.
	 */
	public void setPlan(Plan plan) {
		this.plan = plan;
		planCode = plan == null ? null : plan.getCode();
		if (plan == null)
			setOption(null);
		else {
			setScheme(plan.getScheme());
			// An option belonging to a different plan is dropped, keeping option, plan and scheme
			// in one chain.
			if (getOption() != null && !option.getPlan().equals(plan))
				setOption(null);
		}
	}

	/**
	 * The lookup uses the default charge rate and unit list of the current scheme field, not the
	 * stored chargeRate, and today's date.
	 */
	public Procedure getProcedure() {
		if (procedure == null && procedureCode != null) {
			procedure = Procedure.getProcedure(procedureCode,
					procedureSourceList, getDefaultChargeRate(), new Date(),
					null, getDefaultUnitList());
		}

		return procedure;
	}

	/**
	 * The price is recomputed only when the procedure code changes; assigning a procedure with the
	 * same code keeps the current price. A null procedure sets the price to NaN.
	 */
	public void setProcedure(Procedure procedure) {
		if (procedure == null)
			setPrice(Double.NaN);
		else if (getProcedure() == null
				|| !this.procedure.getCode().equals(procedure.getCode())) {
			double newPrice = Double.NaN;

			// Picks the most specific funder from the raw fields (option, else plan, else scheme)
			// without the lazy getters, so funders that are known only by code count as absent and
			// the price stays NaN.
			Funder option = (this.option == null) ? (plan == null ? scheme
					: plan) : this.option;
			if (procedure.isConsultation()) {
				if (option != null) {
					// The funder's own default charge rate takes precedence, and the practice
					// default is used only when the funder has none.
					String feeType = option.getDefaultChargeRate();
					if (feeType == null)
						feeType = Practice.getInstance().getDefaultChargeRate();
					newPrice = ConsultationRule.getConsultationPrice(
							option, true,
							procedure, new Date(), PlaceOfService.ROOMS,
							chargeRate, feeType);
					// A rooms consultation price is tried first; only when none exists is the
					// hospital price tried.
					if (Double.isNaN(newPrice))
						newPrice = ConsultationRule.getConsultationPrice(
								option, false, procedure, new Date(),
								PlaceOfService.HOSPITAL, chargeRate, feeType);
				}
			} else {
				if (option != null) {
					// Funder-specific prices are tried first; the procedure's own price is then
					// tried for rooms, hospital and day clinic in that order, stopping at the
					// first non-NaN value.
					newPrice = getPriceForProcedure(option,
							procedure.getSourceList(), chargeRate,
							procedure.getCode());
					if (Double.isNaN(newPrice))
						newPrice = procedure.getPrice(chargeRate, 0,
								new Date(), PlaceOfService.ROOMS.ordinal());
					if (Double.isNaN(newPrice))
						newPrice = procedure
								.getPrice(chargeRate, 0, new Date(),
										PlaceOfService.HOSPITAL.ordinal());
					if (Double.isNaN(newPrice))
						newPrice = procedure.getPrice(chargeRate, 0,
								new Date(), PlaceOfService.DAY_CLINIC.ordinal());
				}
			}

			setPrice(newPrice);
		}

		// Stored after pricing so that getProcedure above still returns the previous procedure for
		// the code comparison.
		this.procedure = procedure;
		procedureCode = procedure == null ? null : procedure.getCode();
	}

	public Scheme getScheme() {
		if (scheme == null) {
			if (getPlan() != null)
				setScheme(plan.getScheme());
			else if (schCode != null && schCode.length() > 0) {
				try {
					setScheme(Scheme.getScheme(schCode));
				} catch (IOException e) {
					LogUtils.logException(e);
				}
			}
		}

		return scheme;
	}

	/**
	 * The old code is captured first so that a change of scheme can be detected after the plan
	 * check below.
	 */
	public void setScheme(Scheme scheme) {
		String oldSchCode = schCode;
		this.scheme = scheme;
		schCode = scheme == null ? null : scheme.getCode();
		// A plan from another scheme is cleared, and clearing the plan also clears the option
		// through setPlan(null).
		if (getPlan() != null
				&& (scheme == null || !plan.getScheme().equals(scheme)))
			setPlan(null);

		// Charge rate and source list are reset to the scheme defaults only when the scheme code
		// actually changes; setting the same scheme again keeps any values set by hand.
		if (!Utils.equals(oldSchCode, schCode)) {
			setChargeRate(getDefaultChargeRate(scheme));
			setProcedureSourceList(getDefaultProcedureSourceList(scheme));
		}
	}

	/**
	 * The practice type's procedure list is used when there is no scheme or the scheme has no list
	 * for the practice's discipline.
	 */
	private String getDefaultProcedureSourceList(Scheme scheme) {
		String defSrcList = null;
		if (scheme != null)
			defSrcList = scheme.getProcedureSourceList(Practice.getInstance()
					.getType().getDiscipline());
		if (defSrcList == null)
			defSrcList = Practice.getInstance().getType().getProcedureList();

		return defSrcList;
	}

	public String getDefaultChargeRate() {
		return getDefaultChargeRate(scheme);
	}

	/**
	 * The scheme's default charge rate wins; the practice default covers a null scheme or a scheme
	 * without one.
	 */
	private String getDefaultChargeRate(Scheme scheme) {
		String defChRate = null;

		if (scheme != null)
			defChRate = scheme.getDefaultChargeRate();

		if (defChRate == null)
			defChRate = Practice.getInstance().getDefaultChargeRate();

		return defChRate;
	}

	public String getDefaultUnitList() {
		return getDefaultUnitList(scheme);
	}

	/**
	 * "STANDARD" applies only when scheme is null; a scheme with no unit list for the discipline
	 * yields null.
	 */
	private String getDefaultUnitList(Scheme scheme) {
		String defUnitList = null;

		if (scheme != null)
			defUnitList = scheme.getProcedureUnitList(Practice.getInstance()
					.getType().getDiscipline());

		if (scheme == null)
			defUnitList = "STANDARD";

		return defUnitList;
	}

	public String getProcedureSourceList() {
		return procedureSourceList;
	}

	public void setProcedureSourceList(String procedureSourceList) {
		this.procedureSourceList = procedureSourceList;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	/**
	 * Each row of the practice's stored prices becomes one object holding only codes and the
	 * price; funder objects load later on demand.
	 */
	public static ProcedurePrice[] getAll() throws CacheException {
		Object[][] data = CacheManager.executeQuery(Strings.formatString(
				"ProcedurePrice.GetAll",
				SQLUtils.valueToParam(Long.valueOf(Practice.getInstance()
						.getId()))));

		ProcedurePrice[] prices = new ProcedurePrice[data.length];
		for (int i = 0; i < prices.length; i++) {
			prices[i] = new ProcedurePrice();
			prices[i].readFromArray(data[i]);
		}

		return prices;
	}

	/**
	 * Pre-incrementing starts reading at column 1, so the first column is skipped and columns 1 to
	 * 7 map to scheme, plan, option, procedure, source list, charge rate and price.
	 */
	private void readFromArray(Object[] data) {
		int index = 0;
		schCode = SQLUtils.nullableFieldToString(data[++index]);
		planCode = SQLUtils.nullableFieldToString(data[++index]);
		optCode = SQLUtils.nullableFieldToString(data[++index]);
		procedureCode = SQLUtils.fieldToString(data[++index]);
		procedureSourceList = SQLUtils.fieldToString(data[++index]);
		chargeRate = SQLUtils.fieldToString(data[++index]);
		price = SQLUtils.nullableFieldToDouble(data[++index]);
	}

	/**
	 * Rows are matched by the equals key, which leaves out price. A matching old row is updated
	 * and removed from the delete set; an unmatched new row is inserted; old rows left unmatched
	 * are deleted. A second input entry with the same key as an earlier one is sent as an insert
	 * because the first removed the match.
	 */
	public static void setAll(ProcedurePrice[] prices) throws CacheException {
		ProcedurePrice[] oldPrices = ProcedurePrice.getAll();
		HashSet<ProcedurePrice> toDelete = new HashSet<ProcedurePrice>();
		for (int i = 0; i < oldPrices.length; i++)
			toDelete.add(oldPrices[i]);

		for (int i = 0; i < prices.length; i++) {
			// Each nullable code is preceded by an operator, " IS " when null and "=" otherwise,
			// so the SQL matches NULL columns correctly.
			Object[] params = { //
			SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())), //
					(prices[i].schCode == null ? " IS " : "="), //
					SQLUtils.valueToParam(prices[i].schCode), //
					(prices[i].planCode == null ? " IS " : "="), //
					SQLUtils.valueToParam(prices[i].planCode), //
					(prices[i].optCode == null ? " IS " : "="), //
					SQLUtils.valueToParam(prices[i].optCode), //
					SQLUtils.valueToParam(prices[i].procedureCode), //
					SQLUtils.valueToParam(prices[i].procedureSourceList), //
					SQLUtils.valueToParam(prices[i].chargeRate), //
					SQLUtils.valueToParam(Double.valueOf(prices[i].price)) //
			};

			String sql;

			if (toDelete.contains(prices[i])) {
				sql = Strings.formatString("ProcedurePrice.Update", params);
				toDelete.remove(prices[i]);
			} else
				sql = Strings.formatString("ProcedurePrice.Insert", params);

			CacheManager.executeCommand(sql);
		}

		for (ProcedurePrice price : toDelete) {
			CacheManager.executeCommand(Strings.formatString(
					"ProcedurePrice.Delete",
					SQLUtils.valueToParam(Long.valueOf(Practice.getInstance()
							.getId())), //
					(price.schCode == null ? " IS " : "="), //
					SQLUtils.valueToParam(price.schCode), //
					(price.planCode == null ? " IS " : "="), //
					SQLUtils.valueToParam(price.planCode), //
					(price.optCode == null ? " IS " : "="), //
					SQLUtils.valueToParam(price.optCode), //
					SQLUtils.valueToParam(price.procedureCode), //
					SQLUtils.valueToParam(price.procedureSourceList), //
					SQLUtils.valueToParam(price.chargeRate)));
		}
	}

	public static Object[][] getAllAsArray(ProcedurePrice[] prices) {
		// Column order matches what readFromArray expects: practice id first, then the seven row
		// values.
		Object[][] tablePrices = new Object[prices.length][8];

		for (int i = 0; i < prices.length; i++) {
			tablePrices[i] = new Object[] { //
			Practice.getInstance().getId(), //
					prices[i].schCode, //
					prices[i].planCode, //
					prices[i].optCode, //
					prices[i].procedureCode, //
					prices[i].procedureSourceList, //
					prices[i].chargeRate, //
					Double.valueOf(prices[i].price) //
			};
		}

		return tablePrices;
	}

	/**
	 * Dispatches on the funder's runtime type to the overload below; any other funder type, or
	 * null, yields NaN.
	 */
	public static double getPriceForProcedure(Funder funder, String sourceList,
			String chargeRate, String procedureCode) {
		if (funder instanceof Option)
			return getPriceForProcedure((Option) funder, sourceList,
					chargeRate, procedureCode);
		else if (funder instanceof Plan)
			return getPriceForProcedure((Plan) funder, sourceList, chargeRate,
					procedureCode);
		else if (funder instanceof Scheme)
			return getPriceForProcedure((Scheme) funder, sourceList,
					chargeRate, procedureCode);
		else
			return Double.NaN;
	}

	/**
	 * Statement parameters are practice id, option code, source list, charge rate and procedure
	 * code, in that order. On a miss or a logged failure the option's plan is tried next.
	 */
	public static double getPriceForProcedure(Option option,
			String sourceList, String chargeRate, String procedureCode) {
		double price = Double.NaN;

		if (option != null) {
			try {
				PreparedStatement opPPStatement = CacheManager
						.getPreparedStatement(
								"ProcedurePrice.GetOptionPriceForProcedure",
								Strings.getString("ProcedurePrice.GetOptionPriceForProcedure"));
				opPPStatement.setLong(1, Practice.getInstance().getId());
				opPPStatement.setString(2, option.getCode());
				opPPStatement.setString(3, sourceList);
				opPPStatement.setString(4, chargeRate);
				opPPStatement.setString(5, procedureCode);
				price = SQLUtils.nullableFieldToDouble(CacheManager
						.executePreparedScalar(opPPStatement));
			} catch (CacheException e) {
				LogUtils.logException(e);
			} catch (SQLException e) {
				LogUtils.logException(e);
			}

			if (Double.isNaN(price))
				price = getPriceForProcedure(option.getPlan(), sourceList,
						chargeRate, procedureCode);
		}

		return price;
	}

	private static double getPriceForProcedure(Plan plan, String sourceList,
			String chargeRate, String procedureCode) {
		double price = Double.NaN;

		// Same pattern as the option lookup, with every exception logged and treated as a miss,
		// then the plan's scheme is tried.
		if (plan != null) {
			try {
				PreparedStatement opPPStatement = CacheManager
						.getPreparedStatement(
								"ProcedurePrice.GetPlanPriceForProcedure",
								Strings.getString("ProcedurePrice.GetPlanPriceForProcedure"));
				opPPStatement.setLong(1, Practice.getInstance().getId());
				opPPStatement.setString(2, plan.getCode());
				opPPStatement.setString(3, sourceList);
				opPPStatement.setString(4, chargeRate);
				opPPStatement.setString(5, procedureCode);
				price = SQLUtils.nullableFieldToDouble(CacheManager
						.executePreparedScalar(opPPStatement));
			} catch (Exception e) {
				LogUtils.logException(e);
			}

			if (Double.isNaN(price))
				price = getPriceForProcedure(plan.getScheme(), sourceList,
						chargeRate, procedureCode);
		}

		return price;
	}

	private static double getPriceForProcedure(Scheme scheme,
			String sourceList, String chargeRate, String procedureCode) {
		double price = Double.NaN;

		// The scheme query is built as a formatted SQL string rather than a prepared statement; a
		// null scheme skips straight to the global price.
		if (scheme != null) {
			String sql = Strings.formatString("ProcedurePrice.GetSchemePriceForProcedure",
					SQLUtils.valueToParam(Long.valueOf(Practice.getInstance()
							.getId())),
					SQLUtils.valueToParam(sourceList),
					SQLUtils.valueToParam(chargeRate),
					SQLUtils.valueToParam(procedureCode),
					SQLUtils.valueToParam(scheme.getCode()));
			try {
				price = SQLUtils
						.nullableFieldToDouble(CacheManager.executeScalar(sql));
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
		}

		/*
		 * If there is no scheme price for the procedure, then try the default
		 * price for the procedure.
		 */
		if (Double.isNaN(price)) {
			// The practice-wide global price is the last fallback, reached whenever the scheme
			// price is NaN, including when the scheme is null.
			try {
				PreparedStatement opPPStatement = CacheManager
						.getPreparedStatement(
								"ProcedurePrice.GetGlobalPriceForProcedure",
								Strings.getString("ProcedurePrice.GetGlobalPriceForProcedure"));
				opPPStatement.setLong(1, Practice.getInstance().getId());
				opPPStatement.setString(2, sourceList);
				opPPStatement.setString(3, chargeRate);
				opPPStatement.setString(4, procedureCode);
				price = SQLUtils.nullableFieldToDouble(CacheManager
						.executePreparedScalar(opPPStatement));
			} catch (CacheException e) {
				LogUtils.logException(e);
			} catch (SQLException e) {
				LogUtils.logException(e);
			}
		}

		return price;
	}

	/**
	 * Covers the same six fields as equals and leaves out price and the resolved objects, so equal
	 * rows hash alike in the set used by setAll.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((chargeRate == null) ? 0 : chargeRate.hashCode());
		result = prime * result + ((optCode == null) ? 0 : optCode.hashCode());
		result = prime * result
				+ ((planCode == null) ? 0 : planCode.hashCode());
		result = prime
				* result
				+ ((procedureCode == null) ? 0 : procedureCode.hashCode());
		result = prime
				* result
				+ ((procedureSourceList == null) ? 0 : procedureSourceList
						.hashCode());
		result = prime * result + ((schCode == null) ? 0 : schCode.hashCode());
		return result;
	}

	/**
	 * Equality is the stored row key: the three funder codes, procedure code, source list and
	 * charge rate. Price is ignored so that a changed price still matches its old row.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProcedurePrice other = (ProcedurePrice) obj;
		if (chargeRate == null) {
			if (other.chargeRate != null)
				return false;
		} else if (!chargeRate.equals(other.chargeRate))
			return false;
		if (optCode == null) {
			if (other.optCode != null)
				return false;
		} else if (!optCode.equals(other.optCode))
			return false;
		if (planCode == null) {
			if (other.planCode != null)
				return false;
		} else if (!planCode.equals(other.planCode))
			return false;
		if (procedureCode == null) {
			if (other.procedureCode != null)
				return false;
		} else if (!procedureCode.equals(other.procedureCode))
			return false;
		if (procedureSourceList == null) {
			if (other.procedureSourceList != null)
				return false;
		} else if (!procedureSourceList.equals(other.procedureSourceList))
			return false;
		if (schCode == null) {
			if (other.schCode != null)
				return false;
		} else if (!schCode.equals(other.schCode))
			return false;
		return true;
	}
}
