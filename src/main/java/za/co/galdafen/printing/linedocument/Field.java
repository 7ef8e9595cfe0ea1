package za.co.galdafen.printing.linedocument;

/**
 * A value placed on a line of a line document: the data source's value for the field name, in
 * the given format, at a character offset and cut or padded to a length.
 */
public class Field extends PlacedItem {
	/**
	 * Written to the file as the text "null" when no format is set.
	 */
	private String format;
	private String name;

	public Field(boolean bold, boolean underline, int offset, int length, String format, String name) {
		// No font name is given, so fontName stays null.
		this(bold, underline, offset, length, format, null, name);
	}

	public Field(boolean bold, boolean underline, int offset, int length, String format, String fontName,
			String name) {
		super(TYPE_FIELD, bold, underline, offset, length, fontName);
		this.format = format;
		this.name = name;
	}

	public String getFormat() {
		return format;
	}

	public String getName() {
		return name;
	}

	/**
	 * The name is the only mutable property. The XML reader builds the field from attributes first
	 * and sets the name from the element text when the element ends.
	 */
	public void setName(String name) {
		this.name = name;
	}
}
