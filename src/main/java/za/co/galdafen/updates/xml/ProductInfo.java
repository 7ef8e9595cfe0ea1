package za.co.galdafen.updates.xml;

/**
 * What is installed of one product: id, version text and build number.
 */
public class ProductInfo {

    private final String productId;
    private final String version;
    /**
     * This is null when the build attribute is missing from the record, so callers must check
     * before unboxing.
     */
    private final Integer buildNumber;

    public ProductInfo(String productId, String version, Integer buildNumber) {
        this.productId = productId;
        this.version = version;
        this.buildNumber = buildNumber;
    }

    public String getProductId() {
        return productId;
    }

    public String getVersion() {
        return version;
    }

    public Integer getBuildNumber() {
        return buildNumber;
    }
}
