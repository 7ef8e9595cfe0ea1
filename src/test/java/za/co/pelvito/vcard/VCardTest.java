/*
 * Parses a vCard 2.1 text and checks typed properties, PREF selection and quoted-printable
 * decoding. It then rebuilds the card from getEncodedProperties and re-encodes it as 3.0.
 */
package za.co.pelvito.vcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class VCardTest {

  /**
   * The ADR value is quoted-printable UTF-8: =C3=9F decodes to ß, =0D=0A decodes to CRLF, and the
   * trailing = is a soft break that joins the next line.
   */
  static final String CARD21 = "BEGIN:VCARD\r\n"
      + "VERSION:2.1\r\n"
      + "N:Smith;Anna\r\n"
      + "TEL;CELL:0115550100\r\n"
      + "TEL;CELL;PREF:0115550101\r\n"
      + "TEL;WORK:0115550102\r\n"
      + "ADR;HOME;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:;;1 Long Stra=C3=9Fe=0D=0A=\r\n"
      + "Block B;Town\r\n"
      + "EMAIL;INTERNET:anna@mail.example\r\n"
      + "END:VCARD\r\n";

  @Test
  public void readsTypedAndEncodedProperties() {
    VCard card = new VCard(CARD21);
    assertEquals(VCard.VERSION_VCARD21_INT, card.getVersion());
    assertEquals("0115550101", card.getTelCell()); // PREF wins
    assertEquals("0115550102", card.getTelWork());
    assertEquals("anna@mail.example", card.getEMail());
    assertEquals(";;1 Long Stra\u00dfe\r\nBlock B;Town", card.getAdrHome());
  }

  @Test
  public void storedPropertiesRebuildTheCard() {
    VCard card = new VCard(CARD21);
    // The home number is not in the text; the copy built from the 2.1 property lines must keep it,
    // along with the decoded address.
    card.setTelHome("0115550103");
    List<String> lines = card.getEncodedProperties(VCard.VERSION_VCARD21_INT);
    VCard copy = new VCard(lines);
    assertEquals("0115550103", copy.getTelHome());
    assertEquals(card.getAdrHome(), copy.getAdrHome());

    String v30 = copy.getEncodedVCard(VCard.VERSION_VCARD30_INT);
    // In 3.0 the type is written as TYPE=HOME instead of the bare 2.1 parameter.
    assertTrue(v30, v30.contains("TEL;TYPE=HOME:0115550103"));
    VCard again = new VCard(v30);
    assertEquals(VCard.VERSION_VCARD30_INT, again.getVersion());
    // 3.0 writes a line break as \n, so the CR of the 2.1 text is not kept
    assertEquals(";;1 Long Stra\u00dfe\nBlock B;Town", again.getAdrHome());
  }

  @Test
  public void base64PhotoKeepsItsEncoding() {
    VCard card = new VCard("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Smith;Anna\r\nPHOTO;JPEG;ENCODING=BASE64:/9j/4AAQ\r\nEND:VCARD\r\n");
    String v30 = card.getEncodedVCard(VCard.VERSION_VCARD30_INT);
    // The bare JPEG parameter becomes TYPE=JPEG, while ENCODING=BASE64 and the data stay as they
    // were.
    assertTrue(v30, v30.contains("PHOTO;TYPE=JPEG;ENCODING=BASE64:/9j/4AAQ"));
  }
}
