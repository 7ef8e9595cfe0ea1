package za.co.galdafen.printing.linedocument;

/**
 * A line item placed on a line of a line document at a character offset, cut or padded to a
 * length, in an optional font with bold and underline styles.
 */
public abstract class PlacedItem extends LineItem {
	private boolean bold;
	private boolean underline;
	private int offset;
	private int length;
	private String fontName;

	/**
	 * All properties are fixed at construction and there are no setters. fontName may be null.
	 */
	protected PlacedItem(int lineItemType, boolean bold, boolean underline, int offset, int length,
			String fontName) {
		// The type must match the subclass, because write() casts each item according to its type.
		super(lineItemType);
		this.bold = bold;
		this.underline = underline;
		this.offset = offset;
		this.length = length;
		this.fontName = fontName;
	}

	public boolean isBold() {
		return bold;
	}

	public boolean isUnderline() {
		return underline;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	public String getFontName() {
		return fontName;
	}
}
