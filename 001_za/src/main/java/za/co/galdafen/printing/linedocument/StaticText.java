package za.co.galdafen.printing.linedocument;

/**
 * Fixed text placed on a line of a line document, at a character offset and cut or padded to a
 * length.
 */
public class StaticText extends LineItem {
	private boolean bold;
	private boolean underline;
	private int offset;
	private int length;
	private String fontName;
	private String text;

	public StaticText(boolean bold, boolean underline, int offset, int length, String text) {
		this(bold, underline, offset, length, null, text);
	}

	public StaticText(boolean bold, boolean underline, int offset, int length, String fontName, String text) {
		super(TYPE_STATIC_TEXT);
		this.bold = bold;
		this.underline = underline;
		this.offset = offset;
		this.length = length;
		this.fontName = fontName;
		this.text = text;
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

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
