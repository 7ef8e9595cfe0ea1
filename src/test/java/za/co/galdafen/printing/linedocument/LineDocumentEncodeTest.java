/*
 * Builds a LineDocument with the TEXT encoding over a map-backed data source and compares the
 * encoded bytes with the expected text. A field with a format is read through the two-argument
 * getFieldValue, which appends "/" and the format. The output therefore shows which path each
 * field's value took.
 */
package za.co.galdafen.printing.linedocument;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import za.co.galdafen.printing.encoding.Encoding;

/**
 * Lays a line document out as plain text: items at their offsets, values cut or padded to their
 * lengths, zero-length text left out and empty lines kept.
 */
public class LineDocumentEncodeTest {

	private static LineDocument document(LineDocumentDefinition definition, final Map<String, String> values) {
		return new LineDocument(definition, new LineDocumentDataSource() {
			public Object getFieldValue(String s) {
				return values.get(s);
			}

			public Object getFieldValue(String s, String format) {
				// For "dos" with format "dd/MM" this gives "today/dd/MM"; a key absent from the
				// map gives "null/" and the format.
				return values.get(s) + "/" + format;
			}

			public boolean next() {
				return false;
			}

			public void reset() {
			}
		}) {
			public String getDocumentName() {
				return "test";
			}

			@Override
			public Encoding getEncoding() {
				return Encoding.TEXT;
			}
		};
	}

	@Test
	public void encodesItemsAtTheirOffsetsAndLengths() throws Exception {
		LineDocumentDefinition definition = new LineDocumentDefinition("test", 40, 0, 0, 0);
		LabelLine first = new LabelLine();
		first.addLineItem(new StaticText(false, false, 0, 6, "PR NO:"));
		first.addLineItem(new Field(false, false, 7, 5, null, "practiceNo"));
		// Its length is 0, so it is left out of the first line even though it is bold.
		first.addLineItem(new StaticText(true, false, 13, 0, "hidden"));
		LabelLine second = new LabelLine();
		second.addLineItem(new StaticText(false, false, 2, 4, "Date"));
		second.addLineItem(new Field(false, true, 7, 12, "dd/MM", "dos"));
		// "missing" has no value and fills columns 20 to 22 with spaces. With "today/dd/MM" (11
		// characters) padded to 12 and the gap at column 19, five spaces follow it.
		second.addLineItem(new Field(false, false, 20, 3, null, "missing"));
		definition.setLines(new LabelLine[] { first, null, second });

		Map<String, String> values = new HashMap<String, String>();
		values.put("practiceNo", "1234567");
		values.put("dos", "today");

		String text = new String(document(definition, values).encode(null), "US-ASCII");

		// Lines end with "\n\r" in that order. The null middle line still gives an empty line, two
		// further line ends follow the last line, and ESC "i" closes the text with its own line
		// end.
		String lineEnd = "\n\r";
		assertEquals("PR NO: 12345" + lineEnd + lineEnd + "  Date today/dd/MM     " + lineEnd + lineEnd + lineEnd
				+ "\u001bi" + lineEnd, text);
	}
}
