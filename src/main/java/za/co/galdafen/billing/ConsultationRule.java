/*
 * Picks and prices the medical aid rule for consultation items. getConsultationRuleForOption
 * chooses a private rule, a servicing rule read from the cache, or a default rule, and then writes
 * the option's default consultation and hospital visit fees onto it. An item's price comes from a
 * user defined price, then a contract price, then the static getConsultationPrice chain. That
 * chain tries the option's procedure prices, the option's default fees, the optcons price, a
 * discipline query for the STANDARD* rate, and finally the option or procedure price list.
 */
package za.co.galdafen.billing;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.Funder;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.PracticeType;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Medical aid rule for consultation items. The two static rules are shared across calls until
 * clearCache() resets them or, for the default rule, another option asks for it; every other
 * lookup builds a fresh instance.
 */
public class ConsultationRule extends ProcedureRule {

    /**
     * Shared only for the private option itself; other private or company options get a new
     * instance on each call.
     */
    private static PrivateConsultationRule privateRule = null;
    /**
     * Shared default rule, rebuilt whenever a different Option object asks for it.
     */
    private static DefaultConsultationRule defaultRule = null;
    /**
     * NaN until getConsultationRuleForOption copies in the option's default consultation fee;
     * DefaultConsultationRule reads it to cap contributions.
     */
    protected double consultationPrice = Double.NaN;
    private double hospitalVisitPrice = Double.NaN;
     

    public ConsultationRule(Option option) {
        super(option);
    }

    /**
     * For overriding.
     * default implementation follows the consultation levy setting
     * 
     * @return whether percentage levies apply
     */
    @Override
    protected boolean levyPercentages() {
        // Percentage levies follow the same consultation levy flag that shouldLevy returns.
        return levyConsultations;
    }
        
    @Override
    public double getItemLevies(double price) {
        // Item levies are the plain levy calculation on the price; DefaultConsultationRule
        // overrides this to zero.
        return getLevies(price);
    }
    
    /**
     * get the consultation rule for the given patient option and place of service
     * 
     * @param option
     * @param placeOfService
     * @return the matching rule, falling back to the default rule
     */
    public static ConsultationRule getConsultationRuleForOption(Option option, PlaceOfService placeOfService) throws IOException {
        ConsultationRule rule = null;

        // getPrivateRule always returns a rule, so private and company options never reach the
        // servicing lookups below.
        if (option.isPrivate() || option.isCompany()) {
            rule = getPrivateRule(option);
        }
        if (rule == null) {
            // In hospital the hospital servicing rule is tried first, and the specialist or GP
            // servicing rule, chosen by practice type, comes next.
            if (placeOfService.equals(PlaceOfService.HOSPITAL)) {
                rule = getRule(option, Strings.getString("Option.Hospital"));
            }
            if (rule == null) {
                rule = getRule(option, Strings.getString(Practice.getInstance().isSpecialist() ? "Option.SpecialistConsultsandProcedures" : "Option.GPConsultsandProcedures"));
            }
        }

        if (rule == null) {
            rule = getDefaultRule(option);
        }
        // These writes also land on the shared private and default rules, so each call overwrites
        // the fees that earlier callers of the same instance see.
        rule.consultationPrice = option.getDefaultConsultationFee();
        rule.hospitalVisitPrice = option.getDefaultHospitalVisitFee();
        return rule;
    }

    private static ConsultationRule getRule(Option option, String servicing) throws CacheException {
        ConsultationRule rule = null;
        String optionCode = option.getCode();
        // When several rows match the option code and servicing name, only the first is used; no
        // row gives null and the caller falls through to the next choice.
        Object[][] data = CacheManager.executeQuery(Strings.formatString("Option.GetServiceRule", SQLUtils.valueToParam(optionCode), SQLUtils.valueToParam(servicing)));

        if (data.length > 0) {
            rule = new ConsultationRule(option);
            rule.readFromArray(data[0]);
        }
        return rule;
    }

