package za.co.galdafen.printing.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import za.co.galdafen.printing.linedocument.Field;
import za.co.galdafen.printing.linedocument.LabelLine;
import za.co.galdafen.printing.linedocument.LineDocument;
import za.co.galdafen.printing.linedocument.LineDocumentDataSource;
import za.co.galdafen.printing.linedocument.LineDocumentDefinition;
import za.co.galdafen.printing.linedocument.StaticText;

/**
 * The same small line document (a 12-point line with bold static text and a field further along,
 * then an empty line) encoded for each printer: the codes for bold, font size, positions and line
 * ends that each encoder emits. (The text encoder is covered by LineDocumentEncodeTest.)
 */
public class LineDocEncodersTest {

	/**
	 * ESC, the byte that starts most of the Epson printer codes below.
	 */
	private static final byte ESC = 0x1B;

	private static byte[] encode(final Encoding encoding, boolean continuous) throws IOException {
		// A 40-column slip; the other three sizes are zero.
		LineDocumentDefinition definition = new LineDocumentDefinition("slip", 40, 0, 0, 0);
		definition.setContinuous(continuous);
		LabelLine line = new LabelLine();
		line.setFontSize(12);
		line.addLineItem(new StaticText(true, false, 0, 5, "Total"));
		// The field starts at column 8 and "Total" ends at 5, so 3 spaces come before "R12.50". In
		// EPL2, column 8 gives x = 112, 14 dots a column in font 4.
		line.addLineItem(new Field(false, false, 8, 6, null, "amount"));
		// The null second line is encoded as the empty line, giving the second line end in each
		// expected output.
		definition.setLines(new LabelLine[] { line, null });

		LineDocument document = new LineDocument(definition, new LineDocumentDataSource() {
			public Object getFieldValue(String s) {
				// This is the only field value the document reads; every other name gives null.
				return "amount".equals(s) ? "R12.50" : null;
			}

			public Object getFieldValue(String s, String format) {
				return getFieldValue(s);
			}

			public boolean next() {
				return false;
			}

			public void reset() {
			}
		}) {
			public String getDocumentName() {
				return "slip";
			}

			@Override
			public Encoding getEncoding() {
				return encoding;
			}
		};
		return document.encode(null);
	}

	/**
	 * Strings are written as ASCII bytes. Numbers are written as one byte each, using their low 8
	 * bits.
	 */
	private static byte[] bytes(Object... parts) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			if (part instanceof String) {
				out.write(((String) part).getBytes("US-ASCII"));
			} else {
				out.write(((Number) part).intValue());
			}
		}
		return out.toByteArray();
	}

	@Test
	public void eachEncoderEmitsItsPrinterCodes() throws IOException {
		// Epson FX: reset, not condensed, draft, left margin 0, page of 2 lines; 12 point is
		// 12 cpi at 8 lpi; bold is double strike; lines end CR LF
		assertArrayEquals(bytes(ESC, "@", 18, ESC, "x0", ESC, "l", 0, ESC, "C", 2, //
				18, ESC, "M", ESC, "0", 18, ESC, "M", ESC, "0", //
				ESC, "G", "Total", ESC, "H", "   R12.50", 13, 10, 13, 10), encode(Encoding.EPSON_FX, false));

		// ESC/POS: reset, left justified; every size is font B; bold is double strike on/off;
		// lines end LF; the document ends with the cut command GS V
		byte[] pos = encode(Encoding.EPSON_POS, false);
		// Only the body and the two bytes of GS V are compared; anything after the cut command is
		// not checked.
		byte[] body = bytes(ESC, "@", ESC, "a", 0, ESC, "M", 1, ESC, "G", 1, "Total", ESC, "G", 0, "   R12.50", 10, 10);
		assertArrayEquals(body, Arrays.copyOf(pos, body.length));
		assertArrayEquals(bytes(0x1D, "V"), Arrays.copyOfRange(pos, body.length, body.length + 2));

		// EPL2: clear, form length and gap, orientation, reference point, draft density; text at
		// x = column * dot width of font 4, bold drawn again 1 dot up, 2 up and 1 down; a line is
		// 24 dots; printed with P
		assertEquals("\nN\nQ0,0\nZT\nR55,5\nD6\n" //
				+ "A0,0,0,4,1,1,N,\"Total\"\nA0,-1,0,4,1,1,N,\"Total\"\nA0,-2,0,4,1,1,N,\"Total\"\nA0,1,0,4,1,1,N,\"Total\"\n" //
				+ "A112,0,0,4,1,1,N,\"R12.50\"\nP\n", new String(encode(Encoding.EPL2, false), "US-ASCII"));
	}

	@Test
	public void continuousLabelsSetEpl2TapModeAsACommandOfItsOwn() throws IOException {
		String epl2 = new String(encode(Encoding.EPL2, true), "US-ASCII");
		// Everything before the first text command: OL comes on its own line between Q0,0 and ZT,
		// and only for continuous labels.
		assertEquals("\nN\nQ0,0\nOL\nZT\nR55,5\nD6\n", epl2.substring(0, epl2.indexOf('A')));
	}
}
