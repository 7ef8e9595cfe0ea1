/*
 * Lays out a credit card debit instruction slip as a line document. It has a heading and
 * authorisation wording, then labelled rows for card type, card number, expiry date and amount.
 * After those come more authorisation wording, then signature, date and full-name rows, with blank
 * spacer rows between them. The card and amount rows pair static labels with Field items keyed by
 * name; everything else is fixed text. createLines builds every row into one
 * LineDocumentDefinition and passes it to setLabelDefinition at the end.
 */
package za.co.galdafen.payments.ui;

import za.co.galdafen.printing.linedocument.Field;
import za.co.galdafen.printing.linedocument.LabelLine;
import za.co.galdafen.printing.linedocument.LineDocument;
import za.co.galdafen.printing.linedocument.LineDocumentDefinition;
import za.co.galdafen.printing.linedocument.StaticText;

public final class SlipReceiptCCPaymentLineDocument extends LineDocument {

    @Override
    public String getDocumentName() {
        // Same string as the definition name given to LineDocumentDefinition in createLines.
        return "SlipReceiptCCPayment";
    }

    public void createLines() {
        LineDocumentDefinition def = new LineDocumentDefinition("SlipReceiptCCPayment", 60,
                                                                20, 1, 1);
        def.setLines(new LabelLine[9]);
        // line is replaced with a fresh LabelLine before each row is filled, so rows already
        // stored in def are not touched. y is the next row index, and each setLine(line, y++) call
        // advances it, so rows land in the order they appear here.
        LabelLine line = null;
        int y = 0;

        //Heading
        line = new LabelLine();
        // Width 24 fits the 24-character heading exactly.
        line.addLineItem(new StaticText(false, false, 0, 24, "Credit Card Instruction:"));
        def.setLine(line, y++);

        line = new LabelLine();
        // The body wording starts at column 0 and uses width 40, the widest span in this layout.
        line.addLineItem(new StaticText(false, false, 0, 40,
                                        "I hereby instruct and authorise"));
        def.setLine(line, y++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 40,
                                        "The Practice to debit the following"));
        def.setLine(line, y++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 40,
                                        "Credit Card Account details of which are"));
        def.setLine(line, y++);        

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 40,
                                        "as follows"));
        def.setLine(line, y++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 17, "Credit Card Type"));
        // The label takes columns 0–16, and the field starts at 18, which leaves column 17 blank.
        // At width 22 the field ends at column 39.
        line.addLineItem(new Field(false, false, 18, 22, null, "cardTypeName"));
        def.setLine(line, y++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 18, "Credit Card Number"));
        // The 18-wide label ends at column 17, so the card number starts at 19. Its 16 columns
        // hold a 16-digit card number.
        line.addLineItem(new Field(false, false, 19, 16, null, "cardNo"));
        def.setLine(line, y++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 12, "Expiry Date"));
        // The label uses columns 0–11 and the expiry field uses 13–17.
        line.addLineItem(new Field(false, false, 13, 5, null, "expiryDate"));
        def.setLine(line, y++);
        
        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 20, "with the Amount of R"));
        // The label fills columns 0–19 and ends with the currency letter. The amount field sits at
        // columns 30–39, which leaves columns 20–29 blank between them.
        line.addLineItem(new Field(false, false, 30, 10, null, "amount"));
        def.setLine(line, y++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 40, "and any short or non payment made by The"));
        def.setLine(line, y++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 40, "Patient's Medical Aid to The Practice"));
        def.setLine(line, y++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 40, "for services rendered materials utilised"));
        def.setLine(line, y++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 40, "and/or medicine dispensed to me"));
        def.setLine(line, y++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 40, "The Patient on the Date reflected above."));
        def.setLine(line, y++);

        // An empty LabelLine still takes a row index, so these rows only add vertical space.
        def.setLine(new LabelLine(), y++);
        //Blank
        def.setLine(new LabelLine(), y++);

        //Signature
        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 7, "Signed:"));
        // The underline starts at column 8, one past the 7-wide label, and gives 32 columns to
        // sign on.
        line.addLineItem(new StaticText(false, false, 8, 32, "________________________________"));
        def.setLine(line, y++);

        //Blank
        def.setLine(new LabelLine(), y++);
        //Blank
        def.setLine(new LabelLine(), y++);
        
        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 6, "Date:"));
        // The underline starts at column 6, right where the 6-wide label ends. The 5-character
        // text leaves one blank column inside the label.
        line.addLineItem(new StaticText(false, false, 6, 15, "_______________"));
        def.setLine(line, y++);

        //Blank
        def.setLine(new LabelLine(), y++);
        //Blank
        def.setLine(new LabelLine(), y++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 14, "Name in Full:"));
        // The label occupies columns 0–13, and the 25-wide underline runs from 15 to 39.
        line.addLineItem(new StaticText(false, false, 15, 25, "___________________________"));
        def.setLine(line, y++);

        //Blank
        def.setLine(new LabelLine(), y++);
        //Blank
        def.setLine(new LabelLine(), y++);
        //Blank
        def.setLine(new LabelLine(), y++);
        //Blank
        def.setLine(new LabelLine(), y++);
        //Blank
        def.setLine(new LabelLine(), y++);
        //Blank
        def.setLine(new LabelLine(), y++);
        //Blank
        def.setLine(new LabelLine(), y++);
        //Blank
        def.setLine(new LabelLine(), y++);
        //Blank
        def.setLine(new LabelLine(), y++);
        //Set the label line definition
        setLabelDefinition(def);
    }
}
