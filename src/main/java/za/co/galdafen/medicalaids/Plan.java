/*
 * Models a plan within a scheme. A plan is built from a query row holding its code and name; its
 * options, scheme and settings are fetched on demand and memoized in fields. Plans come from
 * getPlan, which keeps a code-keyed map of weak references that Option.clearCache also clears, or
 * from getPlanForOption, which always queries. Charge rates, source lists and unit lists fall back
 * to the scheme when the plan has none, the way Option falls back to its plan.
 */
package za.co.galdafen.medicalaids;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Represents a specific plan offered by a scheme.
 */
public final class Plan implements Funder {

  /**
   * Null for plans built by loadPlan; getScheme resolves it on first use.
   */
  private Scheme scheme;
  /**
   * Options keyed by code, filled by getOptions; null until then or after a failed query.
   */
  private Map<String, Option> options;
  private String code;
  private String name;
  private String fullDisplayName;
  private String chargeRate;
  private MedAidChargeRateSettings moreSettings;
  private MedicalAidSettings settings;
  private String procedureSourceList;
  private String procedureSourceDiscipline;
  private String procedureUnitList;
  private String defaultChargeRate;
  /**
   * Package-visible so that Option.clearCache can empty it. Weak references let a plan be
   * collected once nothing else refers to it, after which getPlan reloads it.
   */
  final static HashMap<String, WeakReference<Plan>> cache =
      new HashMap<String, WeakReference<Plan>>();

  /**
   * Package-private; outside this package, plans come from getPlan or getPlanForOption.
   */
  Plan(Scheme s, String code, String name) {
    this.code = code;
    this.name = name;
    scheme = s;
  }

  public void write() throws ValidationException {
  }

