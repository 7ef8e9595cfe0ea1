package za.co.galdafen.dispensing.ui;

import static org.junit.Assert.assertNull;

import java.awt.event.WindowEvent;

import org.junit.Test;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;

public class PreviousScriptDialogTest {

	@Test
	public void closingTheWindowAfterSelectingABillIsACancel() {
		Bill bill = Bill.createBill(new Account());
		PreviousScriptDialog dlg = new PreviousScriptDialog(new Bill[] { bill });
		dlg.setBill(bill);
		dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING));
		assertNull(dlg.getSelectedBill());
	}
}
