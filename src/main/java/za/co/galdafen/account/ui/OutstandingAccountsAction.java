/*
 * Button action that, on each click, replaces the application's current step with a new
 * outstanding-accounts step, passing the remembered previous step, selection 0 and false.
 */
package za.co.galdafen.account.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;

import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.GaldaFen;

public class OutstandingAccountsAction extends AbstractAction {

	private UIStep oldCurrent;

	public OutstandingAccountsAction() {
		// The current step is captured when the action is built, not when it is clicked.
		this(GaldaFen.getInstance().getCurrentStep());
	}

	public OutstandingAccountsAction(UIStep oldCurrent) {
		this.oldCurrent = oldCurrent;
		putValue(NAME, "<html><body align=\"center\"><b><u>O</u>utstanding</b><br>Accounts</body></html>");
		putValue(MNEMONIC_KEY, KeyEvent.VK_O);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent ev) {
		GaldaFen.getInstance().setUiStep(
				new OutstandingAccountsStep(new SimpleTask("View Outstanding Accounts"), oldCurrent,
						0, false));
	}
}
