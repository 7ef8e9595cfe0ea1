package za.co.galdafen.account.ui;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.ui.GaldaFen;

/**
 * Action that shows the notes dialog for an account as a modal dialog.
 */
public final class AccountNotesModalAction extends AbstractAction {
  
  /**
   * Account to display notes for
   */
  private Account account;
  
  /**
   * Default constructor to create a disabled action with no account set.
   */
  public AccountNotesModalAction() {
    // Disabled until an account is supplied.
    this(null);
  }
  
  /**
   * Create a new action with a reference to a specified Account.
   *
   * @param account Account
   */
  public AccountNotesModalAction(final Account account) {
    super();
    this.account = account;
    // Keeps the action disabled whenever there is no account to show.
    setEnabled(account != null);
    putValue(NAME, "Account Notes");
    putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK));
    URL url = getClass().getResource(("images/notes24.png"));
    if (url != null) {
      putValue(SMALL_ICON, new ImageIcon(url));
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void actionPerformed(ActionEvent e) {
    // Opened modal, so this call blocks until the dialog closes.
    AccountNotesDialog.showAccountNotesDialog(account, true);
  }
  
  public Account getAccount() {
    return account;
  }
  
  public void setAccount(Account account) {
    this.account = account;
    // Setting an account flagged for auto notes opens the notes at once, modal, before this method
    // returns.
    setEnabled(account != null);
    try {
      if (account != null) {
        if (account.getAutoNotes()) {
          AccountNotesDialog.showAccountNotesDialog(account, true);
        }
      }
    } catch (CacheException e) {
      GaldaFen.showException(e);
    }
  }
  
}