    @Override
    public double getDefaultPrice(ProcedureBillItem item) {
        // The account's own consultation fee wins when the item carries the account's consultation
        // code and that fee is set.
        if (item != null && item.getBill() != null && item.getBill().getAccount() != null) {
            Account account = item.getBill().getAccount();
            String consultationCode = account.getConsultationCode();
            if (consultationCode != null) {
                double consultationFee = account.getConsultationFee();

                if (consultationCode.equals(item.getCode()) && !Double.isNaN(consultationFee)) {
                    return consultationFee;
                }
            }
        }
        double price = getDefaultPrice(item, false);

        // A price already set on the item is kept when it is higher than the computed default:
        // computed 350 and set 400 gives 400, but set 300 gives 350.
        if (item.isPriceSet() && item.getPrice() > price) {
            price = item.getPrice();
        }
        return price;
    }

    @Override
    public double getMedicalAidPrice(ProcedureBillItem item) {
        return getDefaultPrice(item, true);
    }

    private double getDefaultPrice(ProcedureBillItem item, boolean forMedicalAid) {
        double price;

        // A user defined price for the bill's charge rate skips the contract check; without one, a
        // contract price accepted by hasProviderGotContract is returned as is, with no markup.
        price = getUserDefinedPrice(item, item.getBill().getChargeRate());
        if (Double.isNaN(price)) {
            ContractRule contractRule = item.getContractRule();

            if (hasProviderGotContract(contractRule)) {
                return contractRule.getPrice();
            }
        }

        Bill bill = item.getBill();
        String chargeRate = bill.getChargeRate();
        String defaultChargeRate = bill.getDefaultChargeRate();
        Date date = item.getBill().getDateOfService();
        PlaceOfService place = item.getBill().getPlaceOfService();
        // A user defined price found above is returned; otherwise, when no contract applies, the
        // price is recomputed from the consultation price chain.
        if (Double.isNaN(price)) {
            price = getConsultationPrice(forMedicalAid, item.getProcedure(), date, place, chargeRate, defaultChargeRate);
        }
        return price;
    }
      
    private double getConsultationPrice(boolean forMedicalAid, Procedure procedure, Date dateOfConsult, PlaceOfService placeOfService, String chargeRate, String defaultChargeRate) {
        return getConsultationPrice(option, forMedicalAid, procedure, dateOfConsult, placeOfService, chargeRate, defaultChargeRate);
    }

