/*
 * Loads a medical aid option's acute or chronic dispensing rule from a cached query and prices
 * medicines against it. The static factories pick a subclass from the option type and fill it from
 * the first result row, read in fixed column order. When no row comes back or the query throws,
 * they fall back to a private or workmen's-compensation rule that gets the default fee codes. The
 * loaded pairs of amount and percentage vectors drive the levy, discount and co-payment methods.
 * The three fee codes choose the dispensing fee tables behind the standard, reference and medical
 * aid prices. The exclusion, formulary and co-payment queries take the option code and claimType
 * as parameters.
 */
package za.co.galdafen.dispensing;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.MaterialBillItem;
import za.co.galdafen.billing.MedicalAidRule;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * Rule to determine dispensing and professional fees that will be billed to a
 * medical aid
 */
@Copyright("2004-2008 Acme Pharma Systems. All rights reserved")
public class DispensingRule extends MedicalAidRule implements MedicineRule {
  private static final Logger LOG = Logger.getLogger(DispensingRule.class
          .getName());
  /**
   * Benefit type codes passed as claimType to the lookup queries: one for acute claims, one for
   * chronic claims.
   */
  private static final String BENEFIT_TYPE_ACUTE = "10";
  private static final String BENEFIT_TYPE_CHRONIC = "11";

  protected double discountPercent = 0.0;
  /**
   * Each pair of vectors stays index-aligned: an entry holds either a fixed amount or a
   * percentage, and the other vector gets 0 at the same index.
   */
  protected Vector<Double> scriptItemLevyAmounts;
  protected Vector<Double> scriptItemLevyPercentages;

  protected Vector<Double> professionalItemFeeAmounts;
  protected Vector<Double> professionalItemFeePercentages;

  protected Vector<Double> scriptFeeAmounts;
  protected Vector<Double> scriptFeePercentages;

  private String ethicalFeeCode;
  private String consumableFeeCode; // For non-ethical medicines
  private String ethicalMaterialsFeeCode; // For ethical medicines billed as materials
  protected String claimType;
  protected Option option;
  protected boolean levyAfterDiscount = false;
  private boolean applyCopayments = false;

  private double settlementDiscountAmount;
  private double settlementDiscountPercent;
  private String referencePriceList;
  private String remarkCode;

  public static final DispensingRule getAcuteDispensingRuleForOption(
          Option option) {
    return createDispensingRule(option, BENEFIT_TYPE_ACUTE);
  }

  public static final DispensingRule getChronicDispensingRuleForOption(
          Option option) {
    return createDispensingRule(option, BENEFIT_TYPE_CHRONIC);
  }

  /**
   * The option type decides the subclass only when a row is found. Private, company and
   * insurance-medical options map to PrivateDispensingRule, workmen's-compensation options to
   * WCADispensingRule, and all others to this class.
   */
  private static DispensingRule createDispensingRule(Option option,
                                                     String claimType) {
    DispensingRule rule = null;
    String sql = Strings.formatString("Option.GetDispensingRule",
            SQLUtils.valueToParam(option.getCode()), SQLUtils
            .valueToParam(claimType));

    try {
      Object[][] data = CacheManager.executeQuery(sql);
      if (data.length > 0) {
        if (option.isPrivate() || option.isCompany()
                || option.isInsuranceMedical()) {
          rule = new PrivateDispensingRule(option);
        } else if (option.isWorkmansComp()) {
          rule = getWCADispensingRule(option);
        } else {
          rule = new DispensingRule(option);
        }
        // Only the first row is used, even if the query returns several.
        rule.readFromArray(data[0]);
      }
    } catch (CacheException e) {
      LogUtils.logException(LOG, e);
    }

    // claimType and option are set after readFromArray, so the loaded rule answers later queries
    // for the benefit type it was fetched with.
    if (rule != null) {
      rule.claimType = claimType;
      rule.option = option;
    } else {
      // Fallback when no row was found or the cache query threw. The new rule has no fee codes
      // yet, so the three checks below put in the configured defaults.
      if (option.isWorkmansComp()) {
        rule = getWCADispensingRule(option);
      } else {
        rule = getPrivateDispensingRule(option);
      }
      if (rule.ethicalFeeCode == null || rule.ethicalFeeCode.trim().length() < 1) {
        rule.ethicalFeeCode = Strings.getString("EthicalFeeCode");
      }
      if (rule.consumableFeeCode == null
              || rule.consumableFeeCode.trim().length() < 1) {
        rule.consumableFeeCode = Strings.getString("ConsumableFeeCode");
      }
      if (rule.ethicalMaterialsFeeCode == null
              || rule.ethicalMaterialsFeeCode.trim().length() < 1) {
        rule.ethicalMaterialsFeeCode = Strings
                .getString("EthicalMaterialsFeeCode");
      }
    }

    return rule;
  }

