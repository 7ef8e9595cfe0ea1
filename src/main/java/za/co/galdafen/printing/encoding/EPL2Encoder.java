package za.co.galdafen.printing.encoding;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import za.co.galdafen.utils.Copyright;

/**
 * Encodes line documents as EPL2 printer commands.
 */
@Copyright(value="2007 Example Printing Co")
public final class EPL2Encoder implements LineDocEncoder {

	// Rotation values.
	private static final int ROTATE_0 = 0;

	// Print densities
	private static final int DENSITY_DRAFT = 6;

	private static final int DENSITY_NORMAL = 10;

	// End of command delimiter
	private static final char EOC = '\n';

	// Some command definitions..
	private static final String PRINT_PAGE = "P" + EOC;

	private static final String CLEAR_IMAGE_BUFFER = "N" + EOC;

	private static final int FONT_20 = 1;

	private static final int FONT_17 = 2;

	private static final int FONT_12 = 4;

	private static final int FONT_10 = 1;

	// Characters that set the orientation.
	private static final char ORIENTATION_TOP_FIRST = 'T';

	/** The string buffer containing the encoded EPL2 data */
	private StringBuilder builder = new StringBuilder(1024);

	// The next line of y.
	private int y;

	// The width of each char in dots.
	private int charWidth;

	// The height of each line for the current font, in number of dots.
	private int lineHeight;

	// The left margin, as number of characters.
	private int margin;

	// Printer resolution, in dots per inch.
	private static final int DPI = 203;


	private int fontSize = 10;

	private int v_multiplier = 1;

	private int h_multiplier = 1;

	/**
	 * Default constructor.
	 */
	public EPL2Encoder() {
	}

