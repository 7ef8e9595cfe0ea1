package za.co.galdafen.updates.xml;

/**
 * Names a product to look up among the installed ones: its id, type and build.
 */
public class Product {

    /**
     * Only the id and type take part in the installed lookup. A null id never matches, and a null
     * type throws.
     */
    private String productId;
    private ProductType type;
    private int buildNumber;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public ProductType getType() {
        return type;
    }

    public void setType(ProductType type) {
        this.type = type;
    }

    public void setBuildNumber(int buildNumber) {
        this.buildNumber = buildNumber;
    }
}
