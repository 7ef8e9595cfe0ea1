/*
 * Builds a condensed, 60-column text layout for a journal transaction slip. The constructor stores
 * the transaction, then formatNotes wraps its notes into lines, and only then does createLines
 * size and fill the line array: header, account, date and reference, type, an optional debit-note
 * description, amount, wrapped notes and a closing rule. Each Field item carries only a name such
 * as "accNo" or "amount", and a LineDocumentDataSource supplies its value at print time.
 */
package za.co.galdafen.journals.ui;

import java.util.ArrayList;

import za.co.galdafen.data.Transaction;
import za.co.galdafen.printing.encoding.Encoding;
import za.co.galdafen.printing.linedocument.Field;
import za.co.galdafen.printing.linedocument.LabelLine;
import za.co.galdafen.printing.linedocument.LineDocument;
import za.co.galdafen.printing.linedocument.LineDocumentDefinition;
import za.co.galdafen.printing.linedocument.StaticText;

/**
 * Title: JournalSlipLineDocument 
 * Description: A generic journal transaction slip.
 * 
 */

public final class JournalSlipLineDocument extends LineDocument
{

	/**
	 * The notes split into printable lines.
	 */
	private String[] notesLines;
	
	/**
	 * The number of lines the notes are split into.
	 */
	private int numberOfNoteLines;
	
	/**
	 * The journal transaction slip to print.
	 */
	private Transaction transaction; 
	
	/**
	 * Constructor - Initializes the line document for printing.
	 * 
	 * @param tran The journal transaction slip to print.
	 */
	public JournalSlipLineDocument(Transaction tran)
	{
		super();
		this.transaction = tran;
		// formatNotes must run first because createLines sizes its line array from
		// numberOfNoteLines and adds one line per entry of notesLines.
		formatNotes();
		createLines();
	}
	
	/**
	 * A descriptive name for the document that can be displayed to the user.
	 * 
	 * @return Returns a user friendly name for the type of document being printed.
	 */
	public String getDocumentName()
	{
		return "Journal Slip"; 
	}

	/**
	 * Creates the line layout of the journal slip.
	 */
	public void createLines()
	{
		LineDocumentDefinition doc;
		LabelLine line;
		int docLineNo = 0;
		int documentWidth = 60;
		int labelLength = 16;
		int numberOfHeaderLines = 3;
		int numberOfFooterLines = 1;
		doc = new LineDocumentDefinition("JournalSlip", documentWidth, labelLength, 
				numberOfHeaderLines, numberOfFooterLines);
		// The fixed lines plus one slot for each wrapped note line.
		doc.setLines(new LabelLine[14 + numberOfNoteLines]);
		doc.setCondensed(true);
		line = new LabelLine();
		line.addLineItem(new Field(true, false, 0, 40, null, "practice"));
		doc.setLine(line, docLineNo++);
		line = new LabelLine();
		line.addLineItem(new StaticText(false, false, 0, 6, "PR NO:"));
		line.addLineItem(new Field(false, false, 0, 40, null, "practiceNo"));
		doc.setLine(line, docLineNo++);
		line = new LabelLine();
		line.addLineItem(new StaticText(false, false, 0, 6, "User:"));
		line.addLineItem(new Field(false, false, 7, 33, null, "user"));
		doc.setLine(line, docLineNo++);		
		line = new LabelLine();
		line.addLineItem(new StaticText(false, false, 0, 13, "Transaction:"));
		line.addLineItem(new Field(false, false, 14, 22, null, "tranId"));
		doc.setLine(line, docLineNo++);
		line = new LabelLine();
		line.addLineItem(new StaticText(false, false, 0, 40, "---------------------" + 
				"-------------------"));
		doc.setLine(line, docLineNo++);		
		line = new LabelLine();
		line.addLineItem(new StaticText(false, false, 0, 12, "Account No:"));
		line.addLineItem(new Field(false, false, 13, 15, null, "accNo"));
		doc.setLine(line, docLineNo++);
		line = new LabelLine();
		line.addLineItem(new StaticText(false, false, 0, 13, "Account Name:"));
		line.addLineItem(new Field(false, false, 14, 26, null, "accName"));
		doc.setLine(line, docLineNo++);
		line = new LabelLine();
		line.addLineItem(new StaticText(false, false, 0, 5, "Date:"));
		line.addLineItem(new Field(false, false, 5, 10, null, "dos"));
		line.addLineItem(new StaticText(false, false, 17, 5, " Ref:"));
		line.addLineItem(new Field(false, false, 23, 17, null, "ref"));
		doc.setLine(line, docLineNo++);
		line = new LabelLine();
		line.addLineItem(new Field(false, false, 0, 40, null, "tranType"));
		doc.setLine(line, docLineNo++);
		// The extra description line is added only for bill debit notes, with or without VAT; its
		// tranDesc value comes from the bill's debit note item.
		if (transaction.getType() == Transaction.TYPE_BILL && 
				(transaction.getSubType() == Transaction.BILL_DEBIT_NOTE ||
						transaction.getSubType() == Transaction.BILL_DEBIT_NOTE_NO_VAT))
		{
			line = new LabelLine();
			line.addLineItem(new Field(false, false, 0, 40, null, "tranDesc"));
			doc.setLine(line, docLineNo++);
		}
		line = new LabelLine();
		line.addLineItem(new StaticText(false, false, 0, 12, "Amount:"));
		line.addLineItem(new Field(false, false, 13, 15, null, "amount"));
		doc.setLine(line, docLineNo++);
		// notesLines stays null when the transaction or its notes are null, so no note lines are
		// printed and numberOfNoteLines stays 0.
		if (notesLines != null)
		{
			for (String noteLine : notesLines)
			{
				line = new LabelLine();
				line.addLineItem(new StaticText(false, false, 0, 40, noteLine));
				doc.setLine(line, docLineNo++);						
			}
		}
		doc.setLine(new LabelLine(), docLineNo++);		
		line = new LabelLine();
		line.addLineItem(new StaticText(false, false, 0, 40, "---------------------" + 
				"-------------------"));
		doc.setLine(line, docLineNo++);		
		setLabelDefinition(doc);
	}
	
