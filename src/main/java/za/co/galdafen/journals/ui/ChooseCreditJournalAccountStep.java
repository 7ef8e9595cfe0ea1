/*
 * Provides a wizard step that lets the user pick an account, then hands over to the step that
 * records a credit journal. The panel is built once, and a listener stores the last Account
 * selected. The step's own action passes that account and this step, as the one to return to, to
 * RecordCreditJournalStep.
 */
package za.co.galdafen.journals.ui;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountChooserPanel;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.validation.ValidationException;

class ChooseCreditJournalAccountStep extends AbstractUIStep {
	
	/**
	 * Stays null until the panel reports an Account selection.
	 */
	private Account account = null;
	private AccountChooserPanel ui;
	
	public ChooseCreditJournalAccountStep(String epr, UIStep uiStep) {
		super(Strings.getString("ChoosePaymentAccountStep.ChooseAccount"), epr, uiStep); //$NON-NLS-1$
		ActionGroup actionGroup = new ActionGroup();
		actionGroup.addAction(new RecordPaymentAction());
		addActionGroup(actionGroup);
	}
	
	@Override
	public JComponent getUI() {
		// Built only on the first call; later calls return the same panel with its listener.
		if(ui==null) {
			ui = new AccountChooserPanel();
			ui.addObjectSelectionListener(new ObjectSelectionListener() {
				public void objectSelected(ObjectSelectionEvent evt) {
					// Selections of any other type are ignored and leave the previous account.
					if(evt.getSelection() instanceof Account) {
						account = (Account)evt.getSelection();
					}
				}});
		}
		return ui;
	}

    @Override
	public boolean accept() throws ValidationException, IOException {return false;}
	
	private class RecordPaymentAction extends AbstractAction {
		
		public RecordPaymentAction() {
			putValue(NAME, Strings.getString("ChoosePaymentAccountStep.RecordPayment")); //$NON-NLS-1$
			// Alt+R triggers the action.
			putValue(MNEMONIC_KEY, (int)'R');
		}

		public void actionPerformed(ActionEvent e) {
			// Passes the account even if none was chosen, in which case it is null; task is
			// inherited from the superclass.
			GaldaFen.getMainFrame().setUiStep(new RecordCreditJournalStep(account, task, ChooseCreditJournalAccountStep.this));
		}
	}
}
