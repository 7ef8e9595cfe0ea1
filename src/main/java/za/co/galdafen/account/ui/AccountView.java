/*
 * Contract for a component that displays an account and can be switched to another.
 */
package za.co.galdafen.account.ui;

import javax.swing.JComponent;

import za.co.galdafen.account.Account;

public interface AccountView {
	
	JComponent getViewComponent();
	
	void setAccount(Account account);
}
