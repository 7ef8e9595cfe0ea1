package za.co.galdafen.printing.linedocument;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.HTMLEncoder;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

/**
 * Contains a definition for a line based document.
 */
@Copyright("2007 Example Vendor")
public class LineDocumentDefinition {
	public static final String ORIGINAL_EXTENSION = "Original";

	private String name;

	private int width;

	private int height;

	private int gap;

	private int margin;

	private boolean condensed = false;

	private boolean draftQuality = true;

	private boolean continuous = false;
	
	private String metaDataNode = null;

	private String providerId = null;
	
	private String ui = null;

	private ArrayList<LabelLine> lines;

	public LineDocumentDefinition(String name, int width, int height, int gap,
			int margin) {
		this.name = name;
		this.width = width;
		this.height = height;
		this.gap = gap;
		this.margin = margin;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @param width
	 *            the width to set
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @param height
	 *            the height to set
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * @return the gap
	 */
	public int getGap() {
		return gap;
	}

	/**
	 * @param gap
	 *            the gap to set
	 */
	public void setGap(int gap) {
		this.gap = gap;
	}

	/**
	 * @return the margin
	 */
	public int getMargin() {
		return margin;
	}

	/**
	 * @param margin
	 *            the margin to set
	 */
	public void setMargin(int margin) {
		this.margin = margin;
	}

	/**
	 * @return the condensed
	 */
	public boolean isCondensed() {
		return condensed;
	}

	/**
	 * @param condensed
	 *            the condensed to set
	 */
	public void setCondensed(boolean condensed) {
		this.condensed = condensed;
	}

	public void setContinuous(boolean continuous) {
		this.continuous = continuous;
	}

	public boolean isContinuous() {
		return continuous;
	}

	/**
	 * @return the draftQuality
	 */
	public boolean isDraftQuality() {
		return draftQuality;
	}

	/**
	 * @param draftQuality
	 *            the draftQuality to set
	 */
	public void setDraftQuality(boolean draftQuality) {
		this.draftQuality = draftQuality;
	}
	
	/**
	 * @return the meta data node
	 */
	public String getMetaDataNode() {
		return metaDataNode;
	}


	/**
	 * @param metaDataNode
	 *            the metadata node to set
	 */
	public void setMetaDataNode(String metaDataNode) {
		this.metaDataNode = metaDataNode;
	}
	
	/**
	 * @return the provider id
	 */
	public String getProviderId() {
		return providerId;
	}
	
	/**
	 * @return the UI
	 */
	public String getUI() {
		return ui;
	}

	/**
	 * @param providerId
	 *            the providerId of this label
	 */
	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}

	/**
	 * @param ui
	 *            the ui to set
	 */
	public void setUI(String ui) {
		this.ui = ui;
	}

	
	/**
	 * @return the lines in this document, loading them first if needed
	 */
	public LabelLine[] getLines() throws IOException {
		// Lines are loaded lazily on first access; a failed load leaves them null, so the next
		// call tries again.
		if (lines == null) {
			load();
		}
		return lines.toArray(new LabelLine[lines.size()]);
	}

	/**
	 * @param lines
	 *            the lines to set
	 */
	public void setLines(LabelLine[] lines) {
		this.lines = new ArrayList<LabelLine>(lines.length);
		for (int i = 0; i < lines.length; i++) {
			this.lines.add(lines[i]);
		}
	}

	/**
	 * 
	 * Add a line to the end of this document
	 * 
	 * @param line
	 */
	public void addLine(LabelLine line) {
		// Throws NullPointerException if the lines were never loaded or set.
		lines.add(line);
	}

	/**
	 * 
	 * Clear all lines from this document
	 * 
	 */
	public void clearLines() {
		lines.clear();
	}

	/**
	 * 
	 * Set a specific line in this document
	 * 
	 * @param line
	 * @param index
	 */
	public void setLine(LabelLine line, int index) {
		// An index at or past the end appends rather than padding, so lines that arrive out of
		// order with gaps are packed together.
		if (index >= lines.size()) {
			lines.add(line);
		} else {
			lines.set(index, line);
		}
	}

	/**
	 * 
	 * Write this document to disk
	 * 
	 * @throws IOException
	 */
	public void write() throws IOException {
		// Writes where readFile reads: the labels directory under the application folder.
		File f = new File(new File(Utils.getApplicationFolder(), LABELS_DIRECTORY), name + XML_EXTENSION);
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}

		BufferedWriter bw = null;

		bw = new BufferedWriter(new FileWriter(f));

