/*
 * Stores a practice's medical aid billing settings, such as prices, markups, fees, flags and
 * default codes. Each setting is keyed by a scheme, plan and option code, where any of the three
 * may be null. The scheme, plan and option objects are kept consistent with each other through
 * mutually calling setters, and are loaded lazily from the codes. Static methods read, save and
 * look up settings for the current practice. A lookup by option falls back through plan and scheme
 * to the practice default.
 */
package za.co.galdafen.medicalaids;

import java.io.IOException;
import java.sql.Connection;
import java.util.HashSet;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * This class stores and retrieves rules on medical aid billing
 */
public final class MedicalAidSettings
{
	/**
	 * Rows read by readFromArray set only the codes below; these object fields stay null until a
	 * getter resolves them from the matching code on first use.
	 */
	private Option option;
	private Plan plan;
	private Scheme scheme;
	/**
	 * The three codes are the persisted key and the only state that equals and hashCode compare;
	 * each setter keeps its code in step with its object.
	 */
	private String optCode;
	private String planCode;
	private String schCode;
	private String defaultConsultationCode;
	/**
	 * Price, markup and fee fields start as NaN until they are set or read from a row.
	 */
	private double consultationPrice = Double.NaN;
	private double hospitalVisitPrice = Double.NaN;
	private double minimumDispensingMarkup = Double.NaN;
	private double procedureMarkup = Double.NaN;
	private double adminFee = Double.NaN;
	private boolean preferredProvider = false;
	private boolean use82Prefix = false;
	private String defaultMaterialCode;

	public double getConsultationPrice()
	{
		return consultationPrice;
	}

	public void setConsultationPrice(double consultationPrice)
	{
		this.consultationPrice = consultationPrice;
	}

	public double getHospitalVisitPrice()
	{
		return hospitalVisitPrice;
	}

	public void setHospitalVisitPrice(double hospitalVisitPrice)
	{
		this.hospitalVisitPrice = hospitalVisitPrice;
	}

	public double getMinimumDispensingMarkup()
	{
		return minimumDispensingMarkup;
	}

	public void setMinimumDispensingMarkup(double minimumDispensingMarkup)
	{
		this.minimumDispensingMarkup = minimumDispensingMarkup;
	}

	/**
	 * The lookup runs only while option is null, so a logged CacheException leaves it null and the
	 * next call tries again.
	 */
	public Option getOption()
	{
		if (option == null && optCode != null && optCode.length() > 0)
		{
			try
			{
				option = Option.getOption(optCode);
			}
			catch (CacheException ex)
			{
				LogUtils.logException(ex);
			}
		}
		return option;
	}

	/**
	 * A non-null option pulls its plan into place, and through setPlan its scheme as well;
	 * clearing the option leaves the plan and scheme untouched.
	 */
	public void setOption(Option option)
	{
		this.option = option;
		if (option != null)
		{
			// This runs while option already holds the new value, so the check in setPlan finds
			// the option belongs to the plan and keeps it; optCode is assigned only afterwards.
			setPlan(option.getPlan());
			optCode = option.getCode();
		}
		else
			optCode = null;
	}

	/**
	 * An option, when one resolves, decides the plan ahead of planCode; setPlan also fills the
	 * scheme as a side effect.
	 */
	public Plan getPlan()
	{
		if (plan == null)
		{
			if (getOption() != null)
				setPlan(option.getPlan());
			else if (planCode != null && planCode.length() > 0)
			{
				setPlan(Plan.getPlan(planCode));
			}
		}
		return plan;
	}

	/**
	 * Clearing the plan also clears the option but keeps the scheme; setting a plan replaces the
	 * scheme with the plan's own and drops an option belonging to another plan.
	 */
	public void setPlan(Plan plan)
	{
		this.plan = plan;
		planCode = plan == null ? null : plan.getCode();
		if (plan == null)
			setOption(null);
		else
		{
			// plan is already assigned here, so setScheme finds it matches and does not clear it
			// again.
			setScheme(plan.getScheme());

			// if the option does not belong to the plan, assign it null
			if (getOption() != null && option.getPlan().equals(plan) == false)
				setOption(null);
		}
	}

