/*
 * Base class for Swing actions on a single account. setAccount stores the account and enables the
 * action only when the account is non-null.
 */
package za.co.galdafen.account.ui;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import za.co.galdafen.account.Account;

abstract public class AccountAction extends AbstractAction {

	protected Account account;

	public AccountAction() {
		super();
	}

	public AccountAction(String name, Icon icon) {
		super(name, icon);
	}

	public AccountAction(String name) {
		super(name);
	}

	public void setAccount(Account acc) {
		account = acc;
		setEnabled(acc != null);
	}

	public Account getAccount(){
		return account;
	}
	
}