  @Override
  public String getCode() {
    return code;
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * Loads the plan's options once into a map keyed by code, so a repeated code keeps the last row.
   * A failed query is logged and returns null, leaving the map unset for a retry. Each call
   * returns a new array in map order, not query order. These options are not added to Option's
   * cache.
   */
  public Option[] getOptions() {
    if (options == null) {
      String query = Strings.formatString("Plan.GetOptions", escapeLiteral(code));
      try {
        Object[][] flds = CacheManager.executeQuery(query);
        options = new HashMap<>(flds.length);
        for (int i = 0; i < flds.length; i++) {
          Option option = new Option();
          option.readFromFieldArray(flds[i]);
          options.put(option.getCode(), option);
        }
      } catch (CacheException e) {
        LogUtils.logException(e);
        return null;
      }
    }
    Option[] res = null;
    if (options != null) {
      res = new Option[options.size()];
      options.values().toArray(res);
    }
    return res;
  }

  /**
   * Triggers the load first; returns null for an unknown code.
   */
  public Option getOption(String code) {
    if (options == null) {
      getOptions();
    }
    return options.get(code);
  }

  public Scheme getScheme() {
    if (scheme == null) {
      scheme = Scheme.getSchemeForPlan(this);
    }
    return scheme;
  }

  /**
   * Checks the weak cache, then queries with quotes doubled. Any plan found is put back under the
   * requested code, so a cache hit also refreshes its entry. Returns null when no row matches or
   * the query fails.
   */
  public static Plan getPlan(String planCode) {
    Plan res = getFromCache(planCode);
    if (res == null) {
      String query = Strings.formatString("Plan.GetPlan", escapeLiteral(planCode));
      res = loadPlan(query);
    }
    if (res != null) {
      cache.put(planCode, new WeakReference<Plan>(res));
    }
    return res;
  }

  private static Plan getFromCache(String planCode) {
    WeakReference<Plan> ref = cache.get(planCode);
    return ref == null ? null : ref.get();
  }

  /**
   * Always queries, neither reading nor filling the cache, so each call returns a fresh instance.
   */
  public static final Plan getPlanForOption(String optionCode) {
    String query = Strings.formatString("Plan.GetPlanForOption", escapeLiteral(optionCode));
    return loadPlan(query);
  }

  private static String escapeLiteral(String value) {
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Uses the first row only, taking column 0 as the code and column 1 as the name, with no scheme
   * yet. A CacheException is logged and null is returned.
   */
  private static final Plan loadPlan(String query) {
    Plan res = null;
    try {
      Object[][] rec = CacheManager.executeQuery(query);
      if (rec.length > 0) {
        res = new Plan(null, rec[0][0].toString(), rec[0][1].toString());
      }
    } catch (CacheException e) {
      LogUtils.logException(e);
    }
    return res;
  }

  /**
   * Plans with the same non-null code are equal; otherwise identity decides.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Plan) || code == null) {
      return super.equals(o);
    }
    return code.equals(((Plan) o).getCode());
  }

  @Override
  public int hashCode() {
    if (code != null) {
      return code.hashCode();
    }
    return super.hashCode();
  }

  /**
   * Combines the scheme and plan names like Option.getFullDisplayName. With no scheme the scheme
   * name is empty, which every name starts with, so the plan name is used alone.
   */
  @Override
  public String getFullDisplayName() {
    if (fullDisplayName == null) {
      String schemeName = getScheme() == null ? "" : scheme.getName();
      if (!name.startsWith(schemeName)) {
        if (schemeName.endsWith(name)) {
          fullDisplayName = schemeName;
        } else {
          fullDisplayName = (schemeName + " " + name).trim();
        }
      } else {
        fullDisplayName = name;
      }
    }
    return fullDisplayName;
  }

  /**
   * Returns the first option whose name matches ignoring case, or null.
   */
  public Option getOptionByName(String optionName) {
    if (options == null) {
      getOptions();
    }
    for (Option option : options.values()) {
      if (option.getName().equalsIgnoreCase(optionName)) {
        return option;
      }
    }
    return null;
  }

  /**
   * False when no scheme can be resolved.
   */
  @Override
  public boolean isPrivate() {
    return getScheme() == null ? false : scheme.isPrivate();
  }

  @Override
  public String[] getRemarks() {
    return getScheme().getRemarks();
  }

  /**
   * Memoizes the result. Without charge-rate settings it uses the default charge rate.
   */
  @Override
  public String getChargeRate() {
    if (chargeRate == null) {
      chargeRate = getMoreSettings() == null ? getDefaultChargeRate() : getMoreSettings().getChargeRate();
    }
    return chargeRate;
  }

  private final MedAidChargeRateSettings getMoreSettings() {
    if (moreSettings == null) {
      try {
        moreSettings = MedAidChargeRateSettings.get(this);
      } catch (CacheException ex) {
        LogUtils.logException(ex);
      }
    }
    return moreSettings;
  }

  /**
   * Asks Scheme for this plan's rate under the practice discipline, or else falls back to the
   * scheme's own default without storing it.
   */
  @Override
  public String getDefaultChargeRate() {
    if (defaultChargeRate == null) {
      defaultChargeRate =
          Scheme.getDefaultChargeRate(this,
              Practice.getInstance().getType().getDiscipline());
      if (defaultChargeRate == null) {
        return getScheme().getDefaultChargeRate();
      }
    }
    return defaultChargeRate;
  }

  @Override
  public double getDefaultConsultationFee() {
    return getSettings() == null ? Double.NaN : settings.getConsultationPrice();
  }

  @Override
  public double getDefaultHospitalVisitFee() {
    return getSettings() == null ? Double.NaN : settings.getHospitalVisitPrice();
  }

  /**
   * Loads settings lazily; a failure is logged and retried on the next call.
   */
  private final MedicalAidSettings getSettings() {
    if (settings == null) {
      try {
        settings = MedicalAidSettings.get(this);
      } catch (CacheException ex) {
        LogUtils.logException(ex);
      }
    }
    return settings;
  }

  @Override
  public double getProcedureMarkup() {
    getSettings();
    return settings == null ? Double.NaN : settings.getProcedureMarkup();
  }

  @Override
  public boolean isWorkmansComp() {
    return getScheme().isWorkmansComp();
  }

  /**
   * Same per-discipline memo as Option.getProcedureSourceList, falling back to the scheme.
   */
  @Override
  public String getProcedureSourceList(String discipline) {
    if (procedureSourceList == null || !Objects.equals(procedureSourceDiscipline, discipline)) {
      procedureSourceDiscipline = discipline;
      procedureSourceList = Scheme.getProcedureSourceList(this, discipline);
      if (procedureSourceList == null) {
        return getScheme().getProcedureSourceList(discipline);
      }
    }
    return procedureSourceList;
  }

  /**
   * Asks Scheme for this plan's unit list and falls back to the scheme's list when there is none.
   */
  @Override
  public String getProcedureUnitList(String discipline) {
    if (procedureUnitList == null) {
      procedureUnitList = Scheme.getProcedureUnitList(this, discipline);
      if (procedureUnitList == null) {
        return getScheme().getProcedureUnitList(discipline);
      }
    }
    return procedureUnitList;
  }
}