    /**
     * get the consultation price of a procedure for the given funder.
     * 
     * @param funder
     * @param forMedicalAid
     * @param procedure
     * @param dateOfConsult
     * @param placeOfService
     * @param chargeRate
     * @param defaultChargeRate
     * @return the price, or 0 when there is no procedure
     */
    public static double getConsultationPrice(Funder funder, boolean forMedicalAid, Procedure procedure, Date dateOfConsult, PlaceOfService placeOfService, String chargeRate, String defaultChargeRate) {
        if (procedure == null) {
            return 0.0d;
        }
        
        // The default charge rate is used only for a medical aid price when useCustomChargeRate
        // rejects the bill's rate; otherwise the bill's own charge rate prices the item.
        boolean bUseOptionChargeRate = (forMedicalAid && !useCustomChargeRate(chargeRate, defaultChargeRate));
        
        String priceChargeRate = bUseOptionChargeRate ? defaultChargeRate : chargeRate;
        String sourceList = procedure.getSourceList();
        String procedureCode = procedure.getCode();
        Double price;
        
        // Only an Option has a procedure price list here; other funder types start at NaN and go
        // straight to the fee fallbacks.
        if (funder instanceof Option) {
            price = ProcedurePrice.getPriceForProcedure((Option) funder, sourceList, priceChargeRate, procedureCode);
        } else {
            price = Double.NaN;
        }
        PracticeType practiceType = Practice.getInstance().getType();
        double defaultConsultationFee = funder.getDefaultConsultationFee();
        double hospitalVisitPrice = funder.getDefaultHospitalVisitFee();

        if (Double.isNaN(price)) {
            // The default consultation fee covers standard consultation codes and the practice's
            // default code; the hospital visit check runs after it, so its fee wins for a code
            // that matches both.
            if (!Double.isNaN(defaultConsultationFee) && (practiceType.isStandardConsultationCode(procedureCode) || procedureCode.equals(Practice.getInstance().getDefaultConsultationCode()))) {
                price = defaultConsultationFee;
            }
            if (practiceType.isStandardHospitalVisit(procedureCode) && !Double.isNaN(hospitalVisitPrice)) {
                price = hospitalVisitPrice;
            }
        }
        if (Double.isNaN(price)) {
            try {
                // Markup is a percentage whose increment is rounded and added: 400 with a markup
                // of 10 gives 400 + 40 = 440. A cache or SQL error is logged and leaves the price
                // NaN for the next step.
                price = getOptconsPrice(funder, dateOfConsult, placeOfService, priceChargeRate, sourceList, procedureCode, null, Procedure.ProcedureUsage.PROCEDURE);
                if (!Double.isNaN(price)) {
                    double procMarkup = funder.getProcedureMarkup();
                    if (!Double.isNaN(procMarkup)) {
                        price += Utils.roundDecimalValue(price * (procMarkup / 100));
                    }
                }
            } catch (CacheException ce) {
                LogUtils.logException(ce);
            } catch (SQLException se) {
                LogUtils.logException(se);
            }
        }
        if (Double.isNaN(price)) {
            Object value = null;
            // The discipline query runs only for the STANDARD* charge rate and matches the
            // practice discipline, the procedure code and the consult date.
            if (priceChargeRate.equals("STANDARD*")) {
                String disciplineParam = SQLUtils.valueToParam(Practice.getInstance().getType().getDiscipline());
                String codeParam = SQLUtils.valueToParam(procedureCode);
                String dateParam = SQLUtils.valueToParam(dateOfConsult);
                String sql = Strings.formatString("ConsultationRule.GetConsultationPrice", disciplineParam, codeParam, dateParam);

                try {
                    value = CacheManager.executeScalar(sql);
                } catch (CacheException e) {
                    LogUtils.logException(e);
                }
            }
            if (value != null) {
                // A value that is found gives way to the option's default consultation fee when
                // that fee is set; otherwise it is passed through Utils.roundValue with 1. No
                // markup is added on this path.
                price = Double.isNaN(defaultConsultationFee) ? Utils.roundValue(SQLUtils.fieldToDecimal(value), 1) : defaultConsultationFee;
            } else {
                // The option's price list is tried first, then the procedure's own price for the
                // charge rate, date and place of service ordinal; markup applies to either result.
                price = funder instanceof Option ? ((Option)funder).getProcedurePrice(procedure, priceChargeRate) : Double.NaN;
                if (Double.isNaN(price)) {
                    price = procedure.getPrice(priceChargeRate, 0, dateOfConsult, placeOfService.ordinal());
                }
                double procMarkup = funder.getProcedureMarkup();
                if (!Double.isNaN(procMarkup)) {
                    price += Utils.roundDecimalValue(price * (procMarkup / 100));
                }
            }
        } 

        return price;
    }

    /**
     * get the consultation rule to be used by private and company accounts
     * 
     * @return ConsultationRule object
     */
    public static ConsultationRule getPrivateRule(Option option) {
        // Codes are compared, not objects, so every option with the private option's code shares
        // the cached rule, which keeps the Option it was first built with.
        if (!option.getCode().equals(Option.getPrivateOption().getCode())) {
            return new PrivateConsultationRule(option);
        } else {
            if (privateRule == null) {
                privateRule = new PrivateConsultationRule(option);
            }
        }
        return privateRule;
    }

    private static ConsultationRule getDefaultRule(Option option) {
        // The comparison is by reference, so an equal but distinct Option object still rebuilds
        // the rule.
        if (defaultRule == null || defaultRule.option != option) {
            defaultRule = new DefaultConsultationRule(option);
        }
        return defaultRule;
    }

    @Override
    public void readFromArray(Object[] data) {
        super.readFromArray(data);
    }

    public static void clearCache() {
        privateRule = null;
        defaultRule = null;
    }

    @Override
    double getProcedurePrice(ProcedureBillItem procBillItem) {
        // The item's standard procedure price plus the option's procedure markup, when set, added
        // as the same rounded percentage.
        double price = procBillItem.getStandardProcedurePrice();
        double procMarkup = this.option.getProcedureMarkup();
        
        if (!Double.isNaN(procMarkup)) {
            price += Utils.roundDecimalValue(price * (procMarkup / 100));
        }
        return price;
    }

    @Override
    protected boolean shouldLevy() {
        return levyConsultations;
    }
}
