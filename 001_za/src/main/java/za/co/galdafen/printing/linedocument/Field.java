package za.co.galdafen.printing.linedocument;

/**
 * A value placed on a line of a line document: the data source's value for the field name, in
 * the given format, at a character offset and cut or padded to a length.
 */
public class Field extends LineItem {
	private boolean bold;
	private boolean underline;
	private int offset;
	private int length;
	private String format;
	private String fontName;
	private String name;

	public Field(boolean bold, boolean underline, int offset, int length, String format, String name) {
		this(bold, underline, offset, length, format, null, name);
	}

	public Field(boolean bold, boolean underline, int offset, int length, String format, String fontName,
			String name) {
		super(TYPE_FIELD);
		this.bold = bold;
		this.underline = underline;
		this.offset = offset;
		this.length = length;
		this.format = format;
		this.fontName = fontName;
		this.name = name;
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

	public String getFormat() {
		return format;
	}

	public String getFontName() {
		return fontName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