  private static DispensingRule getPrivateDispensingRule(Option option) {
    return new PrivateDispensingRule(option);
  }

  private static DispensingRule getWCADispensingRule(Option option) {
    return new WCADispensingRule(option);
  }

  /**
   * Reads columns strictly in position order through the running index i, so the order of these
   * calls must match the column order of the "Option.GetDispensingRule" query. Every add* call
   * appends one entry to its paired vectors, so three levy columns give three script levies and
   * two columns give two item levies. Any read that throws stops the load before loaded is set.
   */
  private void readFromArray(Object[] arr) {
    levyAmounts = new Vector<Double>();
    levyPercentages = new Vector<Double>();
    scriptItemLevyAmounts = new Vector<Double>();
    scriptItemLevyPercentages = new Vector<Double>();
    scriptFeeAmounts = new Vector<Double>();
    scriptFeePercentages = new Vector<Double>();
    professionalItemFeeAmounts = new Vector<Double>();
    professionalItemFeePercentages = new Vector<Double>();

    int i = 0;
    code = SQLUtils.fieldToString(arr[i++]);
    setDiscount(SQLUtils.fieldToString(arr[i++]));
    addLevy(SQLUtils.fieldToString(arr[i++]).trim());
    addLevy(SQLUtils.fieldToString(arr[i++]).trim());
    addLevy(SQLUtils.fieldToString(arr[i++]).trim());
    addScriptItemLevy(SQLUtils.fieldToString(arr[i++]).trim());
    addScriptItemLevy(SQLUtils.fieldToString(arr[i++]).trim());
    maximumLevy = SQLUtils.fieldToDouble(arr[i++]);
    minimumLevy = SQLUtils.fieldToDouble(arr[i++]);
    levyAfterDiscount = SQLUtils.fieldToBoolean(arr[i++]);
    addProfessionalItemFee(SQLUtils.fieldToString(arr[i++]).trim());
    addProfessionalItemFee(SQLUtils.fieldToString(arr[i++]).trim());
    addScriptFee(SQLUtils.fieldToString(arr[i++]).trim());
    addScriptFee(SQLUtils.fieldToString(arr[i++]).trim());

    setSettlementDiscount(SQLUtils.fieldToString(arr[i++]).trim());
    // Skipped so that the later columns keep their positions.
    i++; // Column not used
    description = SQLUtils.fieldToString(arr[i++]);
    remarkCode = SQLUtils.fieldToString(arr[i++]);
    preferedProvider = SQLUtils.fieldToBoolean(arr[i++]);
    setNonProviderLevy(arr[i++].toString());

    applyCopayments = SQLUtils.fieldToBoolean(arr[i++]);
    ethicalFeeCode = SQLUtils.fieldToString(arr[i++]);
    if (ethicalFeeCode == null || ethicalFeeCode.trim().length() < 1) {
      ethicalFeeCode = Strings.getString("EthicalFeeCode");
    }
    consumableFeeCode = SQLUtils.fieldToString(arr[i++]);
    if (consumableFeeCode == null || consumableFeeCode.trim().length() < 1) {
      consumableFeeCode = Strings.getString("ConsumableFeeCode");
    }
    ethicalMaterialsFeeCode = SQLUtils.fieldToString(arr[i++]);
    if (ethicalMaterialsFeeCode == null
            || ethicalMaterialsFeeCode.trim().length() < 1) {
      ethicalMaterialsFeeCode = Strings.getString("EthicalMaterialsFeeCode");
    }

    referencePriceList = SQLUtils.fieldToString(arr[i++]);
    // This read and the next use the SQLUtils in za.co.galdafen.utils rather than the imported
    // core.old one.
    rem1Code = za.co.galdafen.utils.SQLUtils.fieldToString(arr[i++]);
    rem2Code = za.co.galdafen.utils.SQLUtils.fieldToString(arr[i++]);
    loaded = true;
  }

