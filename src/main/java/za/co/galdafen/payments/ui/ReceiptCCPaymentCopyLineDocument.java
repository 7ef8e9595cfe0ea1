/*
 * Defines a fixed credit card debit authorisation slip as a line document. It holds wording lines,
 * then signature, date and full-name fields separated by blank lines, then trailing blank lines.
 * The constructor builds the definition straight away, so a new instance already holds it.
 */
package za.co.galdafen.payments.ui;

import za.co.galdafen.printing.linedocument.LabelLine;
import za.co.galdafen.printing.linedocument.LineDocument;
import za.co.galdafen.printing.linedocument.LineDocumentDefinition;
import za.co.galdafen.printing.linedocument.StaticText;

public final class ReceiptCCPaymentCopyLineDocument extends LineDocument {

	public ReceiptCCPaymentCopyLineDocument() {
		super();
		createLines();
	}

	/**
	 * The name returned here differs from the name passed to LineDocumentDefinition in
	 * createLines.
	 */
	public String getDocumentName() {
		return "ReceiptCCPaymentCopyLabel";
	}

	public void createLines() {
		LineDocumentDefinition doc = new LineDocumentDefinition("SlipReceiptLabel", 60, 20, 1, 1);
		doc.setLines(new LabelLine[9]);
		// index advances after each setLine, so lines are placed in the order they are written
		// here.
		int index = 0;
		
		LabelLine lab = new LabelLine();
		lab.addLineItem(new StaticText(false, false, 0, 40, "I hereby instruct and authorise"));
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		lab.addLineItem(new StaticText(false, false, 0, 40, "The Practice to debit the following"));
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		lab.addLineItem(new StaticText(false, false, 0, 40, "Credit Card Account details of which are"));
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		lab.addLineItem(new StaticText(false, false, 0, 40, "as follows"));
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		// On these label lines the fourth argument equals the text length, for example 16 for
		// 'Credit Card Type' and 20 for 'with the Amount of R'.
		lab.addLineItem(new StaticText(false, false, 0, 16, "Credit Card Type"));
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		lab.addLineItem(new StaticText(false, false, 0, 18, "Credit Card Number"));
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		lab.addLineItem(new StaticText(false, false, 0, 11, "Expiry Date"));
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		lab.addLineItem(new StaticText(false, false, 0, 20, "with the Amount of R"));
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		lab.addLineItem(new StaticText(false, false, 0, 40, "and any short or non payment made by The"));
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		lab.addLineItem(new StaticText(false, false, 0, 40, "Patient's Medical Aid to The Practice"));
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		lab.addLineItem(new StaticText(false, false, 0, 40, "for services rendered materials utilised"));
		doc.setLine(lab, index++);

		lab = new LabelLine();
		lab.addLineItem(new StaticText(false, false, 0, 40, "and/or medicine dispensed to me"));
		doc.setLine(lab, index++);

		lab = new LabelLine();
		lab.addLineItem(new StaticText(false, false, 0, 40, "The Patient on the Date reflected above."));
		doc.setLine(lab, index++);
		
		// Lines with no items are set as blank lines to leave space above the signature.
		lab = new LabelLine();
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		// 'Signed:' is 7 characters and its blank gets 8 as the third argument, one past the
		// label. The Date and Name in Full lines follow the same pattern with 6 and 14.
		lab.addLineItem(new StaticText(false, false, 0, 7, "Signed:"));
		lab.addLineItem(new StaticText(false, false, 8, 32, "________________________________"));
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		lab.addLineItem(new StaticText(false, false, 0, 5, "Date:"));
		lab.addLineItem(new StaticText(false, false, 6, 15, "_______________"));
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		lab.addLineItem(new StaticText(false, false, 0, 13, "Name in Full:"));
		lab.addLineItem(new StaticText(false, false, 14, 26, "___________________________"));
		doc.setLine(lab, index++);
		
		// The run of empty lines after the name field ends the slip with blank space.
		lab = new LabelLine();
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		doc.setLine(lab, index++);
		
		lab = new LabelLine();
		doc.setLine(lab, index++);
	
		// Installed only after every line is set. Calling createLines again builds a fresh
		// definition and passes it to setLabelDefinition again.
		setLabelDefinition(doc);
	}

}
