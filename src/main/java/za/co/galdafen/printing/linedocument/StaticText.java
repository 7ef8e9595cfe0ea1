package za.co.galdafen.printing.linedocument;

/**
 * Fixed text placed on a line of a line document, at a character offset and cut or padded to a
 * length.
 */
public class StaticText extends PlacedItem {
	private String text;

	public StaticText(boolean bold, boolean underline, int offset, int length, String text) {
		// No font name is given, so fontName stays null.
		this(bold, underline, offset, length, null, text);
	}

	public StaticText(boolean bold, boolean underline, int offset, int length, String fontName, String text) {
		super(TYPE_STATIC_TEXT, bold, underline, offset, length, fontName);
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/**
	 * The XML reader calls this after construction to add the element content.
	 */
	public void setText(String text) {
		this.text = text;
	}
}