	public boolean isPreferredProvider()
	{
		return preferredProvider;
	}

	public void setPreferredProvider(boolean preferredProvider)
	{
		this.preferredProvider = preferredProvider;
	}

	public boolean isUse82Prefix()
	{
		return use82Prefix;
	}

	public void setUse82Prefix(boolean use82Prefix)
	{
		this.use82Prefix = use82Prefix;
	}

	public double getProcedureMarkup()
	{
		return procedureMarkup;
	}

	public void setProcedureMarkup(double procedureMarkup)
	{
		this.procedureMarkup = procedureMarkup;
	}

	/**
	 * Taken from the plan when one resolves, otherwise loaded by schCode; an IOException is logged
	 * and null is returned.
	 */
	public Scheme getScheme()
	{
		if (scheme == null)
		{
			if (getPlan() != null)
				setScheme(plan.getScheme());
			else if (schCode != null && schCode.length() > 0)
			{
				try
				{
					setScheme(Scheme.getScheme(schCode));
				}
				catch (IOException ex)
				{
					LogUtils.logException(ex);
				}
			}
		}
		return scheme;
	}

	/**
	 * Moving to a different scheme, or to null, drops the current plan, and setPlan(null) drops
	 * the option too; getPlan may first load the plan lazily, so the check uses the resolved
	 * state.
	 */
	public void setScheme(Scheme scheme)
	{
		this.scheme = scheme;
		schCode = scheme == null ? null : scheme.getCode();
		if (getPlan() != null && (scheme == null || plan.getScheme().equals(scheme) == false))
			setPlan(null);
	}

	public String getDefaultConsultationCode()
	{
		return defaultConsultationCode;
	}

	public void setDefaultConsultationCode(String defaultConsultationCode)
	{
		this.defaultConsultationCode = defaultConsultationCode;
	}

	public double getAdminFee()
	{
		return adminFee;
	}

	public void setAdminFee(double adminFee)
	{
		this.adminFee = adminFee;
	}

	public String getDefaultMaterialCode()
	{
		return defaultMaterialCode;
	}

	public void setDefaultMaterialCode(String defaultMaterialCode)
	{
		this.defaultMaterialCode = defaultMaterialCode;
	}

	/**
	 * Equality rests on the three key codes only, with prices and flags ignored, which lets setAll
	 * match incoming settings against stored ones; two nulls count as equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof MedicalAidSettings == false)
			return false;
		MedicalAidSettings ma = (MedicalAidSettings) obj;
		if (schCode == null)
		{
			if (ma.schCode != null)
				return false;
		}
		else
		{
			if (ma.schCode == null || schCode.equals(ma.schCode) == false)
				return false;
		}
		if (planCode == null)
		{
			if (ma.planCode != null)
				return false;
		}
		else
		{
			if (ma.planCode == null || planCode.equals(ma.planCode) == false)
				return false;
		}
		if (optCode == null)
		{
			if (ma.optCode != null)
				return false;
		}
		else
		{
			if (ma.optCode == null || optCode.equals(ma.optCode) == false)
				return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		// Sums the code hashes, with null counting as 0, so settings with equal codes always get
		// equal hashes.
		return 6 + (schCode == null ? 0 : schCode.hashCode()) + (planCode == null ? 0 : planCode.hashCode()) + (optCode == null ? 0 : optCode.hashCode());
	}

	/**
	 * Builds one object per stored row for the current practice; the objects are left to resolve
	 * their scheme, plan and option lazily.
	 */
	public static MedicalAidSettings[] getAll() throws CacheException
	{
		MedicalAidSettings[] mas = null;
		Object[][] dataIn = CacheManager.executeQuery(Strings.formatString("MedicalAidSettings.GetAll", SQLUtils.valueToParam(Practice.getInstance().getId())));
		mas = new MedicalAidSettings[dataIn.length];
		for (int count = 0; count < mas.length; count++)
		{
			mas[count] = new MedicalAidSettings();
			mas[count].readFromArray(dataIn[count]);
		}
		return mas;
	}

