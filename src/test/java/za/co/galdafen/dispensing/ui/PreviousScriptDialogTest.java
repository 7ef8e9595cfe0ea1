/*
 * Checks how the previous script dialog reports its choice. Closing the window clears the
 * selection. Choosing a bill that has no chronic script leaves the dialog open. The authorisation
 * number follows the bill currently selected.
 */
package za.co.galdafen.dispensing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;

import org.junit.Test;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.dispensing.ChronicScriptBillItem;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.practice.Practice;

public class PreviousScriptDialogTest {

	@Test
	public void closingTheWindowAfterSelectingABillIsACancel() {
		Bill bill = Bill.createBill(new Account());
		PreviousScriptDialog dlg = new PreviousScriptDialog(new Bill[] { bill });
		dlg.setBill(bill);
		dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING));
		// setBill alone does not make the choice final; closing the window is treated as a cancel.
		assertNull(dlg.getSelectedBill());
	}

	@Test
	public void choosingABillWithoutAChronicScriptKeepsTheDialogOpen() {
		Bill plain = Bill.createBill(new Account());
		PreviousScriptDialog dlg = new PreviousScriptDialog(new Bill[] { plain });
		dlg.setBill(plain);
		// what Enter or Space on the row does
		dlg.tableItemChosen();
		// The dialog refuses to close for a bill with no chronic script item, so it is still
		// displayable and has to be disposed here.
		assertTrue(dlg.isDisplayable());
		dlg.dispose();
	}

	@Test
	public void aBillWithoutAChronicScriptHasNoAuthorisationNumber() throws Exception {
		// A newly created practice is set as the current instance before the chronic bill item is
		// built.
		Practice.setInstance(Practice.createNewPractice());
		// an empty chronic script, without the script number that createChronicScript reads from the database
		Constructor<Script> newScript = Script.class.getDeclaredConstructor(int.class);
		// The constructor that takes a script type is not public, so it is opened by reflection.
		newScript.setAccessible(true);
		Bill chronic = Bill.createBill(new Account());
		ChronicScriptBillItem item = new ChronicScriptBillItem(chronic);
		item.setAuthorisationNumber("AUTH1");
		item.setScript(newScript.newInstance(Script.TYPE_CHRONIC));
		chronic.setChronicScriptItem(item);
		Bill plain = Bill.createBill(new Account());
		PreviousScriptDialog dlg = new PreviousScriptDialog(new Bill[] { chronic, plain });
		dlg.setBill(chronic);
		// The number is read from the chronic item of the selected bill.
		assertEquals("AUTH1", dlg.getSelectedAuthorisationNumber());
		dlg.setBill(plain);
		assertEquals(plain, dlg.getSelectedBill());
		// After switching to the plain bill, the selection moves to it and there is no
		// authorisation number to report.
		assertNull(dlg.getSelectedAuthorisationNumber());
	}
}
