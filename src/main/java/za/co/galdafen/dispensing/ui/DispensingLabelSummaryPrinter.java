/*
 * Prints dispensing label summaries for a bill's script items behind a WaitDialog. The entry
 * points gather items from the bill's acute and then chronic scripts, optionally let the user pick
 * some, and hand them to a Worker. The Worker splits them into batches of at most ten. Each batch
 * becomes its own DispensingSummaryLineDocument, laid out by the "DispensingLabelSummary"
 * definition and sent to LineDocumentPrinter.
 */
package za.co.galdafen.dispensing.ui;

import java.awt.FlowLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.print.PrintException;
import javax.swing.JComponent;
import javax.swing.JPanel;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.printing.PrintCancelledException;
import za.co.galdafen.printing.LineDocumentPrinter;
import za.co.galdafen.printing.linedocument.LineDocumentDefinition;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.WaitDialog;
import za.co.galdafen.utils.logging.LogUtils;

public class DispensingLabelSummaryPrinter {
	private static final class Worker extends WaitDialog.Worker {
		private Bill bill;
		private ScriptItem[] scriptItems;
		private JPanel component;
		private boolean prompt;

		private Worker(Bill bill, ScriptItem[] scriptItems, boolean prompt) {
			this.bill = bill;
			// Cloned so that a caller changing its array afterwards does not change the batches.
			this.scriptItems = scriptItems.clone();
			this.prompt = prompt;
		}

		@Override
		public String getDescription() {
			return "Printing Labels";
		}

		@Override
		public JComponent getComponent() {
			if (component == null) {
				component = new JPanel();
				component.setLayout(new FlowLayout(FlowLayout.CENTER));
				component.add(new LogoLabel("pc.gif"));
				component.add(new LogoLabel("uploadarrow.gif"));
				component.add(new LogoLabel("buildreport.gif"));
			}
			return component;
		}

		@Override
		public void run() {
			// pageNo is the slot in the current batch and itemNo is the index of that batch's
			// first item; for 23 items, batches start at 0, 10 and 20 and hold 10, 10 and 3 items.
			int pageNo = 0;
			int itemNo = 0;
			
			ScriptItem[] printArray = createBatchArray(itemNo);
			
			for (ScriptItem scriptItem : scriptItems) {
				printArray[pageNo] = scriptItem;
				++pageNo;
				
				// Once ten slots are filled, the batch is printed and a new array sized for the
				// remaining items is made.
				if (pageNo>9) {
					printBatch(printArray, itemNo);
					
					itemNo += pageNo;
					pageNo = 0;
					printArray = createBatchArray(itemNo);
				}
			}
			
			// Null when the items ran out exactly at a batch boundary, as with 20 items after the
			// second batch, or when there were none, so nothing more is printed.
			if (printArray!=null) printBatch(printArray, itemNo);
		}
			
		private void printBatch(ScriptItem[] printArray, int itemNo) {
			DispensingSummaryLineDocument lineDocument = new DispensingSummaryLineDocument(bill, printArray, itemNo);
			lineDocument.setLabelDataSource(new DispensingLabelSummaryDataSource(bill, scriptItems));
			// A null XML result skips this batch without printing it.
			if (lineDocument.createXML() == null) {
				return;
			}

			LineDocumentDefinition lineDocumentDefinition = new LineDocumentDefinition("DispensingLabelSummary", 0, 0,
					0, 0);

			try {
				lineDocumentDefinition.load();
			} catch (IOException e) {
				Application.showError(e.getMessage());
				LogUtils.logException(e);
			}

			lineDocument.setLabelDefinition(lineDocumentDefinition);

			try {
				LineDocumentPrinter.printDocument(lineDocument, prompt);
				// After the first batch prints, later batches go out without a prompt; a cancelled
				// batch leaves prompt unchanged, so the next batch prompts again.
				prompt = false;
			} catch (PrintCancelledException ex) {
				GaldaFen.showInformation(ex.getMessage(), "Print Cancelled");
			} catch (PrintException ex) {
				Application.showException(ex);
			} catch (IOException ex) {
				Application.showException(ex);
			}
		}
		
		private ScriptItem[] createBatchArray(int itemNo) {
			// Returns ten slots while more than nine items remain, the exact remainder when one to
			// nine remain, and null when none remain.
			if  ((scriptItems.length-itemNo) > 9)
					return new ScriptItem[10];
			else if ((scriptItems.length-itemNo > 0)) 
				return new ScriptItem[scriptItems.length-itemNo];
			else 
				return null;
		}

		@Override
		public boolean isInteruptable() {
			return true;
		}

		@Override
		public void interupt() {
			// Besides the inherited interrupt handling, the user is warned that printing carries
			// on in the background.
			super.interupt();
			Application.showWarning(parentDialog,
					"The print job will silently continue in the background");
		}
	}

	public void rePrintLabels(Bill bill, boolean prompt) {
		
		ArrayList drugList = new ArrayList();
		if (bill.getAcuteScriptItem()!=null){
			Enumeration items = bill.getAcuteScriptItem().getScript().getItems();
			while (items.hasMoreElements()){
				drugList.add(items.nextElement());
			}
		}
		if (bill.getChronicScriptItem()!=null){
			Enumeration items = bill.getChronicScriptItem().getScript().getItems();
			while (items.hasMoreElements()){
				drugList.add(items.nextElement());
			}
		}
		
		// Only items returned by the dialog are printed; a null or empty selection ends the
		// reprint without printing anything.
		SelectScriptItemsDialog dlg = new SelectScriptItemsDialog(drugList);
		dlg.setVisible(true);
		ArrayList selectedItems = dlg.getItemsThatNeedLabels();
		
		if (selectedItems == null || selectedItems.isEmpty())
			return;
		ScriptItem[] scriptItems = new ScriptItem[selectedItems.size()];
		selectedItems.toArray(scriptItems);
		printLabels(bill, scriptItems, prompt);
	}	
	
	public static void printLabels(Bill bill, boolean prompt) {
		
		// Unlike rePrintLabels, this prints every item of both scripts without a selection step.
		ArrayList drugList = new ArrayList();
		if (bill.getAcuteScriptItem()!=null){
			Enumeration items = bill.getAcuteScriptItem().getScript().getItems();
			while (items.hasMoreElements()){
				drugList.add(items.nextElement());
			}
		}
		if (bill.getChronicScriptItem()!=null){
			Enumeration items = bill.getChronicScriptItem().getScript().getItems();
			while (items.hasMoreElements()){
				drugList.add(items.nextElement());
			}
		}
		
		ScriptItem[] scriptItems = new ScriptItem[drugList.size()];
		drugList.toArray(scriptItems);
		printLabels(bill, scriptItems, prompt);
	}
	

	public static void printLabels(Bill bill, ScriptItem[] scriptItems, boolean prompt) {
		new WaitDialog(new Worker(bill, scriptItems, prompt)).doWork();
	}
}