	private void readFromArray(Object[] array)
	{
		int pos = 0;
		// The first column is skipped, since getAllAsArray puts the practice id there; the
		// remaining columns follow that same order.
		pos++;
		schCode = SQLUtils.nullableFieldToString(array[pos++]);
		planCode = SQLUtils.nullableFieldToString(array[pos++]);
		optCode = SQLUtils.nullableFieldToString(array[pos++]);
		defaultConsultationCode = SQLUtils.nullableFieldToString(array[pos++]);
		consultationPrice = SQLUtils.nullableFieldToDouble(array[pos++]);
		hospitalVisitPrice = SQLUtils.nullableFieldToDouble(array[pos++]);
		minimumDispensingMarkup = SQLUtils.nullableFieldToDouble(array[pos++]);
		procedureMarkup = SQLUtils.nullableFieldToDouble(array[pos++]);
		adminFee = SQLUtils.nullableFieldToDouble(array[pos++]);
		preferredProvider = SQLUtils.fieldToBoolean(array[pos++]);
		use82Prefix = SQLUtils.fieldToBoolean(array[pos++]);
		defaultMaterialCode = SQLUtils.nullableFieldToString(array[pos++]);
	}

	public static void setAll(Connection dc, MedicalAidSettings[] mas) throws CacheException
	{
	// Get all the saved settings into a HashSet. Any items found in the array are removed
	// from the HashSet. At the end, any remaining items in the HashSet is deleted from DB
		MedicalAidSettings[] myMas = getAll();
		HashSet<MedicalAidSettings> hash = new HashSet<MedicalAidSettings>();
		for (int count = 0; count < myMas.length; count++)
			hash.add(myMas[count]);
		for (int count = 0; count < mas.length; count++)
		{
			// A null key code is paired with " IS " instead of "=" because in SQL "= NULL" matches
			// no row; the practice id and the key come first, followed by the setting values.
			Object[] reps = new Object[]
			{
				SQLUtils.valueToParam(Practice.getInstance().getId()),
				mas[count].schCode == null ? " IS " : "=",
				SQLUtils.valueToParam(mas[count].schCode),
				mas[count].planCode == null ? " IS " : "=",
				SQLUtils.valueToParam(mas[count].planCode),
				mas[count].optCode == null ? " IS " : "=",
				SQLUtils.valueToParam(mas[count].optCode),
				SQLUtils.valueToParam(mas[count].defaultConsultationCode),
				SQLUtils.valueToParam(mas[count].consultationPrice),
				SQLUtils.valueToParam(mas[count].hospitalVisitPrice),
				SQLUtils.valueToParam(mas[count].minimumDispensingMarkup),
				SQLUtils.valueToParam(mas[count].procedureMarkup),
				SQLUtils.valueToParam(mas[count].adminFee),
				SQLUtils.valueToParam(mas[count].preferredProvider),
				SQLUtils.valueToParam(mas[count].use82Prefix),
				SQLUtils.valueToParam(mas[count].defaultMaterialCode)
			};
			String sql = null;
			// Because the matched key is removed, a later entry in mas with the same three codes
			// goes to Insert.
			if (hash.contains(mas[count]))
			{
				sql = Strings.formatString("MedicalAidSettings.Update", reps);
				hash.remove(mas[count]);
			}
			else
				sql = Strings.formatString("MedicalAidSettings.Insert", reps);
			// Writes go through dc, while the earlier getAll read goes through
			// CacheManager.executeQuery without it.
			CacheManager.executeCommand(dc, sql);
		}
		// Whatever remains are stored keys missing from mas, and each one is deleted; an empty mas
		// deletes every stored setting for the practice.
		for (MedicalAidSettings ma : hash)
		{
			String sql = Strings.formatString("MedicalAidSettings.Delete",
				SQLUtils.valueToParam(Practice.getInstance().getId()),
				ma.schCode == null ? " IS " : "=",
				SQLUtils.valueToParam(ma.schCode),
				ma.planCode == null ? " IS " : "=",
				SQLUtils.valueToParam(ma.planCode),
				ma.optCode == null ? " IS " : "=",
				SQLUtils.valueToParam(ma.optCode)
			);
			CacheManager.executeCommand(dc, sql);
		}
	}

