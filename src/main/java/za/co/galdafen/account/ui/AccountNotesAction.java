/*
 * Swing action, bound to Ctrl+N, that opens the notes dialog for its account and is enabled only
 * while it has one. setAccount also opens the dialog automatically for accounts flagged for auto
 * notes, once for each change of account.
 */
package za.co.galdafen.account.ui;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;

public final class AccountNotesAction extends AbstractAction {
	/**
	 * Shared by all instances, so the dialog auto-opens only when the new account differs from the
	 * last one set on any instance. With a flagged account A, setting A then A opens it once,
	 * while A, B, A opens it for each A.
	 */
	private static Account lastAccount = null;
	private Account account;

	public AccountNotesAction() {
		this(null);
	}


	public AccountNotesAction(Account anAccount) {
		super();
		account = anAccount;
		setEnabled(account!=null);

		putValue(AbstractAction.NAME, "Account Notes");
		putValue (AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke('N'
		    ,java.awt.event.InputEvent.CTRL_DOWN_MASK));
		// The icon is looked up relative to this class's package and is left out when the resource
		// is absent.
		URL imgURL = getClass().getResource("images/notes24.png");

		if (imgURL != null)
			putValue (AbstractAction.SMALL_ICON
				, new ImageIcon(imgURL));
	}

	public void actionPerformed(ActionEvent evt) {
			AccountNotesDialog.showAccountNotesDialog(account);
	}

	/**
	 * @return the account
	 */
	public Account getAccount() {
		return account;
	}

	/**
	 * @param newAccount the account to set
	 */
	public void setAccount(Account newAccount) {
		account = newAccount;
		setEnabled(account!=null);
		try {
			if (account!=null && account.getAutoNotes()&& !Utils.equals(account, lastAccount)){
				// Deferred to the event queue, so the dialog opens after the current event has
				// been handled.
				EventQueue.invokeLater(new Runnable(){
					
					public void run() {
						AccountNotesDialog.showAccountNotesDialog(newAccount);
						
					}
					
				});
				
			}
			// Updated even for accounts without auto notes. It is not updated when getAutoNotes
			// throws CacheException; that exception is shown to the user instead.
			lastAccount= account;
		} catch (CacheException e) {
			GaldaFen.showException(e);
		}
	}
}