	/*
	 * (non-Javadoc)
	 * @see za.co.galdafen.printing.encoding.LineDocEncoder#isTextAttributeSupported(za.co.galdafen.printing.encoding.LineDocEncoder.TextAttribute)
	 */
	@Override
	public boolean isTextAttributeSupported(TextAttribute attribute) {
		switch (attribute) {
		case BOLD:
			return true;
		case UNDERLINE:
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see za.co.galdafen.printing.encoding.LineDocEncoder#setLineCount(int)
	 */
	@Override
	public void setLineCount(int lineCount) throws IOException {
		// Do nothing.. This is not supported by EPL2
	}

	/*
	 * (non-Javadoc)
	 * @see za.co.galdafen.printing.encoding.LineDocEncoder#newLine()
	 */
	@Override
	public void newLine() throws IOException {
		y += lineHeight;
	}

	/*
	 * (non-Javadoc)
	 * @see za.co.galdafen.printing.encoding.LineDocEncoder#toByteArray()
	 */
	@Override
	public byte[] toByteArray() throws IOException {
		try {
			return builder.toString().getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new IOException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see za.co.galdafen.printing.encoding.LineDocEncoder#writeDocumentEnd()
	 */
	@Override
	public void writeDocumentEnd() throws IOException {
		builder.append(PRINT_PAGE);
	}

	/*
	 * (non-Javadoc)
	 * @see za.co.galdafen.printing.encoding.LineDocEncoder#writeDocumentStart
	 */
	@Override
	public void writeDocumentStart(String documentName, int widthMM, int heightMM, int wrapLength, int marginInWidth,
			boolean landscapephysical, boolean isTapMode, boolean draft) throws IOException {

		margin = marginInWidth;

		// Character width is reset to 11 dots here; setFontSize changes it later.
		charWidth = 11;

		float dpmm = DPI / 25.4f;

		// A leading newline ends any partial command before the buffer is cleared.
		builder.append(EOC);
		builder.append(CLEAR_IMAGE_BUFFER);

		// In tap mode the wrap length becomes the form height with no gap; otherwise the wrap
		// length is the gap.
		if (isTapMode) {
			setFormHeight((int) (wrapLength * dpmm), 0);
			setTapMode();
		} else {
			setFormHeight((int) (heightMM * dpmm), (int) (wrapLength * dpmm));
		}

		setOrientation(ORIENTATION_TOP_FIRST);

		// The reference point shifts by the margin plus 5 characters; with margin 2 and width 11,
		// x is 77 dots.
		setReferencePoint((margin + 5) * charWidth, 5);

		if (draft) {
			setDensity(DENSITY_DRAFT);
		} else {
			setDensity(DENSITY_NORMAL);
		}
	}

	private void setReferencePoint(int x, int y) {
		builder.append('R');
		builder.append(x);
		builder.append(',');
		builder.append(y);
		builder.append(EOC);
	}

	private void setOrientation(char type) {
		builder.append('Z');
		builder.append(type);
		builder.append(EOC);
	}

	/**
	 * @param labelLength
	 * @param gap
	 */
	private void setFormHeight(int labelLength, int gap) {
		builder.append('Q');
		builder.append(labelLength);
		builder.append(',');
		builder.append(gap);
		builder.append(EOC);
	}

	private void setTapMode() {
		builder.append('O');
		builder.append('L');
		builder.append(EOC);
	}
	
	/*
	 * (non-Javadoc)
	 * @see za.co.galdafen.printing.encoding.LineDocEncoder#writeText(java.lang.String,
	 * za.co.galdafen.printing.encoding.LineDocEncoder.TextAttribute[], int, int)
	 */
	@Override
	public void writeText(String text, TextAttribute[] attributes, int charWidth, int tabDepth)
			throws IOException {

		boolean bold = false;
		boolean underline = false;

		for (TextAttribute attribute : attributes) {
			switch (attribute) {
			case BOLD:
				bold = true;
				break;
			case UNDERLINE:
				underline = true;
				break;
			}
		}

		// The charWidth argument is passed as the maximum length and tabDepth as the tab position.
		writeString(escapeString(text), tabDepth, charWidth, ROTATE_0, fontSize, bold, underline);
	}

	/**
	 * Writes a string to document.
	 * 
	 * @param string The string to write.
	 * @param maxLenth The maximum length allowed.
	 * @param tabDepth The depth to tab to.
	 * @param rotateChoice The rotation.
	 * @param fontIndex The font number.
	 * @param bold Whether font and value will be bold.
	 * @param underline Whether string will be underlined.
	 */
	private void writeString(String string, int maxLenth, int tabDepth, int rotateChoice, int fontIndex, boolean bold,
			boolean underline) {

		String string2 = string;

		// Text longer than the maximum is cut to that many characters.
		if (string2.length() > maxLenth) {
			string2 = string2.substring(0, maxLenth);
		}

		// Write the string.
		builder.append('A');
		builder.append(tabDepth * charWidth);
		builder.append(',');
		builder.append(y);
		builder.append(',');
		builder.append(rotateChoice);
		builder.append(',');
		builder.append(fontIndex);
		builder.append("," + h_multiplier + "," + v_multiplier + ",");
		builder.append('N');
		builder.append(',');
		builder.append('\"');
		builder.append(string2);
		builder.append('\"');
		builder.append(EOC);

		if (bold) {
			// double strike
			builder.append('A');
			builder.append(tabDepth * charWidth);
			builder.append(',');
			builder.append(y - 1);
			builder.append(',');
			builder.append(rotateChoice);
			builder.append(',');
			builder.append(fontIndex);
			builder.append("," + h_multiplier + "," + v_multiplier + ",");
			builder.append('N');
			builder.append(',');
			builder.append('\"');
			builder.append(string2);
			builder.append('\"');
			builder.append(EOC);
			builder.append('A');
			builder.append(tabDepth * charWidth);
			builder.append(',');
			builder.append(y - 2);
			builder.append(',');
			builder.append(rotateChoice);
			builder.append(',');
			builder.append(fontIndex);
			builder.append("," + h_multiplier + "," + v_multiplier + ",");
			builder.append('N');
			builder.append(',');
			builder.append('\"');
			builder.append(string2);
			builder.append('\"');
			builder.append(EOC);
			builder.append('A');
			builder.append(tabDepth * charWidth);
			builder.append(',');
			builder.append(y + 1);
			builder.append(',');
			builder.append(rotateChoice);
			builder.append(',');
			builder.append(fontIndex);
			builder.append("," + h_multiplier + "," + v_multiplier + ",");
			builder.append('N');
			builder.append(',');
			builder.append('\"');
			builder.append(string2);
			builder.append('\"');
			builder.append(EOC);
		}

		if (underline) {
			// Draw the underline
			builder.append('L');
			builder.append('O');

			builder.append(tabDepth * charWidth);
			builder.append(',');
			// The underline sits 2 dots above the next line, with length set by the trimmed text.
			builder.append(y + lineHeight - 2);
			builder.append(',');
			builder.append(charWidth * string2.trim().length());
			builder.append(',');
			builder.append(2); // thickness
			builder.append(EOC);
		}
	}

	private String escapeString(String string) {
		// Backslashes and double quotes are preceded by a backslash so they stay inside the quoted
		// text field.
		return string.replaceAll("([\\\\\\\"])", "\\\\$1");
	}

	/**
	 * Set print density.
	 * 
	 * @param density
	 */
	private void setDensity(int density) {
		builder.append('D');
		builder.append(density);
		builder.append(EOC);
	}

	/*
	 * (non-Javadoc)
	 * @see za.co.galdafen.printing.encoding.LineDocEncoder#setFontSize(int)
	 */
	@Override
	public void setFontSize(int fontSize) {
		h_multiplier = 1;
		v_multiplier = 1;
		// Sizes other than 20, 17, 12 and 10 keep the previous font index but reset line height
		// and width.
		if (fontSize == 20) {
			v_multiplier = 2;
			lineHeight = 24;
			this.fontSize = FONT_20;
			charWidth = 10;
		} else if (fontSize == 17) {
			this.fontSize = FONT_17;
			lineHeight = 20;
			charWidth = 12;
		} else if (fontSize == 12) {
			this.fontSize = FONT_12;
			lineHeight = 24;
			charWidth = 14;
		} else if (fontSize == 10) {
            // Size 10 uses font index 1 doubled in both directions, giving 32-dot lines and 20-dot
            // characters.
            h_multiplier = 2;
            v_multiplier = 2;
			lineHeight = 32;
			this.fontSize = FONT_10;
			charWidth = 20;
		} else {
			// Any other size keeps the current font index
			lineHeight = 16;
			charWidth = 10;
		}
	}
}
