package za.co.galdafen.payments.ui;

import java.util.List;

import za.co.galdafen.data.Transaction;
import za.co.galdafen.printing.encoding.Encoding;
import za.co.galdafen.printing.linedocument.Field;
import za.co.galdafen.printing.linedocument.LabelLine;
import za.co.galdafen.printing.linedocument.LineDocument;
import za.co.galdafen.printing.linedocument.LineDocumentDefinition;
import za.co.galdafen.printing.linedocument.StaticText;

public final class SlipReceiptLineDocument extends LineDocument {
    /**
     * Only the list's size and number of elements shape the layout. Transaction rows carry field
     * names, not transaction data.
     */
    private List<? extends Transaction> transactions;

    /**
         * Construct a new SlipReceiptLineDocument for printing a slip
         * receipt
         *
         * @param transactions the transactions in the receipt
         */
        public SlipReceiptLineDocument(List<? extends Transaction> transactions) {
            // This must be assigned before createLines runs, because it sizes the row array from
            // transactions.size(). A null list makes that call throw NullPointerException.
            this.transactions = transactions;
            createLines();
        }

        @Override
        public String getDocumentName() {
            return "Slip Receipt Label";
        }

        public void createLines() {
            LineDocumentDefinition def = new LineDocumentDefinition(
                    "SlipReceiptLabel", 60, 16, 3, 1);
            //24 fixed lines plus one line per transaction
            def.setLines(new LabelLine[24 + transactions.size()]);
            def.setCondensed(true);
            LabelLine line = null;
            // y is the next row index, and each setLine(line, y++) call stores a row and advances
            // it.
            int y = 0;

            //Practice name in bold
            line = new LabelLine();
            // The first argument is true only here, matching the bold practice name noted above.
            line.addLineItem(new Field(true, false, 0, 40, null, "practice"));
            def.setLine(line, y++);

         
            //Practice Number
            line = new LabelLine();
            line.addLineItem(new StaticText(false, false, 0, 6, "PR NO:"));
            line.addLineItem(new Field(false, false, 0, 40, null, "practiceNo"));
            def.setLine(line, y++);

            //Practice Address
            line = new LabelLine();
            line.addLineItem(new Field(false, false, 0, 40, null, "practiceAddr1"));
            def.setLine(line, y++);
            
            line = new LabelLine();
            line.addLineItem(new Field(false, false, 0, 40, null, "practiceAddr2"));
            def.setLine(line, y++);
            
            line = new LabelLine();
            line.addLineItem(new Field(false, false, 0, 40, null, "practiceAddr3"));
            def.setLine(line, y++);
          
            //Practice Contact
            line = new LabelLine();
            line.addLineItem(new StaticText(false, false, 0, 4, "TEL:"));
            // Contact values start at column 5, one past the 4-wide labels.
            line.addLineItem(new Field(false, false, 5, 20, null, "practicePhone"));
            def.setLine(line, y++);

            line = new LabelLine();
            line.addLineItem(new StaticText(false, false, 0, 4, "FAX:"));
            line.addLineItem(new Field(false, false, 5, 20, null, "practiceFax"));
            def.setLine(line, y++);

            line = new LabelLine();
            line.addLineItem(new StaticText(false, false, 0, 4, "VAT NO:"));
            line.addLineItem(new Field(false, false, 5, 20, null, "practiceVATNo"));
            def.setLine(line, y++);

            line = new LabelLine();
            // Forty dashes across columns 0–39 split the practice header from the receipt details.
            line.addLineItem(new StaticText(false, false, 0, 40,
                            "----------------------------------------"));
            def.setLine(line, y++);

            //Receipt Details
            line = new LabelLine();
            line.addLineItem(new StaticText(false, false, 0, 5, "Date:"));
            line.addLineItem(new Field(false, false, 5, 10, null, "receiptDate"));
            line.addLineItem(new StaticText(false, false, 20, 12, " Receipt No:"));
            // The date field fills columns 5–14, the label begins at 20, and the receipt number
            // field runs from 31 to 39.
            line.addLineItem(new Field(false, false, 31, 9, null, "receiptNo"));
            def.setLine(line, y++);

            line = new LabelLine();
            line.addLineItem(new StaticText(false, false, 0, 12, "Account No:"));
            line.addLineItem(new Field(false, false, 13, 15, null, "accountNo"));            
            def.setLine(line, y++);                        

            line = new LabelLine();
            line.addLineItem(new Field(false, false, 0, 40, null, "accountName"));
            def.setLine(line, y++);
            
            line = new LabelLine();
            line.addLineItem(new Field(false, false, 0, 40, null, "address1"));
            def.setLine(line, y++);

            line = new LabelLine();
            line.addLineItem(new Field(false, false, 0, 40, null, "address2"));
            def.setLine(line, y++);
            
            line = new LabelLine();
            line.addLineItem(new Field(false, false, 0, 40, null, "address3"));
            def.setLine(line, y++);            
              
            //Transaction Detals
            for (Transaction tran: transactions) {
            line = new LabelLine();
            line.addLineItem(new Field(false, false, 0, 30, null, "tranDescription"));
            // Amounts sit in columns 30–39. The rules, total, tendered and change below share that
            // column, and the data source right-aligns values into it.
            line.addLineItem(new Field(false, false, 30, 10, null, "tranAmount"));
            def.setLine(line, y++);            
        }
            //Total Receipt summary
            line = new LabelLine();
            // The rule spans only the amount column.
            line.addLineItem(new StaticText(false, false, 30, 10, "----------"));
            def.setLine(line, y++);
            
            line = new LabelLine();
            line.addLineItem(new StaticText(false, false, 0, 13, "Total Receipt"));
            // This row must come after the transaction rows. The data source sums amounts as each
            // tranAmount is requested, so the total is complete only after the last one.
            line.addLineItem(new Field(false, false, 30, 10, null, "totalAmount"));
            def.setLine(line, y++);

            line = new LabelLine();
            line.addLineItem(new StaticText(false, false, 30, 10, "----------"));
            def.setLine(line, y++);

            //Amount Tendered
            line = new LabelLine();
            line.addLineItem(new StaticText(false, false, 0, 15, "Amount Tendered"));
            line.addLineItem(new Field(false, false, 30, 10, null, "tendered"));
            def.setLine(line, y++);

            //Change
            line = new LabelLine();
            line.addLineItem(new StaticText(false, false, 0, 6, "Change"));
            line.addLineItem(new Field(false, false, 30, 10, null, "change"));
            def.setLine(line, y++);    

            // Empty trailing row for bottom spacing.
            def.setLine(new LabelLine(), y++);
            //Set the label line definition
            setLabelDefinition(def);
        }

    @Override
    public Encoding getEncoding() {
        // Selects plain text encoding for this document.
        return Encoding.TEXT;
    }

}