		String strLineDoc = "<LineDocument ";
		// Attribute values are not escaped; a null metadata node, provider or ui is left out.
		strLineDoc += " name=\"" + name + "\"";
		strLineDoc += " width=\"" + width + "\"";
		strLineDoc += " height=\"" + height + "\"";
		strLineDoc += " gap=\"" + gap + "\"";
		strLineDoc += " margin=\"" + margin + "\"";
		strLineDoc += " condensed=\"" + condensed + "\"";
		strLineDoc += " continuous=\"" + continuous + "\"";
		strLineDoc += " draftQuality=\"" + draftQuality + "\"";
		if (metaDataNode != null) strLineDoc += " metadatanode=\"" + metaDataNode + "\"";
		if (providerId != null) strLineDoc += " providerid=\"" + providerId + "\"";
		if (ui != null) strLineDoc += " ui=\"" + ui + "\"";
		strLineDoc += ">";
		bw.write(strLineDoc);

		int lineIndex = 0;

		for (LabelLine line : lines) {
			int fontSize = line == null ? 0 : line.getFontSize();
			String strLineLine = "<Line ";
			strLineLine += " index=\"" + lineIndex++ + "\"";
			strLineLine += " fontSize=\"" + fontSize + "\"";
			strLineLine += ">";

			ArrayList<LineItem> lineItems;
			if (line == null) {
				lineItems = new ArrayList<LineItem>();
			} else {
				lineItems = line.getLineItems();
			}

			for (LineItem lineItem : lineItems) {

				// Static Text
				if (lineItem.getLineItemType() == LineItem.TYPE_STATIC_TEXT) {
					String strStaticText = "<StaticText ";
					StaticText staticText = (StaticText) lineItem;
					strStaticText += " bold=\"" + staticText.isBold() + "\"";
					strStaticText += " underline=\"" + staticText.isUnderline()
							+ "\"";
					strStaticText += " offset=\"" + staticText.getOffset()
							+ "\"";
					strStaticText += " length=\"" + staticText.getLength()
							+ "\"";
					strStaticText += " fontName=\"" + staticText.getFontName()
							+ "\"";
					strStaticText += ">";
					strStaticText += HTMLEncoder.encode(staticText.getText());
					strStaticText += "</StaticText>";
					strLineLine += strStaticText;
				}

				// Field
				if (lineItem.getLineItemType() == LineItem.TYPE_FIELD) {
					String strField = "<Field ";
					Field field = (Field) lineItem;
					strField += " bold=\"" + field.isBold() + "\"";
					strField += " underline=\"" + field.isUnderline() + "\"";
					strField += " offset=\"" + field.getOffset() + "\"";
					strField += " length=\"" + field.getLength() + "\"";
					strField += " format=\"" + field.getFormat() + "\"";
					strField += " fontName=\"" + field.getFontName() + "\"";
					strField += ">";
					// Field names are written raw, unlike static text, which is HTML-encoded.
					strField += field.getName();
					strField += "</Field>";
					strLineLine += strField;
				}
			}
			strLineLine += "</Line>";
			bw.write(strLineLine);
		}

