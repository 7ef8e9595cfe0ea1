/*
 * Builds a condensed, label-sized line document summarising a bill's script items and saves it
 * under the name this class returns. The first line carries the account number, the patient's
 * reversed display name and the date of service. Then each item gets one numbered line with its
 * description and quantity. createXML takes its width from the base "dispensing_label" definition
 * and picks one of two column layouts by that width. It returns the document name once written, or
 * null when writing fails.
 */
package za.co.galdafen.dispensing.ui;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.printing.linedocument.LabelLine;
import za.co.galdafen.printing.linedocument.LineDocument;
import za.co.galdafen.printing.linedocument.LineDocumentDefinition;
import za.co.galdafen.printing.linedocument.StaticText;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

public final class DispensingSummaryLineDocument extends LineDocument {

	/**
	 * Shared per instance and only used inside synchronized blocks, since SimpleDateFormat keeps
	 * mutable state while formatting.
	 */
	private DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
	private ScriptItem[] scriptItems;
		
	/**
	 * Offset added to each item's position, so numbering can continue from an earlier summary:
	 * with startItemNo 5 the first item prints as "6.".
	 */
	private int startItemNo = 0;
		
	private Bill bill;
			
	public DispensingSummaryLineDocument(Bill bill, ScriptItem[] scriptItems, int startItemNo){
		this.scriptItems = scriptItems;
		this.startItemNo = startItemNo;
		this.bill = bill;
	}

	public String getDocumentName(){
		return "DispensingLabelSummary";
	}
	
	public String createXML(){

		LineDocumentDefinition ldd = new LineDocumentDefinition("dispensing_label", 0, 0, 0, 0);
		
		try {
			// A load failure is only logged; building goes on with whatever dimensions the
			// definition then reports.
			ldd.load();
		} catch (IOException e) {
			LogUtils.logException(e);
		}

		// The summary is written to the labels folder (where DispensingLabelSummaryPrinter loads it)
		// with the dimensions copied from the base label, so it has the same size as a single
		// dispensing label.
		ldd = new LineDocumentDefinition(getDocumentName(), ldd.getWidth(), ldd.getHeight(), ldd.getGap(), ldd.getMargin());

		// One slot for the header line plus one per item, e.g. 3 items give 4 lines.
		ldd.setLines(new LabelLine[scriptItems.length + 1]);
		ldd.setCondensed(true);

		ldd.clearLines();

		String dateText;
				
		String description;
		String quanity;
		String numbering;

		int width = ldd.getWidth();
		
		LabelLine labelLine = new LabelLine();
		
		labelLine.setFontSize(20);

		long patientNumber;

		patientNumber = bill.getAccount().getNumber();

		// Across this method the third and fourth StaticText arguments act as start column and
		// field length, as the calls that pass text.length() show.
		labelLine.addLineItem(new StaticText(true, false, 0, 8, patientNumber + ""));			

		// Labels narrower than 71 use tighter columns: name from 10 (up to 35 chars), date at 43,
		// description from 5 (up to 40), quantity at 46. Wider labels use 50, 62, 4/47 and 52.
		if(width < 71){
			
			if(bill.getPatient() != null && bill.getPatient().getFullReversedDisplayName() != null){

				String name = bill.getPatient().getFullReversedDisplayName();
				
				if(name != null){
	
				 	if (name.length() > 34) {
						labelLine.addLineItem(new StaticText(true, false, 10, 35, name.substring(0, 35)));
					} else {
						labelLine.addLineItem(new StaticText(true, false, 10, name.length(), name));
					}
				}
			}
			
			// Narrow layout: the date is placed at column 43, after the 35-character name field.
			synchronized(sdf) { dateText = sdf.format(bill.getDateOfService()); }

			labelLine.addLineItem(new StaticText(true, false, 43, 10, dateText));

			ldd.addLine(labelLine);

			for(int i = 0; i < scriptItems.length; i++){
	
				labelLine = new LabelLine();
				
				labelLine.setFontSize(20);
							
				description = scriptItems[i].getDescription();					
				quanity = SQLUtils.fieldToString(scriptItems[i].getQuantity());
				// Position of the item across all summaries, e.g. startItemNo 0 and i 2 give "3.".
				numbering = (startItemNo + i + 1) + ".";
				
				labelLine.addLineItem(new StaticText(false, false, 0, numbering.length(), numbering));
				
				if(description != null){
			
					if (description.length() > 40) {
						labelLine.addLineItem(new StaticText(false, false, 5, 40, description.substring(0, 40)));
					} else {
						labelLine.addLineItem(new StaticText(false, false, 5, description.length(), description));
					}
				}
					
				// A null quantity leaves the line without a quantity column; a null description
				// likewise leaves only the number.
				if(quanity != null){
					labelLine.addLineItem(new StaticText(false, false, 46, quanity.length(), quanity));
				}
	
				ldd.addLine(labelLine);
			}
			
		} else {
			
			if(bill.getPatient() != null && bill.getPatient().getFullReversedDisplayName() != null){

				String name = bill.getPatient().getFullReversedDisplayName();
				
				if(name != null){
	
				 	// Wide layout allows up to 50 name characters before the date at column 62.
				 	if (name.length() > 49) {
						labelLine.addLineItem(new StaticText(true, false, 10, 50, name.substring(0, 50)));
					} else {
						labelLine.addLineItem(new StaticText(true, false, 10, name.length(), name));
					}
				}
			}
			
			synchronized(sdf) { dateText = sdf.format(bill.getDateOfService()); }

			labelLine.addLineItem(new StaticText(true, false, 62, 10, dateText));

			ldd.addLine(labelLine);

			for(int i = 0; i < scriptItems.length; i++){
	
				labelLine = new LabelLine();
				
				labelLine.setFontSize(20);
							
				description = scriptItems[i].getDescription();					
				quanity = SQLUtils.fieldToString(scriptItems[i].getQuantity());
				numbering = (startItemNo + i + 1) + ".";
				
				labelLine.addLineItem(new StaticText(false, false, 0, numbering.length(), numbering));
				
				if(description != null){
			
					// Description is capped at 47 characters so it ends before the quantity at
					// column 52.
					if (description.length() > 47) {
						labelLine.addLineItem(new StaticText(false, false, 4, 47, description.substring(0, 47)));
					} else {
						labelLine.addLineItem(new StaticText(false, false, 4, description.length(), description));
					}
				}
					
				if(quanity != null){
					labelLine.addLineItem(new StaticText(false, false, 52, quanity.length(), quanity));
				}
	
				ldd.addLine(labelLine);
			}
			
		}

		try {
			ldd.write();
		} catch (IOException e) {
			Application.showException("Unable to save " + getDocumentName(), e);
			// null tells the caller not to print: the labels folder holds no summary or an older one.
			return null;
		}

		// The caller prints the document by this name.
		return getDocumentName();
	}
}
