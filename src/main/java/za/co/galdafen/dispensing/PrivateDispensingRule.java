/*
 * Prices medicine for a patient-liable private option, where the medical aid pays nothing:
 * discounts, levies, co-payments, medical aid price and contribution are all zero, every product
 * counts as in the formulary and none is excluded. The only real calculation is the default price.
 * It comes from the unit price, the minimum fee and VAT, and is never below the standard price. It
 * drops to zero when the option is treated as capitation.
 */
package za.co.galdafen.dispensing;

import za.co.galdafen.data.Material;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.utils.Utils;

/**
 * Dispensing rules for Private practices.
 *
 */
final class PrivateDispensingRule extends DispensingRule {
    /**
     * Without an argument the rule is built for the practice's private option, taken from Option.
     */
    public PrivateDispensingRule() {
        super(Option.getPrivateOption());
    }

    public PrivateDispensingRule(Option option) {
        super(option);
    }

    @Override
    public double getDiscount(double cost) {
        return 0.f;
    }

    @Override
    public double getDiscountPercent() {
        return 0.f;
    }

    public double getItemCoPaymentPct(Medicine medicine) {
        return 0.f;
    }

    public double getDefaultPrice(Material medicine, double quantity) {
        // Zero under capitation; otherwise the price comes from the three-argument overload with
        // the price-level flag set to true.
        return isCapitation() ? 0.f : getDefaultPrice(medicine, quantity, true);
    }

    @Override
    public double getDefaultPrice(Medicine medicine, double quantity, boolean priceLevel) {
        // Under capitation the patient is charged nothing, so no fee or VAT is worked out.
        if(isCapitation()) return 0.f;

        // Cost is unit price times quantity, the minimum fee for that cost is added, then VAT; for
        // example a unit price of 2.50 and quantity 10 give a cost of 25.0 before fee and VAT.
        double	cost		= medicine.getUnitPrice()*quantity,
                fee			= cost + getMinimumFee(cost),
                tax			= Utils.addVAT(fee);

        // Taking the maximum means the rounded price never falls below the standard price for the
        // same quantity and price-level flag.
        return Utils.roundDecimalValue(Math.max(getStandardPrice(medicine, quantity, priceLevel), tax));
    }

    @Override
    public double getItemLevies(double cost) {
        return 0.f;
    }

    @Override
    public double getMaximumLevy() {
        return 0.f;
    }

    @Override
    public double getMinimumLevy() {
        return 0.f;
    }

    @Override
    public double getScriptLevies(Script script, double levyBasketCost) {
        return 0.f;
    }

    @Override
    public boolean isInFormulary(Medicine medicine) {
        return true;
    }

    @Override
    public boolean isInFormulary(String nappi) {
        return true;
    }

    @Override
    public boolean isMedicineExcluded(Medicine medicine) {
        return false;
    }

    @Override
    public boolean isMedicineExcluded(String nappi) {
        return false;
    }

    public boolean isMmapRequired() {
        return false;
    }

    public boolean isMplRequired() {
        return false;
    }

    @Override
    public boolean isCapitation() {
        // A preferred-provider practice is never on capitation; otherwise the scheme of the
        // option's plan decides.
        return option.isPracticePreferedProvider() ? false : option.getPlan().getScheme().isCapitationScheme();
    }

    @Override
    public boolean levyAfterDiscount() {
        return false;
    }

    @Override
    protected boolean levyPercentages() {
        return false;
    }

    @Override
    public double getItemCoPayment(Medicine medicine, double quantity) {
        return 0.f;
    }


    @Override
    public double getMedicalAidPrice(Medicine medicine, double quantity, boolean vat, boolean fee) {
        // The medical aid pays nothing under this rule, so its price is zero whatever the VAT and
        // fee flags.
        return 0.f;
    }

    @Override
    public String getDescription() {
        return "Patient Liable";
    }

    @Override
    public double getMedicalAidContribution(ScriptItem item, double amount) {
        return 0.f;
    }
}