  /**
   * A trailing "%" makes the value a percentage, so "5%" adds percentage 5 and amount 0, while
   * "12.50" adds amount 12.5 and percentage 0.
   */
  protected void addScriptItemLevy(String value) {
    if (value.endsWith("%")) {
      // Percentage value
      scriptItemLevyPercentages.add(Double.valueOf(value.substring(0,
              value.length() - 1).trim()));
      scriptItemLevyAmounts.add(new Double(0.0));
    } else {
      scriptItemLevyAmounts.add(Double.valueOf(value));
      scriptItemLevyPercentages.add(new Double(0.0));
    }
  }

  /**
   * Unlike the other add methods, a blank value adds nothing. Fixed amounts go through
   * Utils.stringToDecimal rather than Double.valueOf.
   */
  protected void addProfessionalItemFee(String value) {
    if (value.endsWith("%")) {
      // Percentage value
      professionalItemFeePercentages.add(Double.valueOf(value.substring(0,
              value.length() - 1).trim()));
      professionalItemFeeAmounts.add(new Double(0.0));
    } else if (value.length() > 0) {
      try {
        professionalItemFeeAmounts
                .add(Double.valueOf(Utils.stringToDecimal(value)));
      } catch (ParseException e) {
        LogUtils.logException(LOG, e);
      }
      professionalItemFeePercentages.add(new Double(0.0));
    }
  }

  protected void addScriptFee(String value) {
    if (value.endsWith("%")) {
      // Percentage value
      scriptFeePercentages.add(Double.valueOf(value.substring(0,
              value.length() - 1).trim()));
      scriptFeeAmounts.add(new Double(0.0));
    } else {
      scriptFeeAmounts.add(Double.valueOf(value));
      scriptFeePercentages.add(new Double(0.0));
    }
  }

  /**
   * With or without a "%", the number is stored as a percentage, so "7%" and "7" both give 7. A
   * blank or unparseable value leaves the earlier discount in place.
   */
  private void setDiscount(String value) {
    if (!ValidationUtils.isBlank(value)) {
      int pos = value.indexOf('%');
      try {
        if (pos >= 0) {
          discountPercent = Double.parseDouble(value.substring(0, pos));
        } else {
          discountPercent = Double.parseDouble(value);
        }
      } catch (NumberFormatException e) {
        LogUtils.logException(LOG, e);
      }
    }
  }

  /**
   * A "%" makes the value a percentage, otherwise it is a fixed amount. Only one of the two fields
   * is set per call.
   */
  private void setSettlementDiscount(String value) {
    if (!ValidationUtils.isBlank(value)) {
      int pos = value.indexOf('%');
      try {
        if (pos >= 0) {
          settlementDiscountPercent = Double.parseDouble(value.substring(0,
                  pos));
        } else {
          settlementDiscountAmount = Double.parseDouble(value);
        }
      } catch (NumberFormatException e) {
        LogUtils.logException(LOG, e);
      }
    }
  }

  protected DispensingRule(Option option) {
    this.option = option;
  }

  @Override
  protected boolean levyPercentages() {
    return true;
  }

  /**
   * Calculates any discounts payable on the supplied price
   *
   * @param price Price before discount
   */
  @Override
  public double getDiscount(double price) {
    // A rule flagged for preferred providers gives no discount to a practice that is not a
    // preferred provider for this option.
    if (preferedProvider
            && !option.isPracticePreferedProvider()
    ) { // Return zero discount if not prefered provider
      return 0;
    }

    // getDiscount and getItemLevies call each other only in opposite levyAfterDiscount modes, so
    // they cannot recurse endlessly. Here the item levies come off the price before the discount
    // percentage is applied. Example: price 100, levies 10, discount 5% gives 90 × 0.05 = 4.5.
    if (!levyAfterDiscount) {
      // Subtract item levies
      price -= getItemLevies(price);
    }

    return price * (discountPercent / 100.0);
  }

