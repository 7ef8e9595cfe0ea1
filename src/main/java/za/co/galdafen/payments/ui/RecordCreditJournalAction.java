/*
 * Account action that, when fired, replaces the application's current UI step with a credit
 * journal step for the action's account.
 */
package za.co.galdafen.payments.ui;

import java.awt.event.ActionEvent;

import za.co.galdafen.account.ui.AccountAction;
import za.co.galdafen.journals.ui.RecordCreditJournalStep;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;

public final class RecordCreditJournalAction extends AccountAction {

	public RecordCreditJournalAction() {
		super("<html><body align=\"center\">Record<br><b><u>C</u>redit Journal</b></body></html>");
		// The mnemonic matches the underlined C in the HTML label.
		putValue(MNEMONIC_KEY, (int) 'C');
	}

	public void actionPerformed(ActionEvent ae) {
		UIStep step = new RecordCreditJournalStep(account);
		Application.getInstance().setUiStep(step);
	}
}