		bw.write("</LineDocument>");
		bw.close();
	}

	/**
	 * 
	 * Load this document from an xml file
	 * 
	 * @return an array of lines of the document
	 * @throws IOException
	 */
	public synchronized LabelLine[] load() throws IOException {
		try {
			// On FileNotFoundException the "Original" copy is placed at the labels path and read
			// again; if that read also fails the lines stay null.
			lines = new ArrayList<LabelLine>();
			readFile();
		} catch (FileNotFoundException e) {
			// Copy the original file to the label location
			File labelsDir = new File(Utils.getApplicationFolder(), LABELS_DIRECTORY);
			copyfile(new File(labelsDir, name + ORIGINAL_EXTENSION + XML_EXTENSION).getPath(),
					new File(labelsDir, name + XML_EXTENSION).getPath());
			try {
				readFile();
			} catch (SAXException sex2) {
				lines = null;
				throw new IOException(sex2);
			}

		} catch (SAXException sex) {
			lines = null;
			throw new IOException(sex);
		}
		// Returns a fresh array copy, so callers cannot change the internal list.
		return getLines();

	}

	private void readFile() throws SAXException, FileNotFoundException,
			IOException {
		// Get an XMLReader instance from the XMLReaderFactory
		XMLReader xr = XMLReaderFactory.createXMLReader();
		// Do not resolve external entities
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		// Set up an instance of our handler and register it with the parser
		XMLHandler handler = new XMLHandler();
		xr.setContentHandler(handler);
		xr.setErrorHandler(handler);

		FileReader r = new FileReader(new File(new File(Utils
				.getApplicationFolder(), LABELS_DIRECTORY), name + XML_EXTENSION));
		xr.parse(new InputSource(r));
	}

	private static void copyfile(String srFile, String dtFile) {
		try {
			File f1 = new File(srFile);
			File f2 = new File(dtFile);
			InputStream in = new FileInputStream(f1);

			// For Overwrite the file.
			OutputStream out = new FileOutputStream(f2);

			byte[] buf = new byte[1024];
			int len;
			// Copies in 1 KB blocks until read returns -1; failures only show an error, and the
			// later read then fails.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (FileNotFoundException ex) {
			Application
					.showError("Failed to copy the Original Version Of this file");
		} catch (IOException e) {
			Application
					.showError("Failed to copy the Original Version Of this file");
		}
	}

	private final class XMLHandler extends DefaultHandler {
		/**
		 *  {@inheritDoc}
		 */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			// A single element's text can arrive in several chunks. The chunks are collected
			// untrimmed, and endElement trims the whole text once.
			String chars = String.valueOf(ch).substring(start, start + length);
			elementText.append(chars);
		}

		private LabelLine labelLine;

		private Field field;

		private StaticText staticText = null;

		private int lineIndex;

		private int fontSize;

		private String fieldName;

		private StringBuilder elementText = new StringBuilder();

		public XMLHandler() {
		}

		/**
		 *  {@inheritDoc}
		 */
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			elementText.setLength(0);
			if (qName.equals("LineDocument")) {
				// The root element replaces every document property and resets the line list;
				// missing sizes default to 0.
				height = SQLUtils.fieldToInt(attributes.getValue("height") == null ? 0
						: attributes.getValue("height"));

				width = SQLUtils.fieldToInt(attributes.getValue("width") == null ? 0
						: attributes.getValue("width"));

				gap = SQLUtils.fieldToInt(attributes.getValue("gap") == null ? 0
						: attributes.getValue("gap"));

				margin = SQLUtils.fieldToInt(attributes.getValue("margin") == null ? 0
						: attributes.getValue("margin"));

				condensed = SQLUtils
						.fieldToBoolean(attributes.getValue("condensed"));

				continuous = SQLUtils.fieldToBoolean(attributes
						.getValue("continuous"));

				draftQuality = SQLUtils.fieldToBoolean(attributes
						.getValue("draftQuality"));
				
				metaDataNode = SQLUtils.fieldToString(attributes
						.getValue("metadatanode"));
				
				providerId = SQLUtils.fieldToString(attributes
						.getValue("providerid"));
				
				ui = SQLUtils.fieldToString(attributes
						.getValue("ui"));

				lines = new ArrayList<LabelLine>();
			} else if (qName.equals("Line")) {

				labelLine = new LabelLine();

				lineIndex = SQLUtils.fieldToInt(attributes.getValue("index"));
				fontSize = SQLUtils.fieldToInt(attributes.getValue("fontSize"));
				labelLine.setFontSize(fontSize);

			} else if (qName.equals("Field")) {

				field = new Field(SQLUtils.fieldToBoolean(attributes
						.getValue("bold")), SQLUtils.fieldToBoolean(attributes
						.getValue("underline")), SQLUtils.fieldToInt(attributes
						.getValue("offset")), SQLUtils.fieldToInt(attributes
						.getValue("length")), SQLUtils
						.fieldToString(attributes.getValue("format")),
						SQLUtils.fieldToString(attributes.getValue("fontName")),
						null);

			} else if (qName.equals("StaticText")) {

				String text = null;

				// Reads the attribute at position 5 but then looks up "text" by name; files
				// written by write() put the text in element content instead.
				if (attributes.getValue(5) != null) {
					text = attributes.getValue("text");
				}

				staticText = new StaticText(SQLUtils.fieldToBoolean(attributes
						.getValue("bold")), SQLUtils
						.fieldToBoolean(attributes.getValue("underline")),
						SQLUtils.fieldToInt(attributes.getValue("offset")),
						SQLUtils.fieldToInt(attributes.getValue("length")),
						SQLUtils.fieldToString(attributes.getValue("fontName")),
						text);

			}
		}

		/**
		 *  {@inheritDoc}
		 */
		@Override
		public void endElement(String uri, String localName, String qName) {
			if (qName.equals("Line")) {
				// The line is stored at its declared index through setLine.
				setLine(labelLine, lineIndex);
			} else if (qName.equals("Field")) {
				fieldName = elementText.toString().trim();
				field.setName(fieldName);
				labelLine.addLineItem(field);
			} else if (qName.equals("StaticText")) {
				String chars = elementText.toString().trim();
				if (chars.length() > 0) {
					staticText.setText(staticText.getText() == null ? chars
							: staticText.getText() + chars);
				}
				labelLine.addLineItem(staticText);
				// Cleared so that character data outside a StaticText element is not appended to
				// it.
				staticText = null;
			}
		}

	}

	private static final String XML_EXTENSION = ".xml";

	private static final String LABELS_DIRECTORY = "labels/";
}
