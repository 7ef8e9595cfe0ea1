/*
 * Gathers the actions and shortcuts shown for one account: a fixed notes tool plus a shortcut list
 * that is built lazily from nine built-in shortcuts followed by any plugin-supplied ones.
 * setAccount pushes the account into the notes action and into every shortcut; the first call
 * builds the list, which loads the plugins. Each built-in shortcut is given the UI step passed to
 * the constructor.
 */
package za.co.galdafen.account.ui;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Action;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.ui.DebitNoteShortcut;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.reporting.accounts.AccountStatementShortcut;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;

public class AccountShortcutsProvider  {

	private Account account;
	private AccountNotesAction notesAction;
	/**
	 * Holds only the notes action; getTools returns this list itself.
	 */
	private ArrayList<Action> tools = new ArrayList<Action>();
	/**
	 * Null until the first getShortcuts call, then built once and reused, so plugins added later
	 * are not picked up.
	 */
	private ArrayList<AccountUIShortcut> shortcuts;
	private UIStep step;
	
	public AccountShortcutsProvider(UIStep step) {
		this.step = step;
		
		notesAction = new AccountNotesAction();
		tools.add(notesAction);
	}
	
	public Account getAccount() {
		return account;
	}
	
	/**
	 * Also builds the shortcut list if needed, since updateActions iterates it through
	 * getShortcuts.
	 */
	public void setAccount(Account account) {
		this.account = account;
		updateActions();
	}

	public Iterable<Action> getTools() {
		return tools;
	}
	
	public Collection<AccountUIShortcut> getShortcuts() {
		if (shortcuts == null) {
			shortcuts = new ArrayList<AccountUIShortcut>();
			shortcuts.add(new AccountDetailsShortcut(step));
			shortcuts.add(new NewPatientShortcut(step));
			shortcuts.add(new AccountLabelShortcut(step));
			shortcuts.add(new AccountPaymentShortcut(step));
			shortcuts.add(new AccountCreditNoteShortcut(step));
			shortcuts.add(new DebitNoteShortcut(step));
			shortcuts.add(new AccountStatementShortcut(step));
			shortcuts.add(new AccountBillShortcut(step));
			shortcuts.add(new SuspenseAccountHistoryShortcut(step));
			shortcuts.addAll(loadPluginShortcuts());
		}
		return shortcuts;
	}
	
	private void updateActions() {
		notesAction.setAccount(account);
		for (AccountUIShortcut shortcut : getShortcuts()) {
			shortcut.setAccount(account);
		}
		
	}
	
	/**
	 * Reads the accountShortcut extension point of the core plugin; each connected extension names
	 * its class in a "class" parameter, and that class is loaded through its declaring plugin's
	 * class loader. An extension without the parameter is skipped, a failing one is logged and
	 * skipped, and if the registry lookup itself fails the result is an empty list.
	 */
	private Collection<? extends  AccountUIShortcut> loadPluginShortcuts() {
		ArrayList<AccountUIShortcut> shortcuts = new ArrayList<AccountUIShortcut>();
		try {
			PluginManager manager = GaldaFen.getInstance().getPluginManager();
			ExtensionPoint point = manager.getRegistry().getExtensionPoint(
					"za.co.galdafen.plugin.core", "accountShortcut");

			// The raw cast adapts the untyped collection returned by the plugin registry.
			for (Extension extension : (Collection<Extension>) (Collection) point.getConnectedExtensions()) {
				Extension.Parameter parameter = extension.getParameter("class");
				AccountUIShortcut shortcut = null;

				if (parameter != null) {
					PluginClassLoader pluginClassLoader = manager
							.getPluginClassLoader(extension
									.getDeclaringPluginDescriptor());
					try {
						Class<?> billButtonClass = pluginClassLoader
								.loadClass(parameter.valueAsString());
						// Prefer a constructor taking the UI step, fall back to the no-arg one
						try {
							shortcut = (AccountUIShortcut) billButtonClass.getConstructor(UIStep.class).newInstance(step);
						} catch (NoSuchMethodException e) {
							shortcut = (AccountUIShortcut) billButtonClass.newInstance();
						}
						
						if (shortcut != null) {
							shortcuts.add(shortcut);
						}

					} catch (Exception e) {
						LogUtils.logException(e);
					}
				}
			}

		} catch (Exception e) {
			LogUtils.logException(e);
		}
		
		return shortcuts;
	}
}
