/*
 * Turns a line document definition and a data source into printer bytes in the encoding chosen by
 * the practice setting. encode walks the definition's lines in order. It writes each static text
 * and each looked-up field value at its offset, padded or cut to its column length, and ends every
 * line with a new line. Both the definition and the data source must be set before encode is
 * called.
 */
package za.co.galdafen.printing.linedocument;

import java.awt.Insets;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.attribute.standard.Media;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.printing.encoding.Encoding;
import za.co.galdafen.printing.encoding.LineDocEncoder;
import za.co.galdafen.printing.encoding.LineDocEncoder.TextAttribute;
import za.co.galdafen.printing.encoding.LineDocEncoderFactory;
import za.co.galdafen.reports.PrintableDocument;
import za.co.galdafen.utils.Copyright;

/**
 * Description of a line based document to print.
 */
@Copyright("2007 Example Vendor")
public abstract class LineDocument implements PrintableDocument {
	private LineDocumentDefinition labelDefinition;

	private LineDocumentDataSource labelDataSource;

	private int copies = 1;

	public int getCopies() {
		return copies;
	}

	public void setCopies(int copies) {
		this.copies = copies;
	}

	public LineDocument() {
	}

	public LineDocument(LineDocumentDefinition labelDefinition,
			LineDocumentDataSource labelDataSource) {
		this.labelDefinition = labelDefinition;
		this.labelDataSource = labelDataSource;
	}

	public LineDocumentDefinition getLabelDefinition() {
		return labelDefinition;
	}

	public void setLabelDefinition(LineDocumentDefinition labelDefinition) {
		this.labelDefinition = labelDefinition;
	}

	public LineDocumentDataSource getLabelDataSource() {
		return labelDataSource;
	}

	public void setLabelDataSource(LineDocumentDataSource labelDataSource) {
		this.labelDataSource = labelDataSource;
	}
	
	
	/**
	 * Left-justifies text in a column of exactly length characters: the format pads with spaces,
	 * then substring cuts any excess. With length 5, "abc" becomes "abc  " and "abcdefgh" becomes
	 * "abcde".
	 */
	private String adjustTextLength(String text, int length) {
		text = String.format("%-" + String.valueOf(length) + "s", text);
		text = text.substring(0, length);
		return text;
	}
	
	
	/**
	 * Sizing the array to the list lets toArray fill and return that same array.
	 */
	private final static TextAttribute[] toAttributeArray(ArrayList<TextAttribute> attributes) {
		return attributes.toArray(new TextAttribute[attributes.size()]);
	}

	public byte[] encode(PrintService printService) throws IOException {
		// Get the line doc encoder.
		LineDocEncoder encoder = LineDocEncoderFactory
				.createLineDocEncoder(getEncoding());
		// getLines loads the definition from its XML file on first use, so a missing or unreadable
		// label file surfaces here as IOException.
		LabelLine[] lines = labelDefinition.getLines();

		// Document start.
		encoder.writeDocumentStart(labelDefinition.getName(), labelDefinition
				.getWidth(), labelDefinition.getHeight(), labelDefinition
				.getGap(), labelDefinition.getMargin(), labelDefinition
				.isCondensed(), labelDefinition.isContinuous(), labelDefinition
				.isDraftQuality());

		// With no height set, the encoder is also given the number of lines, null entries
		// included.
		if (labelDefinition.getHeight() == 0) {
			// Number of lines.
			encoder.setLineCount(labelDefinition.getLines().length);
		}

		// For each line.
		for (LabelLine line : lines) {
			// A null entry still reaches newLine below, so it prints as a blank line and keeps
			// later lines in place.
			if (line != null) {
				encoder.setFontSize(line.getFontSize());
				for (LineItem lineItem : line.getLineItems()) {
					if (lineItem.getLineItemType() == LineItem.TYPE_STATIC_TEXT) {
						ArrayList<TextAttribute> attributes = new ArrayList<TextAttribute>(4);
						StaticText staticText = (StaticText) lineItem;
						if (staticText.isBold()) {
							attributes.add(TextAttribute.BOLD);
						}
						if (staticText.isUnderline()) {
							attributes.add(TextAttribute.UNDERLINE);
						}
						int offset = staticText.getOffset();
						int length = staticText.getLength();
						// Static items with zero or negative length are not written.
						if (length > 0) {
							encoder.writeText(adjustTextLength(staticText.getText(), length), toAttributeArray(attributes), offset, length);	
						}
					}
					// Print a field.
					else if (lineItem.getLineItemType() == LineItem.TYPE_FIELD) {
						Field f = (Field) lineItem;
						ArrayList<TextAttribute> attributes = new ArrayList<TextAttribute>(4);
						// A bold field gets both BOLD and EMPHASIZE, whereas bold static text gets
						// only BOLD.
						if (f.isBold()) {
							attributes.add(TextAttribute.BOLD);
							attributes.add(TextAttribute.EMPHASIZE);
						}
						if (f.isUnderline()) {
							attributes.add(TextAttribute.UNDERLINE);
						}
						int offset = f.getOffset();
						int length = f.getLength();
						// Get the data.
						try {
							String dataValue;
							// The formatted lookup is used only for a non-blank format; a null or
							// whitespace format uses the one-argument call.
							if (f.getFormat() != null && f.getFormat().trim().length() > 0) {
								dataValue = (String)labelDataSource.getFieldValue(f.getName(), f.getFormat());
							}
							else {
								dataValue = (String)labelDataSource.getFieldValue(f.getName());
							}
							// Without this, String.format in adjustTextLength would write the word
							// null into the column.
							if (dataValue == null) {
								dataValue = "";
							}
							encoder.writeText(adjustTextLength(dataValue, length), toAttributeArray(attributes), offset, length);	
						} catch (SQLException sqle) {
							// Wrapping keeps the SQL error as the cause while matching encode's
							// declared IOException.
							throw new IOException(sqle);
						}
						
					}
				}
			}
			// End the line, also for lines without data.
			encoder.newLine();
		}

		encoder.writeDocumentEnd();
		return encoder.toByteArray();
	}

	public Encoding getEncoding() {
		// Practice setting 1 selects EPL2, 2 EPSON_POS, 3 GRAPHICS and 4 TEXT; any other value
		// keeps EPSON_FX.
		Encoding encoding = Encoding.EPSON_FX;
		
		if (Practice.getInstance().getLinePrinterEncoding()==1) {
			encoding = Encoding.EPL2;
		}
		else if (Practice.getInstance().getLinePrinterEncoding()==2) {
			encoding = Encoding.EPSON_POS;
		}
		else if (Practice.getInstance().getLinePrinterEncoding()==3) {
			encoding = Encoding.GRAPHICS;
		}
		else if (Practice.getInstance().getLinePrinterEncoding()==4) {
			encoding = Encoding.TEXT;
		}
		
		return encoding;
	}

	public Media getMedia() {
		return null;
	}

	public int getPageCount() {
		return -1;
	}

	public Insets getMargin() {
		return null;
	}

	public DocFlavor getDocFlavor() {
		// AUTOSENSE leaves the print service to detect the format of the encoded bytes.
		return DocFlavor.INPUT_STREAM.AUTOSENSE;
	}
}
