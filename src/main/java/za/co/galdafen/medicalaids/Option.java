/*
 * Models a medical-aid option. Its data is read from a database row through CacheManager queries
 * whose statements come from Strings. Its rules, settings and codes are fetched on first use and
 * memoized in instance fields. Static getOption keeps a code-keyed map of soft references, so
 * instances may be dropped under memory pressure and reloaded later. getPrivateOption,
 * getDefaultPrivateOption and getCoidOption hold singletons on top of that map. When the option
 * has no rule or list of its own, lookups fall back to the default private option, a private rule
 * or the plan's value. clearCache resets static state here and in Plan and Scheme.
 */
package za.co.galdafen.medicalaids;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import za.co.galdafen.billing.ConsultationRule;
import za.co.galdafen.billing.MaterialsRule;
import za.co.galdafen.billing.ProcedurePrice;
import za.co.galdafen.billing.ProcedureRule;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.data.Strings;
import za.co.galdafen.dispensing.DispensingRule;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * Preferred Providers are the practice defaults for where to refer consultations and materials
 * when claiming against a particular option. <br>
 * 
 * The Consultation Rule is the rule for which consultation codes the Medical Aid will pay for this
 * option. <br>
 * The Procedure Rule is the rule for which procedure codes the Medical Aid will pay for this option.
 * <br>
 * The Markup is the markup on the price the Medical Aid will pay this provider. <br>
 * <br>
 * Any [claim] rules specific to this practice for this option<br>
 * Mark-up<br>
 * General practice: Preferred Materials Provider<br>
 * Specialist practice: Preferred Procedure Provider<br>
 */
public final class Option implements Funder {

  /**
   * Compared exactly and case-sensitively against code in isPrivateInclusive.
   */
  private static final String PRIVATE_INCLUSIVE_CODE = "00Z";
  
  /**
   * These three static memos are filled on first request by their getters and set back to null by
   * clearCache.
   */
  private static Option privateOption;
  private static Option defaultPrivateOption;
  private static Option coidOption;
  /**
   * Set from the row in readFromFieldArray; getPlan only queries by option code while it is still
   * null.
   */
  private Plan plan;
  private String code;
  /**
   * Replacement code, stored as a side effect of isDiscontinued; getDiscOptionReplacement returns
   * null until that has run and found a non-blank value.
   */
  private String newCode;
  private String name;
  /**
   * Built once by getFullDisplayName from the plan and option names.
   */
  private String fullDisplayName;
  /**
   * From the row's third column; getPrivateOption and getDefaultPrivateOption force it to true on
   * their shared instance.
   */
  private boolean balanceBilling;
  /**
   * Per place of service memo of procedure rules, filled by getProcedureRule.
   */
  private HashMap<PlaceOfService, ProcedureRule> procedureRuleMap =
      new HashMap<>();
  /**
   * Per place of service memo for getConsultationRule.
   */
  private HashMap<PlaceOfService, ConsultationRule> consRuleMap =
      new HashMap<>();
  private DispensingRule acuteDispensingRule;
  private DispensingRule chronicDispensingRule;
  private MaterialsRule materialsRule;
  /**
   * Main member dependant number, loaded lazily and defaulting to "00".
   */
  private String mainMemberNo;
  private MedicalAidSettings settings;
  private MedAidChargeRateSettings moreSettings;
  /**
   * Option cache keyed by code. Soft references let the collector drop entries when memory is
   * short, after which getOption reloads them from the database.
   */
  private static HashMap<String, SoftReference<Option>> cache = new HashMap<>();
  /**
   * Remarks collected once by getRemarks; the LinkedHashSet drops duplicates and keeps first-seen
   * order.
   */
  private Set<String> msgs;
  private String procedureSourceList;
  /**
   * Discipline that procedureSourceList was loaded for, so a call with another discipline reloads
   * it.
   */
  private String procedureSourceDiscipline;
  private String procedureUnitList;
  private String defaultChargeRate;
  /**
   * Funder-type flags read from row columns 4 to 8 in readFromFieldArray; they drive
   * allowPatientLiable and isMembershipBased.
   */
  private boolean isWorkmansComp;
  private boolean isPrivate;
  private boolean isRoadAccidentFund;
  private boolean isCompany;
  private boolean isInsuranceMedical;

