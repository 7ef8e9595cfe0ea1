package za.co.galdafen.dispensing;

import za.co.galdafen.data.Medicine;

/**
 * The base interface for medicine rules.
 *
 */
public interface MedicineRule {


    /**
     * Checks if the supplied medicine is excluded, whether it has been set up or not.
     *
     * @param medicine The medicine to check.
     *
     * @return <code>true</code> if the medicine is excluded.
     */
    public boolean isMedicineExcluded(Medicine medicine);

    /**
     * Checks if the supplied product is excluded, whether it has been set up or not.
     *
     * @param nappi The NAPPI of the medicine to check.
     *
     * @return <code>true</code> if the product is excluded.
     *
     * @see #isMedicineExcluded(za.co.galdafen.data.Medicine)
     */
    public boolean isMedicineExcluded(String nappi);

    /**
     * Checks if the supplied product is in the formulary, whether it has been set up or not.
     *
     * @param medicine The medicine to check.
     *
     * @return <code>true</code> if the medicine is in the formulary.
     */
    public boolean isInFormulary(Medicine medicine);

    /**
     * Checks if the supplied product is in the formulary, whether it has been set up or not.
     *
     * @param nappi The NAPPI of the product to check.
     *
     * @return <code>true</code> if the product is in the formulary.
     *
     * @see #isInFormulary(za.co.galdafen.data.Medicine)
     */
    public boolean isInFormulary(String nappi);


    /**
     * The price-list used for the company referencing prices.
     *
     * @return The name of the medicine price-list used as the referencing price-list.
     */
    public String getReferencePriceList();

    /**
     * Returns the default/base price which should be set for the medicine with the
     * supplied volume.
     *
     * @param medicine The medicine whose base price is required.
     * @param volume The volume ordered.
     *
     * @return The default price.
     */
    public double getStandardPrice(Medicine medicine, double volume);

    /**
     * Returns the referencing price which should be used for the medicine with the
     * supplied volume.
     *
     * @param medicine The medicine whose reference price is required.
     * @param volume The volume ordered.
     *
     * @return The referencing price.
     */
    public double getReferencePrice(Medicine medicine, double volume);

}
