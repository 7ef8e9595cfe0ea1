package za.co.galdafen.printing.linedocument;

/**
 * A <code>LineItem</code> contains information about a structured section in
 * a text based document.
 */
public class LineItem {
    /**
     * Type codes used by the encoder and the XML writer to decide which subclass cast applies.
     */
    public static final int TYPE_STATIC_TEXT = 0;
    public static final int TYPE_FIELD = 1;

    private int lineItemType;

    /**
     * Create a new <code>LineItem</code>.
     * @param lineItemType The type of line item.
     *
     */
    public LineItem(int lineItemType) {
        this.lineItemType = lineItemType;
    }

    /**
     * Gets the type of line item.
     * @return An int specifying the type of line item.
     * @see #TYPE_FIELD
     * @see #TYPE_STATIC_TEXT
     */
    public int getLineItemType() {
        return lineItemType;
    }
}
