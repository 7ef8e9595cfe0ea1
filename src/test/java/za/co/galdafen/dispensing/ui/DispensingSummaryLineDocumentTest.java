/*
 * Checks that when the dispensing summary's XML cannot be saved, createXML reports this by
 * returning null instead of a document to print. The test points the application folder at a fresh
 * temporary directory, writes an empty label definition there, and blocks the summary's file path
 * with a folder.
 */
package za.co.galdafen.dispensing.ui;

import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import javax.swing.JDialog;

import org.junit.Test;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ModalDialogs;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.printing.linedocument.LabelLine;
import za.co.galdafen.printing.linedocument.LineDocumentDefinition;
import za.co.galdafen.utils.Utils;

public class DispensingSummaryLineDocumentTest {

	@Test(timeout = 30000)
	public void aSummaryThatCannotBeSavedIsNotGivenToPrint() throws Exception {
		File home = Files.createTempDirectory("summary").toFile();
		// All files the test writes go under this temporary folder instead of the real application
		// folder.
		System.setProperty(Utils.APPLICATION_FOLDER_PROPERTY, home.getPath());
		LineDocumentDefinition label = new LineDocumentDefinition("dispensing_label", 89, 36, 3, 2);
		label.setLines(new LabelLine[0]);
		// A label definition with no lines is saved first, so it is present in the folder when the
		// summary is made.
		label.write();
		// a folder stands where the summary's file goes, so writing it fails
		new File(home, "labels/DispensingLabelSummary.xml").mkdirs();
		Bill bill = Bill.createBill(new Account());
		bill.setDateOfService(new Date());
		// The failed write brings up a dialog. Pressing Close on it lets createXML return, and the
		// 30 second timeout ends the test if the dialog is never closed.
		ModalDialogs.pressWhenShown(JDialog.class, "Close");
		assertNull(new DispensingSummaryLineDocument(bill, new ScriptItem[0], 0).createXML());
	}
}
