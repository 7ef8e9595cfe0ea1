/*
 * Fallback consultation rule with no levies and no discount, and it reads nothing from rows; its
 * medical aid contribution is capped by the option's default consultation fee.
 */
package za.co.galdafen.billing;

import za.co.galdafen.medicalaids.Option;

public class DefaultConsultationRule extends ConsultationRule {

    public DefaultConsultationRule(Option option) {
        super(option);
    }

    @Override
    protected double getLevies(double price) {
        return 0;
    }

    @Override
    public double getMedicalAidContribution(BillItem billItem) {
        // Capped at the option's default consultation fee and the item price
        if (Double.isNaN(this.consultationPrice)) {
            return 0.0;
        }
        // For example, a fee of 500, an item price of 450 and an inherited contribution of 480
        // give 450.
        return Math.min(this.consultationPrice, Math.min(billItem.getPrice(), super.getMedicalAidContribution(billItem)));
    }

    @Override
    public double getItemLevies(double amount) {
        return 0d;
    }

    @Override
    protected boolean levyPercentages() {
        return false;
    }
    
    @Override
    public void readFromArray(Object[] data) {
    }

    @Override
    public double getDiscount(double price) {
        return 0;
    }
}
