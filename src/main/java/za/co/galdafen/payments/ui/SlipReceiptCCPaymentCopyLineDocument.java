/*
 * Lays out the card payment copy slip as a fixed sequence of label lines. It starts with header
 * fields for the receipt and account, then the debit authorisation wording with card type, number,
 * expiry date and amount. Spaced lines for signature, date and full name follow. Every Field name
 * used here is one of the keys answered by SlipReceiptCCPaymentCopyDataSource.getFieldValue.
 * SlipPrinter calls createLines after setting the data source and before printing.
 */
package za.co.galdafen.payments.ui;

import za.co.galdafen.printing.linedocument.Field;
import za.co.galdafen.printing.linedocument.LabelLine;
import za.co.galdafen.printing.linedocument.LineDocument;
import za.co.galdafen.printing.linedocument.LineDocumentDefinition;
import za.co.galdafen.printing.linedocument.StaticText;

public final class SlipReceiptCCPaymentCopyLineDocument extends LineDocument {
    public String getDocumentName() {
        return "SlipReceiptCCPaymentCopy";
    }

    /**
     * The definition built here replaces the document's label definition.
     */
    public void createLines() {
        // lineNum is increased after every setLine, so the lines written take indices 0 to 39,
        // forty lines in all.
        LineDocumentDefinition lDoc = new LineDocumentDefinition("SlipReceiptCCPaymentCopy", 60, 20, 1, 1);
        LabelLine line   = null;
        int      lineNum = 0;
        lDoc.setLines(new LabelLine[9]);

        // On each line that has fields, the last item's third and fourth arguments add up to 40:
        // 31 + 9 here, and 12 + 28, 17 + 23 and 21 + 19 on the lines below.
        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 5, "Date:"));
        line.addLineItem(new Field(true, false, 6, 10, null, "receiptDate"));
        line.addLineItem(new StaticText(false, false, 19, 11, "Receipt No:"));
        line.addLineItem(new Field(false, false, 31, 9, null, "receiptNo"));
        lDoc.setLine(line, lineNum++);

        line = new LabelLine();
        // The text Account No: has eleven characters but is given 12, leaving one column before
        // the field that starts at 12.
        line.addLineItem(new StaticText(false, false, 0, 12, "Account No:"));
        line.addLineItem(new Field(false, false, 12, 28, null, "accountNo"));
        lDoc.setLine(line, lineNum++);

        line = new LabelLine();
        line.addLineItem(new Field(false, false, 0, 40, null, "accountName"));
        lDoc.setLine(line, lineNum++);

        line = new LabelLine();
        line.addLineItem(new Field(false, false, 0, 40, null, "accountAddress1"));
        lDoc.setLine(line, lineNum++);

        line = new LabelLine();
        line.addLineItem(new Field(false, false, 0, 40, null, "accountAddress2"));
        lDoc.setLine(line, lineNum++);

        line = new LabelLine();
        line.addLineItem(new Field(false, false, 0, 40, null, "accountCity"));
        lDoc.setLine(line, lineNum++);

        line = new LabelLine();
        line.addLineItem(new Field(false, false, 0, 40, null, "accountPostCode"));
        lDoc.setLine(line, lineNum++);

        // Empty LabelLines here and below still use up an index, giving vertical spacing between
        // blocks.
        lDoc.setLine(new LabelLine(), lineNum++);

        // The authorisation wording is split by hand into separate lines, each within the 40 given
        // to these text items.
        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 40, "I hereby instruct and authorise"));
        lDoc.setLine(line, lineNum++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 40, "The Practice to debit the following"));
        lDoc.setLine(line, lineNum++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 40, "Credit Card Account details of which are"));
        lDoc.setLine(line, lineNum++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 40, "as follows"));
        lDoc.setLine(line, lineNum++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 16, "Credit Card Type"));
        line.addLineItem(new Field(false, false, 17, 23, null, "cardTypeName"));
        lDoc.setLine(line, lineNum++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 18, "Credit Card Number"));
        line.addLineItem(new Field(false, false, 19, 21, null, "cardNo"));
        lDoc.setLine(line, lineNum++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 11, "Expiry Date"));
        // Five columns, matching the MM/yy text the data source returns for this name.
        line.addLineItem(new Field(false, false, 12, 5, null, "expiryDate"));
        lDoc.setLine(line, lineNum++);

        line = new LabelLine();
        // The currency letter R is static text, and the amount field starts right after it at 21.
        line.addLineItem(new StaticText(false, false, 0, 20, "with the Amount of R"));
        line.addLineItem(new Field(false, false, 21, 19, null, "amount"));
        lDoc.setLine(line, lineNum++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 40, "and any short or non payment made by The"));
        lDoc.setLine(line, lineNum++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 40, "Patient's Medical Aid to The Practice"));
        lDoc.setLine(line, lineNum++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 40, "for services rendered materials utilised"));
        lDoc.setLine(line, lineNum++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 40, "and/or medicine dispensed to me"));
        lDoc.setLine(line, lineNum++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 40, "The Patient on the Date reflected above."));
        lDoc.setLine(line, lineNum++);

        // Two blank lines come before each of the Signed, Date and Name in Full lines, leaving
        // room to write by hand.
        lDoc.setLine(new LabelLine(), lineNum++);

        lDoc.setLine(new LabelLine(), lineNum++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 7, "Signed:"));
        // The run of underscores is static text that marks where to sign; the Date and Name in
        // Full lines below use the same device.
        line.addLineItem(new StaticText(false, false, 8, 32, "________________________________"));
        lDoc.setLine(line, lineNum++);

        lDoc.setLine(new LabelLine(), lineNum++);

        lDoc.setLine(new LabelLine(), lineNum++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 5, "Date:"));
        line.addLineItem(new StaticText(false, false, 6, 15, "_______________"));
        lDoc.setLine(line, lineNum++);

        lDoc.setLine(new LabelLine(), lineNum++);

        lDoc.setLine(new LabelLine(), lineNum++);

        line = new LabelLine();
        line.addLineItem(new StaticText(false, false, 0, 13, "Name in Full:"));
        line.addLineItem(new StaticText(false, false, 14, 26, "___________________________"));
        lDoc.setLine(line, lineNum++);

        // Ten trailing blank lines bring the slip to 40 lines in all.
        lDoc.setLine(new LabelLine(), lineNum++);
        lDoc.setLine(new LabelLine(), lineNum++);
        lDoc.setLine(new LabelLine(), lineNum++);
        lDoc.setLine(new LabelLine(), lineNum++);
        lDoc.setLine(new LabelLine(), lineNum++);
        lDoc.setLine(new LabelLine(), lineNum++);
        lDoc.setLine(new LabelLine(), lineNum++);
        lDoc.setLine(new LabelLine(), lineNum++);
        lDoc.setLine(new LabelLine(), lineNum++);
        lDoc.setLine(new LabelLine(), lineNum++);
        // Installing the definition built here replaces the one SlipPrinter set before it called
        // createLines.
        setLabelDefinition(lDoc);

    }    

}