	/**
	 * Gets the encoding this document is printed with.
	 * 
	 * @return {@link Encoding#TEXT}.
	 */
	public Encoding getEncoding()
	{
		return Encoding.TEXT;
	}
	
	/**
	 * Splits the transaction notes into lines of at most 40 characters.
	 */
	private void formatNotes()
	{
		if (transaction != null)
		{
			String notes = transaction.getNotes();
			if (notes != null)
			{
				// Leading whitespace gives an empty first word, which leaves the line empty
				// because it replaces the empty pending line. Notes that are an empty string still
				// yield one empty word, so they print as one blank note line.
				String[] words = notes.split("\\s+");
				String aLine;
				ArrayList<String> lineList = new ArrayList<String>();
				if (words != null && words.length > 0)
				{
					aLine = "";
					for (String word : words)
					{
						// The joining space is not counted, so a line can reach 40 characters. For
						// example, a 30-character line plus a 9-character word gives 39 < 40 and
						// becomes 30 + 1 + 9 = 40 characters.
						if ((aLine.length() + word.length()) < 40)
						{
							aLine = aLine.length() < 1 ? word : aLine + " " + word;
						}
						else
						{
							if (aLine.length() > 0)
							{
								lineList.add(aLine);
							}
							// A word longer than 40 characters is cut into 40-character chunks.
							// Each full chunk is stored at once, and the final chunk stays pending
							// so that later words can join it. For example, a 95-character word
							// stores characters 0–40 and 40–80, and keeps 80–95 as the current
							// line.
							if (word.length() > 40)
							{
								boolean stillWords = true;
								int startPos = 0;
								int endPos = 40;
								while (stillWords)
								{
									if (endPos >= word.length())
									{
										endPos = word.length(); 
										stillWords = false;
									}
									aLine = word.substring(startPos, endPos);
									if (stillWords)
									{
										lineList.add(aLine);
										startPos += 40;
										endPos += 40;
									}
								}
							}
							else
								aLine = word;
						}
					}
					// The last pending line is always stored, even when it is empty.
					lineList.add(aLine);
				}
				numberOfNoteLines = lineList.size();
				notesLines = new String[numberOfNoteLines];
				lineList.toArray(notesLines);
			}
		}
	}
	
}
