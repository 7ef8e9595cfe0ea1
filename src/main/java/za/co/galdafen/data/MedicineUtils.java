/*
 * Prices one standard dispensing quantity of a medicine under a bill's medical aid option and
 * grades how the standard price compares with the medical aid price. Every price method goes
 * through getDispensingRule, which picks the acute or chronic rule of the bill's option, or of the
 * private option when there is no bill or option.
 */
package za.co.galdafen.data;

import javax.swing.ImageIcon;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.dispensing.DefaultMedicineDescriptorExtrasProvider;
import za.co.galdafen.dispensing.DispensingRule;
import za.co.galdafen.medicalaids.Option;

public class MedicineUtils {

	private static ImageIcon[] icons;
	private final static int ICON_OFFSET = 4;

	/**
	 * A positive result means the standard price is above the medical aid price.
	 */
	public static Double getPriceDifference(Medicine med, Bill bill, int period){
		return getStandardPrice(med, bill, period) - getMedAidPrice(med, bill, period);
	}

	public static Double getStandardPrice(Medicine med, Bill bill, int period) {
		return getDispensingRule(bill, period).getStandardPrice(med, med.getStandardDispensingQty(), false);
	}

	public static Double getMedAidPrice(Medicine med, Bill bill, int period) {
		// The authorised flag is passed as true only when a bill exists and is authorised.
		return getDispensingRule(bill, period).getMedicalAidPrice(med, med.getStandardDispensingQty(), false, (bill != null) && bill.isAuthorised());
	}

	public static DispensingRule getDispensingRule(Bill bill, int period) {
		DispensingRule rule;

		Option option = (bill == null) || (bill.getMedicalAidOption()==null) ? Option.getPrivateOption() : bill.getMedicalAidOption();
		// 0 = acute, 1 = chronic
		switch (period) {
			case 0:
				rule = option.getAcuteDispensingRule();
				break;
			case 1:
				rule = option.getChronicDispensingRule();
				break;
			default:
				rule = null;
		}
		return rule;
	}
	
	

	public static DefaultMedicineDescriptorExtrasProvider.PriceLevel getPriceRating(Medicine med, Bill bill, int period) {
		Double medAidPrice = getMedAidPrice(med, bill, period); 				
		Double rating = getStandardPrice(med, bill, period) - medAidPrice ;

		DefaultMedicineDescriptorExtrasProvider.PriceLevel l;

		// The small offsets form a band of about one cent around zero for NORMAL. For example,
		// standard 55 minus medical aid 50 gives 5, which is HIGH, and a difference of minus 12
		// gives VERY_LOW.
		if (rating > 10.001) {
			l = DefaultMedicineDescriptorExtrasProvider.PriceLevel.VERY_HIGH;
		} else if (rating > 0.001) {
			l = DefaultMedicineDescriptorExtrasProvider.PriceLevel.HIGH;
		} else if (rating > -0.001) {
			l = DefaultMedicineDescriptorExtrasProvider.PriceLevel.NORMAL;
		} else if (rating > -10.001) {
			l = DefaultMedicineDescriptorExtrasProvider.PriceLevel.LOW;
		} else {
			l = DefaultMedicineDescriptorExtrasProvider.PriceLevel.VERY_LOW;
		}
		return l;
	}
}