  /**
   * Leaves every field unset; readFromFieldArray must run before use, since equals, toString and
   * the display name depend on code and name.
   */
  public Option() {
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
   * Resolves the plan through the option code only when the row did not supply one; a null result
   * leaves the field null, so the query runs again on the next call.
   */
  public Plan getPlan() {
    if (plan == null) {
      plan = Plan.getPlanForOption(code);
    }
    return plan;
  }

  /**
   * Returns the memoized rule for the place of service, or else asks ProcedureRule for this
   * option's rule. An IOException is logged and treated as no rule; with no rule, the private rule
   * for this option is used. The result is stored per place of service.
   */
  public ProcedureRule getProcedureRule(PlaceOfService service) {
    ProcedureRule procedureRule = this.procedureRuleMap.get(service);
    if (procedureRule == null) {
      try {
        procedureRule = ProcedureRule.getProcedureRuleForOption(this, service);
      } catch (IOException ex) {
        LogUtils.logException(ex);
      }
      if (procedureRule == null) {
        procedureRule = ProcedureRule.getPrivateRule(this);
      }
      this.procedureRuleMap.put(service, procedureRule);
    }
    return procedureRule;
  }

  /**
   * Looks up this option's materials rule, falling back to the default private option's rule when
   * there is none.
   */
  public MaterialsRule getMaterialsRule(PlaceOfService service) {
    if (materialsRule == null) {
      materialsRule = MaterialsRule.getMaterialsRuleForOption(this, service);
      if (materialsRule == null) {
        materialsRule = MaterialsRule.getMaterialsRuleForOption(
            Option.getDefaultPrivateOption(), service);
      }
    }
    return materialsRule;
  }

  /**
   * Returns this option's acute dispensing rule, or the default private option's rule when there
   * is none. That fallback is returned without being stored, so the field stays null and the
   * lookup runs again on the next call.
   */
  public DispensingRule getAcuteDispensingRule() {
    if (acuteDispensingRule == null) {
      acuteDispensingRule = DispensingRule.getAcuteDispensingRuleForOption(this);
      if (acuteDispensingRule == null) {
        return getDefaultPrivateOption().getAcuteDispensingRule();
      }
    }
    return acuteDispensingRule;
  }

  /**
   * Same pattern as getAcuteDispensingRule, for the chronic rule.
   */
  public DispensingRule getChronicDispensingRule() {
    if (chronicDispensingRule == null) {
      chronicDispensingRule = DispensingRule.getChronicDispensingRuleForOption(this);
      if (chronicDispensingRule == null) {
        return getDefaultPrivateOption().getChronicDispensingRule();
      }
    }
    return chronicDispensingRule;
  }

  /**
   * Memoizes per place of service like getProcedureRule, but with no fallback; an IOException is
   * logged and null is returned. A null is put in the map but reads back as null, so that place is
   * queried again next time.
   */
  public ConsultationRule getConsultationRule(PlaceOfService service) {
    ConsultationRule consultationRule = this.consRuleMap.get(service);
    if (consultationRule == null) {
      try {
        consultationRule = ConsultationRule.getConsultationRuleForOption(this, service);
      } catch (IOException ex) {
        LogUtils.logException(ex);
      }
      this.consRuleMap.put(service, consultationRule);
    }
    return consultationRule;
  }

  /**
   * Loads the option named by the Option.PrivateOptionCode string and marks it as balance billing.
   * Because getOption hands back the cached instance, any other holder of the same object also
   * sees that flag. On CacheException the memo stays null and the next call retries.
   */
  public static Option getDefaultPrivateOption() {
    if (defaultPrivateOption == null) {
      try {
        defaultPrivateOption =
            Option.getOption(Strings.getString("Option.PrivateOptionCode"));
        defaultPrivateOption.balanceBilling = true;
      } catch (CacheException ex) {
        LogUtils.logException(ex);
      }
    }
    return defaultPrivateOption;
  }

  /**
   * Prefers the practice's configured private-patient option code and uses getDefaultPrivateOption
   * when that code finds no row. Balance billing is then forced on for whichever instance was
   * chosen.
   */
  public static Option getPrivateOption() {
    if (privateOption == null) {
      try {
        privateOption =
            Option.getOption(Practice.getInstance().getDefaultPrivatePatientOptionCode());
        if (privateOption == null) {
          privateOption = getDefaultPrivateOption();
        }
        privateOption.balanceBilling = true;
      } catch (CacheException ex) {
        LogUtils.logException(ex);
      }
    }
    return privateOption;
  }

  /**
   * Loads every private option in one query, builds each one from its row and puts it into the
   * soft cache under its code, replacing any existing entry. Returns null if the query fails and
   * an empty array when there are no rows.
   */
  public static Option[] getPrivateOptions() {
    Option[] res = null;
    try {
      Object[][] flds =
          CacheManager.executeQuery(Strings.getString("Option.getOptionsPrivate"));
      res = new Option[flds.length];
      for (int i = 0; i < flds.length; i++) {
        res[i] = new Option();
        res[i].readFromFieldArray(flds[i]);
        cache.put(res[i].code, new SoftReference<>(res[i]));
      }
    } catch (CacheException ex) {
      LogUtils.logException(ex);
    }
    return res;
  }

  /**
   * Looks in the soft cache first. On a miss it queries with quotes in the code doubled, so O'X
   * becomes O''X. Only the first row is used; when no row matches it returns null and caches
   * nothing.
   */
  public static final Option getOption(String code) throws CacheException {
    // try to load it from the cache to increase the speed
    SoftReference<Option> softRef = cache.get(code);
    // A reference whose referent was collected yields null, which is handled the same as a miss.
    Option res = softRef == null ? null : softRef.get();
    if (res == null) {
      final Object[][] flds =
          CacheManager.executeQuery(Strings.formatString("Option.GetOption", escapeLiteral(code)));
      if (flds.length > 0) {
        res = new Option();
        res.readFromFieldArray(flds[0]);
      }
      if (res != null) {
        cache.put(code, new SoftReference<>(res));
      }
    }
    return res;
  }

  /**
   * Picks the specialist or GP consults-and-procedures string by practice type, then asks whether
   * this option is discontinued for it. A non-blank column 0 means discontinued. Column 1 is
   * stored in newCode whenever a row comes back, so call this before getDiscOptionReplacement.
   */
  public boolean isDiscontinued() throws CacheException {

    // get the discipline specific articles
    String disciplineString =
        Strings.getString(Practice.getInstance().isSpecialist()
            ? "Option.SpecialistConsultsandProcedures"
            : "Option.GPConsultsandProcedures");
    Object[][] flds =
        CacheManager.executeQuery(Strings.formatString(
            "MedicalAidSettings.IsOptionDiscontinued",
            SQLUtils.valueToParam(this.code), SQLUtils.valueToParam(disciplineString)));
    if (flds != null && flds.length > 0) {
      newCode = SQLUtils.fieldToString(flds[0][1]);
      if (ValidationUtils.isNotBlank(SQLUtils.fieldToString(flds[0][0]))) {
        return true;
      }
    }
    return false;
  }

  public Option getDiscOptionReplacement() throws CacheException {
    // No replacement code is known, either because isDiscontinued has not run or because it found
    // none.
    if (newCode == null || ValidationUtils.isBlank(newCode)) {
      return null;
    }
    // Maps the replacement code to an option code through sopt007, then resolves that code with
    // getOption so the cache is used; only the first row counts.
    final Object[][] flds =
        CacheManager.executeQuery("select code_no from sopt007 where code_o = '"
            + escapeLiteral(newCode) + "'");
    if (flds != null && flds.length > 0) {
      return Option.getOption(flds[0][0].toString());
    }
    return null;
  }

  /**
   * Loads the option named by Option.WCAOptionCode once; a failed lookup is logged and retried on
   * the next call.
   */
  public static Option getCoidOption() {
    if (coidOption == null) {
      try {
        coidOption =
            Option.getOption(Strings.getString("Option.WCAOptionCode"));
      } catch (CacheException ex) {
        LogUtils.logException(ex);
      }
    }
    return coidOption;
  }

  /**
   * Reads the main member number for this option once. A failed query, no row or an empty value
   * all yield "00", which is then kept for later calls.
   */
  public String getMainMemberDependantNo() {
    if (mainMemberNo == null) {
      String query =
          Strings.formatString("Option.GetMainMemberNo", SQLUtils.valueToParam(code));
      try {
        Object[][] flds = CacheManager.executeQuery(query);
        if (flds.length > 0) {
          mainMemberNo = SQLUtils.fieldToString(flds[0][0]);
        }
      } catch (CacheException ex) {
        LogUtils.logException(ex);
      }
      if (mainMemberNo == null || mainMemberNo.length() == 0) {
        mainMemberNo = "00";
      }
    }
    return mainMemberNo;
  }

  @Override
  public boolean isPrivate() {
    return isPrivate;
  }
  
  public boolean isPrivateInclusive() {
    return code.equals(PRIVATE_INCLUSIVE_CODE);
  }

  /**
   * Fills the option from one row whose columns are, in order: code, name, balance billing, plan
   * code, workmen's comp, road accident fund, company, insurance medical and private. The row
   * needs at least nine elements. The plan is resolved through Plan.getPlan and its cache.
   */
  public void readFromFieldArray(Object[] flds) {
    this.code = SQLUtils.fieldToString(flds[0]);
    this.name = SQLUtils.fieldToString(flds[1]);
    this.balanceBilling = SQLUtils.fieldToBoolean(flds[2]);
    this.plan = Plan.getPlan(SQLUtils.fieldToString(flds[3]));
    isWorkmansComp = SQLUtils.fieldToBoolean(flds[4]);
    isRoadAccidentFund = SQLUtils.fieldToBoolean(flds[5]);
    isCompany = SQLUtils.fieldToBoolean(flds[6]);
    isInsuranceMedical = SQLUtils.fieldToBoolean(flds[7]);
    isPrivate = SQLUtils.fieldToBoolean(flds[8]);
  }

  /**
   * Ignores null, values longer than four characters and values equal to the current number, which
   * may be loaded first. Otherwise it deletes the stored number and inserts the new one using the
   * same parameters. The field changes only when both commands succeed, so a failure keeps the old
   * value.
   */
  public void setMainMemberDependantNo(String mainMemberDependantNo) {
    if (mainMemberDependantNo == null || mainMemberDependantNo.length() > 4) {
      return;
    }
    if (!getMainMemberDependantNo().equals(mainMemberDependantNo)) {
      Object[] params =
          new Object[] {SQLUtils.valueToParam(code),
              SQLUtils.valueToParam(mainMemberDependantNo)};
      try {
        CacheManager.executeCommand(Strings.formatString(
            "Option.DeleteMainMemberNo", params));
        CacheManager.executeCommand(Strings.formatString("Option.SetMainMemberNo",
            params));
        this.mainMemberNo = mainMemberDependantNo;
      } catch (CacheException ex) {
        LogUtils.logException(ex);
      }
    }
  }

  /**
   * Builds the label once from the plan's display name and this option's name. With plan "Alpha
   * Plus": name "Core" gives "Alpha Plus Core"; name "Alpha Plus Core" starts with the plan name
   * and is used as is; name "Plus" ends the plan name, which gives "Alpha Plus".
   */
  @Override
  public String getFullDisplayName() {
    if (fullDisplayName == null) {
      String planName = getPlan().getFullDisplayName();
      if (!name.startsWith(planName)) {
        if (planName.endsWith(name)) {
          fullDisplayName = planName;
        } else {
          fullDisplayName = (planName + " " + name).trim();
        }
      } else {
        fullDisplayName = name;
      }
    }
    return fullDisplayName;
  }

  public boolean isBalanceBilling() {
    return balanceBilling;
  }

  /**
   * Resets the static singletons and the option cache, and also clears Plan.cache and
   * Scheme.nameCache. Rules and settings already memoized inside instances that callers still hold
   * are left as they are.
   */
  public static void clearCache() {
    defaultPrivateOption = null;
    privateOption = null;
    coidOption = null;
    cache.clear();
    Plan.cache.clear();
    Scheme.nameCache.clear();
  }

  /**
   * Options match by code only; an option with a null code equals nothing, not even itself.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Option)) {
      return false;
    }
    Option option = (Option) obj;
    return this.code != null && this.code.equals(option.code);
  }

  /**
   * Uses the code's hash so that equal options hash alike; without a code it falls back to
   * identity.
   */
  @Override
  public int hashCode() {
    if (this.code != null) {
      return code.hashCode();
    }
    return super.hashCode();
  }

  @Override
  public boolean isWorkmansComp() {
    return isWorkmansComp;
  }

  public boolean isRoadAccidentFund() {
    return isRoadAccidentFund;
  }

  public boolean isCompany() {
    return isCompany;
  }

  public boolean isInsuranceMedical() {
    return isInsuranceMedical;
  }
  
  /**
   * False for workmen's compensation, insurance medical and road accident fund options; true for
   * all others.
   */
  public boolean allowPatientLiable() {
    return !this.isWorkmansComp() && !this.isInsuranceMedical() && !this.isRoadAccidentFund();
  }

  /**
   * Determines whether the patient may be held liable for this option. Always true when the
   * practice makes patients liable on all remittances.
   */
  public boolean altAllowPatientLiable() {
    if (Practice.getInstance().patLiableOnAllRemittances()) {
      return true;
    }
    return !this.isWorkmansComp() && !this.isInsuranceMedical() && !this.isRoadAccidentFund();
  }
  
  /**
   * Memoizes per discipline and reloads when nothing is stored or the discipline differs from the
   * last one. For example, calls with A, A, B query for A, reuse it, then query for B. A null from
   * Scheme falls back to the plan's list without being stored.
   */
  @Override
  public String getProcedureSourceList(String discipline) {
    if (procedureSourceList == null || !Objects.equals(procedureSourceDiscipline, discipline)) {
      procedureSourceDiscipline = discipline;
      procedureSourceList = Scheme.getProcedureSourceList(this, discipline);
      if (procedureSourceList == null) {
        return this.getPlan().getProcedureSourceList(discipline);
      }
    }
    return procedureSourceList;
  }

  /**
   * Asks Scheme for this option's unit list and falls back to the plan's list when there is none.
   */
  @Override
  public String getProcedureUnitList(String discipline) {
    if (procedureUnitList == null) {
      procedureUnitList = Scheme.getProcedureUnitList(this, discipline);
      if (procedureUnitList == null) {
        return getPlan().getProcedureUnitList(discipline);
      }
    }
    return procedureUnitList;
  }

  /**
   * Returns NaN when no settings could be loaded, so callers must test with Double.isNaN rather
   * than compare.
   */
  public double getDispensingMarkup() {
    return getSettings() == null ? Double.NaN : settings.getMinimumDispensingMarkup();
  }

  /**
   * Loads settings once per instance; a CacheException is logged and leaves the field null, so the
   * next call tries again. Callers read the settings field directly after calling this.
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

  /**
   * Same lazy pattern as getSettings, for the charge-rate settings.
   */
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
   * Takes the scheme's default charge rate for this option and the practice discipline, or else
   * the plan's default; the plan's value is not stored.
   */
  @Override
  public String getDefaultChargeRate() {
    if (defaultChargeRate == null) {
      defaultChargeRate =
          Scheme.getDefaultChargeRate(this,
              Practice.getInstance().getType().getDiscipline());
      if (defaultChargeRate == null) {
        return getPlan().getDefaultChargeRate();
      }
    }
    return defaultChargeRate;
  }

  /**
   * Charge-rate settings take precedence; without them the default charge rate chain is used.
   */
  @Override
  public String getChargeRate() {
    return getMoreSettings() == null ? getDefaultChargeRate() : moreSettings.getChargeRate();
  }

  /**
   * False when settings cannot be loaded.
   */
  public boolean isPracticePreferedProvider() {
    return getSettings() == null ? false : settings.isPreferredProvider();
  }

  /**
   * NaN means no settings; the hospital visit and admin fee getters below behave the same way.
   */
  @Override
  public double getDefaultConsultationFee() {
    return getSettings() == null ? Double.NaN : settings.getConsultationPrice();
  }

  @Override
  public double getDefaultHospitalVisitFee() {
    return getSettings() == null ? Double.NaN : settings.getHospitalVisitPrice();
  }

  public double getAdminFee() {
    return getSettings() == null ? Double.NaN : settings.getAdminFee();
  }

  /**
   * Null when there are no settings, as with getDefaultMaterialCode.
   */
  public String getDefaultConsultationCode() {
    return getSettings() == null ? null : settings.getDefaultConsultationCode();
  }

  public String getDefaultMaterialCode() {
    return getSettings() == null ? null : settings.getDefaultMaterialCode();
  }

  @Override
  public double getProcedureMarkup() {
    // Called for its side effect of loading the settings field that is read next.
    getSettings();
    return settings == null ? Double.NaN : settings.getProcedureMarkup();
  }

  /**
   * Returns NaN for a null procedure; otherwise prices the procedure's code for this option under
   * its own source list and the given discipline.
   */
  public double getProcedurePrice(Procedure procedure, String discipline) {
    return procedure == null ? Double.NaN : ProcedurePrice.getPriceForProcedure(
        this, procedure.getSourceList(), discipline, procedure.getCode());
  }
  
  public boolean requiresMembershipNo() {
    return getPlan().getScheme().requiresMembershipNo();
  }
  
  /**
   * Insurance medical and company options are not membership based.
   */
  public boolean isMembershipBased() {
    return !this.isInsuranceMedical() && !this.isCompany();
  }

  @Override
  public String toString() {
    // Null until readFromFieldArray has set the name.
    return name;
  }

  /**
   * Collects the remarks once: the plan's, then non-blank acute and chronic dispensing remarks,
   * then consultation and procedure remarks for rooms, hospital and day clinic in that order, each
   * prefixed by the place, e.g. "HOSPITAL : text". Duplicates keep their first position. Later
   * calls return the same collected set.
   */
  @Override
  public String[] getRemarks() {
    if (msgs == null) {
      msgs = new LinkedHashSet<String>();
      if (this.getPlan() != null) {
        for (String msg : this.getPlan().getRemarks()) {
          msgs.add(msg);
        }
      }
      if (this.getAcuteDispensingRule() != null) {
        for (String msg : this.getAcuteDispensingRule().getRemarks()) {
          if (!ValidationUtils.isBlank(msg)) {
            msgs.add(msg);
          }
        }
      }
      if (this.getChronicDispensingRule() != null) {
        for (String msg : this.getChronicDispensingRule().getRemarks()) {
          if (!ValidationUtils.isBlank(msg)) {
            msgs.add(msg);
          }
        }
      }
      addRemarks(PlaceOfService.ROOMS);
      addRemarks(PlaceOfService.HOSPITAL);
      addRemarks(PlaceOfService.DAY_CLINIC);
    }
    return msgs.toArray(new String[msgs.size()]);
  }

  /**
   * Adds this place's consultation remarks before its procedure remarks.
   */
  private void addRemarks(PlaceOfService service) {
    addRemarks(service, this.getConsultationRule(service));
    addRemarks(service, this.getProcedureRule(service));
  }

  /**
   * Doubles single quotes so the value can sit inside a quoted SQL literal; null passes through.
   */
  private static String escapeLiteral(String value) {
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Skips a null rule and blank messages, and prefixes the rest with the place's enum name and " :
   * ".
   */
  private void addRemarks(PlaceOfService service, ProcedureRule procedureRule) {
    if (procedureRule != null) {
      for (String msg : procedureRule.getRemarks()) {
        if (!ValidationUtils.isBlank(msg)) {
          msgs.add(service.toString() + " : " + msg);
        }
      }
    }
  }
}
