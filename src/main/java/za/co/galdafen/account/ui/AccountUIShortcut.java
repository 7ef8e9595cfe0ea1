/*
 * Base for account shortcuts: setAccount stores the account, clears uiStep and enables the
 * shortcut only when the account is non-null.
 */
package za.co.galdafen.account.ui;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.UIShortcut;
import za.co.galdafen.oaf.UIStep;

public abstract class AccountUIShortcut extends UIShortcut {

	protected Account account;
	protected UIStep uiStep;

	protected AccountUIShortcut() {}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
		uiStep = null;
		this.setEnabled(account != null);
	}
}
