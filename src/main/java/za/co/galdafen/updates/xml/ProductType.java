package za.co.galdafen.updates.xml;

/**
 * Kinds of installed product.
 */
public enum ProductType {
    /**
     * Constant names are matched against the type attribute of stored records, so renaming one
     * stops existing records matching.
     */
    DATABASE
}
