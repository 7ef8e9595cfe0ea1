/*
 * Base for UI steps that work on one account: the constructor wires an AccountShortcutsProvider to
 * this step, adds its tools and pushes the account everywhere. setAccount repeats the push,
 * sending the account to the provider's shortcuts and to each AccountAction in the step's action
 * groups.
 */
package za.co.galdafen.account.ui;

import java.util.Collection;

import javax.swing.Action;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIShortcut;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;

public abstract class AccountUIStep extends AbstractUIStep {
	protected Account account;
	private AccountShortcutsProvider shortcutsProvider;

	public AccountUIStep(String name, Task task, UIStep parent, Account account) {
		this(name, task, parent, parent, account);
	}

	public AccountUIStep(String name, Task task, UIStep parent,
			UIStep defaultUIStep, Account account) {
		super(name, task, parent, defaultUIStep);
		this.account = account;

		// Runs during construction, so any subclass override of updateActions or getActionGroups
		// executes before the subclass's own fields are initialised.
		shortcutsProvider = new AccountShortcutsProvider(this);
		shortcutsProvider.setAccount(account);
		for (Action action : shortcutsProvider.getTools()) {
			addTool(action);
		}

		updateShortcutsAndActions(account);
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
		updateShortcutsAndActions(account);
	}

	/**
	 * Final, so every account change updates the shortcuts first and then the actions.
	 */
	protected final void updateShortcutsAndActions(Account account) {
		shortcutsProvider.setAccount(account);

		updateActions();
	}

	@Override
	public void updateActions() {
		ActionGroup[] groups = getActionGroups();
		for (int i = 0; i < groups.length; i++) {
			for (Action action : groups[i].getActions()) {
				// Only AccountAction instances receive the account; other actions in the groups
				// are left as they are.
				if (action instanceof AccountAction) {
					((AccountAction) action).setAccount(getAccount());
				}
			}
		}
	}

	@Override
	public UIShortcut[] getShortcuts() {
		Collection<AccountUIShortcut> shortcuts = shortcutsProvider
				.getShortcuts();
		// Copies the provider's shortcut list into a new array on each call.
		return shortcuts.toArray(new AccountUIShortcut[shortcuts.size()]);

	}

	public String getModule() {
		return "module.account";
	}
}