  public double getMaximumLevy() {
    return maximumLevy;
  }

  public double getMinimumLevy() {
    return minimumLevy;
  }

  /**
   * Levies compound: a positive amount is taken as is, otherwise the percentage applies to what is
   * left after the earlier levies. Example: price 100, a 10% levy then a 5.00 levy gives 10 + 5 =
   * 15. The total never exceeds the price.
   */
  public double getScriptLevies(Script script, double price) {
    double result = 0.;

    for (int i = 0; i < levyAmounts.size(); i++) {
      double amount = levyAmounts.get(i).doubleValue();
      double percentage = levyPercentages.get(i).doubleValue();

      result += amount > 0. ? amount : (price - result) * percentage / 100.;
    }

    return Math.min(result, price);
  }

  /**
   * Calculates any item levies payable on the supplied price, not exceeding
   * the price
   *
   * @param price Price (after any discount)
   * @return item levies
   */
  @Override
  public double getItemLevies(double price) {
    // In discount-first mode, the levies are worked out on the discounted price.
    if (levyAfterDiscount) {
      // Subtract discount
      price -= getDiscount(price);
    }

    double result = 0., itemLevies = 0., dispensingFees = 0.;
    for (int i = 0; i < scriptItemLevyAmounts.size(); i++) {
      double amount = scriptItemLevyAmounts.get(i).doubleValue();
      double percentage = scriptItemLevyPercentages.get(i).doubleValue();

      result += amount > 0. ? amount : (price - result) * percentage / 100.;
    }

    // Calculate non provider levies
    if ((referencePriceList.equalsIgnoreCase("MMAP") && description
            .indexOf("MMAP") > -1)
            || option.isPracticePreferedProvider()) {
      // Ignore nonprovider levies - MMAP
    } else {
      result += nonProviderLevyAmt > 0.
              ? nonProviderLevyAmt
              : (price - result) * nonProviderLevyPct / 100.;
    }

    return Math.min(result, price);

  }

  /**
   * The looked-up value decides the result. A "%" text gives that share of the price, so "20%" on
   * 50 gives 10. A fixed value is capped at the price. No row, blank text, a parse failure or a
   * cache error all give 0.
   */
  public double getItemCoPayment(Medicine medicine, double price) {
    String sql = Strings.formatString("DispensingRule.GetItemCoPayment",
            SQLUtils.valueToParam(option.getCode()), SQLUtils
            .valueToParam(claimType), SQLUtils.valueToParam(medicine
            .getCode()));
    Object result = null;
    double value = 0.0;

    try {
      result = CacheManager.executeScalar(sql);
      if (result == null) {
        return value;
      }

      String text = SQLUtils.fieldToString(result).trim();
      if (text.length() > 0) {
        // Contains a value
        if (text.endsWith("%")) {
          // Percentage copayment
          String v = text.substring(0, text.length() - 1);
          try {
            value = price * (Utils.stringToDecimal(v) / 100.);
          } catch (ParseException e) {
            value = 0;
            LogUtils.logException(LOG, e);
          }
        } else {
          // Fixed copayment
          value = SQLUtils.fieldToDouble(result);
          value = Math.min(value, price);
        }
      }
    } catch (CacheException e) {
      LogUtils.logException(LOG, e);
    }

    return value;
  }

  public List<DispensingFee> getEthicalDispensingFees() {
    return DispensingFee.getDispensingFees(ethicalFeeCode);
  }

  public List<DispensingFee> getConsumableDispensingFees() {
    return DispensingFee.getDispensingFees(consumableFeeCode);
  }

  public List<DispensingFee> getEthicalMaterialDispensingFees() {
    return DispensingFee.getDispensingFees(ethicalMaterialsFeeCode);
  }

