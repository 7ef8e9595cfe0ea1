package za.co.galdafen.utils.license;

import za.co.galdafen.utils.validation.ValidationException;

/**
 * The licence of a product. No licence is installed on this machine: there is no licence store
 * here, so {@link #getLicense(String)} finds none for any product, and a licence could never be
 * validated.
 */
public final class License
{
    private final String product;

    private License(String product)
    {
        this.product = product;
    }

    /**
     * @return the licence of the product, or <code>null</code> when it has none (always, on this
     *         machine).
     */
    public static License getLicense(String product)
    {
        // There is no licence store, so every product, a null one included, yields null.
        return null;
    }

    /**
     * @throws ValidationException when the licence is not valid for the product.
     */
    public void validate(String name) throws ValidationException
    {
        // This always throws. A null name falls back to the product in the message, and the
        // exception carries no validation result.
        throw new ValidationException("The license for " + (name == null ? product : name) + " cannot be verified.");
    }

    /**
     * @return the days until the licence expires.
     */
    public int getDaysLeft()
    {
        // This is always 0.
        return 0;
    }
}