	/**
	 * Each row holds the practice id at index 0, then the twelve fields in the order readFromArray
	 * reads them, with doubles and booleans boxed.
	 */
	public static Object[][] getAllAsArray(MedicalAidSettings[] mas)
	{
		Object[][] array = new Object[mas.length][12];
		for (int count = 0; count < mas.length; count++)
		{
			array[count] = new Object[]
			{
				Practice.getInstance().getId(),//0
				mas[count].schCode,//1
				mas[count].planCode,//2
				mas[count].optCode,//3
				mas[count].defaultConsultationCode,//4
				mas[count].consultationPrice,//5
				mas[count].hospitalVisitPrice,//6
				mas[count].minimumDispensingMarkup,//7
				mas[count].procedureMarkup,//8
				mas[count].adminFee,//9
				mas[count].preferredProvider,//10
				mas[count].use82Prefix,//11
				mas[count].defaultMaterialCode//12
			};
		}
		return array;
	}

	/**
	 * Uses the first row returned for the scheme's code, and falls back to the practice default
	 * when there is none.
	 */
	public static MedicalAidSettings get(Scheme scheme) throws CacheException
	{
	// This finds the default medical aid settings for a given scheme
		MedicalAidSettings toReturn = null;
		Object[][] dataIn = CacheManager.executeQuery(Strings.formatString("MedicalAidSettings.GetForScheme",
			SQLUtils.valueToParam(Practice.getInstance().getId()),
			SQLUtils.valueToParam(scheme.getCode())));
		if (dataIn.length > 0)
		{
			toReturn = new MedicalAidSettings();
			toReturn.readFromArray(dataIn[0]);
		}
		return toReturn == null ? MedicalAidSettings.getDefault() : toReturn;
	}

	/**
	 * Never returns null: with no default row, the object keeps null codes, NaN amounts and false
	 * flags.
	 */
	private static MedicalAidSettings getDefault() throws CacheException
	{
		MedicalAidSettings toReturn = new MedicalAidSettings();
		Object[][] dataIn = CacheManager.executeQuery(Strings.formatString("MedicalAidSettings.GetDefault", SQLUtils.valueToParam(Practice.getInstance().getId())));
		if (dataIn.length > 0)
			toReturn.readFromArray(dataIn[0]);
		return toReturn;
	}

	/**
	 * The fallback chain runs option row, then plan row, then scheme row, then the practice
	 * default; each step queries only when the one before it found nothing.
	 */
	public static MedicalAidSettings get(Option option) throws CacheException
	{
		MedicalAidSettings toReturn = null;
		Object[][] dataIn = CacheManager.executeQuery(Strings.formatString("MedicalAidSettings.GetForOption",
			SQLUtils.valueToParam(Practice.getInstance().getId()),
			SQLUtils.valueToParam(option.getCode())));
		if (dataIn.length > 0)
		{
			toReturn = new MedicalAidSettings();
			toReturn.readFromArray(dataIn[0]);
		}
		return toReturn == null ? MedicalAidSettings.get(option.getPlan()) : toReturn;
	}

	/**
	 * The middle step of the option lookup; when no row matches the plan's code, it hands over to
	 * get(plan.getScheme()).
	 */
	static MedicalAidSettings get(Plan plan) throws CacheException
	{
		MedicalAidSettings toReturn = null;
		Object[][] dataIn = CacheManager.executeQuery(Strings.formatString("MedicalAidSettings.GetForPlan",
			SQLUtils.valueToParam(Practice.getInstance().getId()),
			SQLUtils.valueToParam(plan.getCode())));
		if (dataIn.length > 0)
		{
			toReturn = new MedicalAidSettings();
			toReturn.readFromArray(dataIn[0]);
		}
		return toReturn == null ? MedicalAidSettings.get(plan.getScheme()) : toReturn;
	}

	/**
	 * Returns the most specific level that resolves, in the order option, plan, scheme, or null if
	 * none does; for example, with only schCode set, option and plan give null and the scheme is
	 * looked up.
	 */
	public Funder getFunder()
	{
		return getOption() == null ? getPlan() == null ? getScheme() : getPlan() : getOption();
	}
}