  /**
   * @see MedicineRule#isMedicineExcluded(Medicine)
   */
  @Override
  public boolean isMedicineExcluded(Medicine medicine) {
    return isMedicineExcluded(medicine.getCode());
  }

  @Override
  public boolean isMedicineExcluded(String code) {
    try {
      PreparedStatement statement = CacheManager.getPreparedStatement(
              "DispensingRule.IsMedicineExcluded", Strings
              .getString("DispensingRule.IsMedicineExcluded"));
      statement.setString(1, option.getCode());
      statement.setString(2, claimType);
      statement.setString(3, code);

      return CacheManager.existsPrepared(statement);

    } catch (CacheException e) {
      LogUtils.logException(LOG, e);
    } catch (SQLException e) {
      LogUtils.logException(LOG, e);
    }

    return false;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isInFormulary(Medicine medicine) {
    return isInFormulary(medicine.getCode());
  }

  @Override
  public boolean isInFormulary(String medicineCode) {
    Object[] params = new Object[]{SQLUtils.valueToParam(option.getCode()),
            SQLUtils.valueToParam(claimType),
            SQLUtils.valueToParam(medicineCode)};

    try {
      return CacheManager.exists(Strings.formatString(
              "DispensingRule.IsInFormulary", params));
    } catch (CacheException e) {
      LogUtils.logException(LOG, e);
      return false;
    }
  }

  /** {@inheritDoc} */
  @Override
  public final double getMedicalAidContribution(BillItem item) {
    return 0.0;
  }

  public double getDiscountPercent() {
    return discountPercent;
  }

  public boolean levyAfterDiscount() {
    return levyAfterDiscount;
  }

  /**
   * Gets the reference price for the supplied medicine. This is the maximum
   * price that will be claimed back from medical aids.
   *
   * @param medicine Medicine
   * @param quantity Quantity
   * @return Reference price
   */
  @Override
  public double getReferencePrice(Medicine medicine, double quantity) {
    // Double.MAX_VALUE means there is no reference price. Otherwise the unit reference price times
    // the quantity, plus the ethical dispensing fee for the schedule, has VAT added and is
    // rounded.
    double result = getMaxUnitCost(medicine);
    if (result != Double.MAX_VALUE) {
      // Add fees and round
      double value = result * quantity;

      value = value + DispensingFee.getDispensingFee(ethicalFeeCode, medicine
              .getSchedule(), value);

      result = Utils.roundDecimalValue(Utils.addVAT(value));
    }

    return result;
  }

  private double getMaxUnitCost(Medicine medicine) {
    double result = Double.MAX_VALUE;
    try {
      if (referencePriceList != null && referencePriceList.length() > 0) {
        result = medicine.getReferencePrice(referencePriceList);
      }
    } catch (CacheException e) {
      LogUtils.logException(LOG, e);
    }

    // A NaN from the price lookup is treated as "no reference price" too.
    return Double.isNaN(result) ? Double.MAX_VALUE : result;
  }

  /**
   * The price is the higher of the standard price and the unit price times quantity plus the
   * option's markup, with VAT added.
   */
  public double getDefaultPrice(Medicine medicine, double quantity,
                                boolean materials) {
    double value = medicine.getUnitPrice() * quantity;
    return Utils.roundDecimalValue(Math.max(getStandardPrice(medicine,
            quantity, materials), Utils.addVAT( value
            + getMinimumFee(value))));
  }

  /**
   * True only for a capitation scheme on a preferred-provider rule with a non-provider levy amount
   * of exactly 100, used by a practice that is not a preferred provider.
   */
  protected boolean isCapitation() {
    return option.getPlan().getScheme().isCapitationScheme() && preferedProvider &&
            nonProviderLevyAmt == 100 && !option.isPracticePreferedProvider();
  }

  public double getStandardPrice(Medicine medicine, double quantity,
                                 boolean ethicalMaterial) {
    double value = medicine.getUnitPrice() * quantity;
    try {
      value += getProfessionalDispensingFee(ethicalMaterial, medicine, value,
              quantity);
    } catch (CacheException e) {
      LOG.severe(e.getLocalizedMessage());
    }

    return Utils.roundDecimalValue(Utils.addVAT(value));
  }

  /**
   * The option's dispensing markup is a percentage of value, and NaN counts as 0. Example: value
   * 200 with a 5% markup gives 10.
   */
  protected double getMinimumFee(double value) {
    double markup = option.getDispensingMarkup();
    if (Double.isNaN(markup)) {
      markup = 0;
    }

    return Utils.roundDecimalValue(value * (markup / 100.0));
  }

  private double getProfessionalDispensingFee(boolean ethicalMaterial,
                                              Medicine medicine, double value, double qty)
          throws CacheException {

    double price = medicine.getUnitPrice() * qty;

    double result = DispensingFee.getDispensingFee(getFeeCode(medicine,
            ethicalMaterial), medicine.getSchedule(), price);
    // An ethical-materials fee of 0 falls back to the ordinary fee code. The retry passes false,
    // so it happens at most once.
    if (result == 0 && ethicalMaterial) {
      // Fall back to the ordinary fee code
      result = getProfessionalDispensingFee(false, medicine, value, qty);
    }

    return result;
  }

  private String getFeeCode(Medicine medicine, boolean ethicalMaterial) {
    // Non-ethical medicines always use the consumable code, whatever the ethicalMaterial flag
    // says.
    if (!medicine.isEthical()) {
      return consumableFeeCode;
    }

    return ethicalMaterial ? ethicalMaterialsFeeCode : ethicalFeeCode;
  }

  public double getMedicalAidPrice(Medicine medicine, double quantity,
                                   boolean ethicalMaterial, boolean applyCapitation) {

    // Under capitation the medical aid pays nothing unless the caller asks for capitation to be
    // applied.
    if (isCapitation() && !applyCapitation)
      return 0;

    double referencePrice = getReferencePrice(medicine, quantity);

    double standardPrice;
    // With no reference price, the standard price stands. Otherwise the aid pays the lower of the
    // two.
    if (referencePrice == Double.MAX_VALUE) {
      standardPrice = getStandardPrice(medicine, quantity, ethicalMaterial);
    } else {
      standardPrice = Math.min(referencePrice, getStandardPrice(medicine, quantity, ethicalMaterial));
    }
    return Utils.roundDecimalValue(standardPrice);
  }

  /**
   * When the option does not allow patient liability, the aid covers the whole item price.
   * Otherwise the savings are clamped to between 0 and the price, so price 80 with savings 100
   * gives 80, and savings -5 gives 0.
   */
  public double getMedicalAidContribution(ScriptItem item, double savings) {
    if (option != null && !option.allowPatientLiable())
      return item.getPrice();
    return Utils.roundDecimalValue((Math.max(0, Math.min(item.getPrice(),
            savings))));
  }

  public double getMedicalAidContribution(MaterialBillItem item, double savings) {
    if (option != null && !option.allowPatientLiable())
      return item.getPrice();
    return Utils.roundDecimalValue(Math.max(0, Math.min(item.getPrice(),
            savings)));
  }

  /** {@inheritDoc} */
  @Override
  public double getStandardPrice(Medicine medicine, double quantity) {
    // Passing !isEthical means ethical medicines take the ordinary ethical fee code here, never
    // the materials code.
    return getStandardPrice(medicine, quantity, !medicine.isEthical());
  }

  /** {@inheritDoc} */
  @Override
  public String getReferencePriceList() {
    return this.referencePriceList;
  }

  /** {@inheritDoc} */
  @Override
  public String[] getRemarks() {
    // Slots are fixed: the rule's remark first, then rem1Code, then rem2Code.
    String[] result = new String[3];

    result[0] = getRemark(remarkCode);
    result[1] = getRemark(rem1Code);
    result[2] = getRemark(rem2Code);

    return result;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Equality and hashing use only the option, so the acute and chronic rules of one option
    // compare equal.
    result = prime * result + ((option == null) ? 0 : option.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    final DispensingRule other = (DispensingRule) obj;
    if (option == null) {
      if (other.option != null)
        return false;
    } else if (!option.equals(other.option))
      return false;
    return true;
  }
}
