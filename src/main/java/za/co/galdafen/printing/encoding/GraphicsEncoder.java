package za.co.galdafen.printing.encoding;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import za.co.galdafen.printing.linedocument.Field;
import za.co.galdafen.printing.linedocument.LabelLine;
import za.co.galdafen.printing.linedocument.LineDocument;
import za.co.galdafen.printing.linedocument.LineDocumentDataSource;
import za.co.galdafen.printing.linedocument.LineDocumentDefinition;
import za.co.galdafen.printing.linedocument.LineItem;
import za.co.galdafen.printing.linedocument.StaticText;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * The graphics encoder will convert a {@link LineDocument LineDocument} object
 * into a {@link Printable Printable} object that can be printed.
 */
public class GraphicsEncoder implements Printable {

	private LabelLine[] lines = null;
	private LineDocumentDataSource labelDataSource = null;
	private LineDocumentDefinition labelDefinition = null;

	private Font baseFont;
	private double margin;
	private double gap;
	
	/**
	 * Constructor for the class, takes a LineDocument object to print.
	 * @param lineDoc The document to print using this printable.
	 */
	public GraphicsEncoder(LineDocument lineDoc) {

		labelDataSource = lineDoc.getLabelDataSource();
		labelDefinition = lineDoc.getLabelDefinition();

		// Get the lines of fields from the definition
		try {
			lines = labelDefinition.getLines();
		} catch (IOException io) {
			LogUtils.logException(io);
		}
	}

	/**
	 * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat, int)
	 */
	public int print(Graphics g, PageFormat pf, int pageNum)	throws PrinterException {

		FontMetrics fm = null;

		double x = 0;
		double y = 0;
		float xpos = 0;
		float ypos = 0;
		int borderBuffer = 10;
		
		Graphics2D g2d = null;

		// only print the first page
		if (pageNum > 0) {
			// Everything is drawn on one page, so any lines that do not fit are clipped.
			return Printable.NO_SUCH_PAGE;
		}

		// cast the Graphics to a Graphics2D object that we can use
		g2d = (Graphics2D) g;

		// Widths are measured as runs of 'm' in the current font, so a margin of N columns is half
		// the width of N m's.
		margin = g2d.getFontMetrics().stringWidth(getBlankString(labelDefinition.getMargin())) / 2;
		// The gap is converted from millimetres to points at 72 points per inch. A gap of 5 mm is
		// about 14.2 points.
		gap = labelDefinition.getGap() / 25.4 * 72;
		
		// Set up the area that we want to print the document on,
		// using the imageable X and imageable Y from the page format
		x = pf.getImageableX() + margin; // left border 
		y = pf.getImageableY() + gap; // top border
			
		// translate the Graphics2D object to it's
		// new imageable area
		g2d.translate(x, y);

		// Set up an initial drawing position
		xpos = 0;
		ypos = 0;
		int fontSize;

		// lines stays null if the definition failed to load in the constructor, and this loop
		// would then throw.
		for (LabelLine line : lines) {

			if (line == null) {
				continue;
			}

			fontSize = line.getFontSize();

			// set font size and format according to the size
			switch (fontSize) {
			case 20:
				fontSize = 6;
				break;
			case 17:
				fontSize = 7;
				break;
			case 12:
				fontSize = 10;
				break;
			default:
				fontSize = 12;
				break;
			}

			baseFont = new Font("Courier New", Font.PLAIN, fontSize);
			g2d.setFont(baseFont);
			fm = g2d.getFontMetrics();

			// The baseline is moved down by the ascent before drawing and by the descent after,
			// which stacks lines with no extra leading.
			ypos += fm.getMaxAscent();
			
			// Now we have to print out the line...
			// go through each line item and process
			for (LineItem lineItem : line.getLineItems()) {
				
				// if line item is a label (type 0)
				if (lineItem.getLineItemType() == 0) {

					// type cast to a static text
					StaticText st = (StaticText) lineItem;

					// Set a default font up
					g2d.setFont(baseFont);
					// And reset the font draw position
					xpos = g2d.getFontMetrics().stringWidth(getBlankString(st.getOffset()));
					
					// Check if the label has it's own font style, then set it up
					if ((st.getFontName() != null) && (st.getFontName().trim().length() >= 1)) {
						Font labelFont = new Font(st.getFontName(), 
								st.isBold()? Font.BOLD : Font.PLAIN,
								fontSize);
						g2d.setFont(labelFont);						
					} else {
						Font labelFont = new Font("Courier New", 
								st.isBold()? Font.BOLD : Font.PLAIN,
								fontSize);
						g2d.setFont(labelFont);	
					}

					// Check whether we want underline text
					if (st.isUnderline()) {
						Map map = new Hashtable();
						map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
						g2d.setFont(g2d.getFont().deriveFont(map));
					}

					// println the text
					if (st.getLength() > 0) {
						g2d.drawString(st.getText().trim(), xpos, ypos);
					}

				// if this lineitem is a field (type 1)
				} else if (lineItem.getLineItemType() == 1) {

					// type cast to a field
					Field fi = (Field) lineItem;

					// Set a default font up
					g2d.setFont(baseFont);
					// And reset the font draw position
					xpos = g2d.getFontMetrics().stringWidth(getBlankString(fi.getOffset()));
				
					// Check if the field has it's own font style, then set it up
					if ((fi.getFontName() != null) && (fi.getFontName().trim().length() >= 1)) {
						Font fieldFont = new Font(fi.getFontName(), 
								fi.isBold()? Font.BOLD : Font.PLAIN, 
								fontSize);
						g2d.setFont(fieldFont);
					} else {
						Font fieldFont = new Font("Courier New", 
								fi.isBold()? Font.BOLD : Font.PLAIN, 
								fontSize);
						g2d.setFont(fieldFont);
					}

					// Check whether we want underline text
					if (fi.isUnderline()) {
						Map map = new Hashtable();
						map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
						g2d.setFont(g2d.getFont().deriveFont(map));
					}

					String value;	// Text value to print out
					int length = fi.getLength(); // length of the text field to print out
						
					try {
						// get the value for the field
						if ( ( fi.getFormat() != null ) && ( fi.getFormat().trim().length() > 0 ) ) {
							value = (String) labelDataSource.getFieldValue( fi.getName(), fi.getFormat() );							
						} else {
						value = (String) labelDataSource.getFieldValue( fi.getName() );
						}

						// make sure the field is the correct length
						if (value == null) {
							value = "";
						}
						// if field is underlined, trim it up on the front
						if (fi.isUnderline()) {
							value =  value.trim();
						}
						
						// The value is cut to the field length, measured in characters.
						if (value.length() > length) {
							value = value.substring(0, length);
						} 
						
						// println the text
						g2d.drawString(value, xpos, ypos);

					} catch (SQLException sql) {
						// A data-source failure aborts the print job.
						throw new PrinterException(sql.getMessage());
					}

				}

			}

			ypos += fm.getMaxDescent();

		}

		return Printable.PAGE_EXISTS;
	}
	
	private String getBlankString(int size) {
		// String of 'm' characters, used to measure widths in character columns
		char noChars[] = new char[size];
		Arrays.fill(noChars,'m');
		return new String(noChars);
	}
	
}
