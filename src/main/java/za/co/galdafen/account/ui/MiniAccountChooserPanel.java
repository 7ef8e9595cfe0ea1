/*
 * Lets the user pick one account by typing its number, pressing Enter or opening a search dialog,
 * and reports the choice to listeners. The outer panel holds one inner AccountPanel, which reuses
 * the number, name, filing-reference and balance display of MiniAccountInfoPanel and adds input
 * handling to the number field. Every route, whether a typed number, the search dialog or
 * setAccount called from outside, ends in AccountPanel.setAccount. That method fires an
 * object-selection event for a non-null account. It also fires a property change on this outer
 * panel when the account actually changes.
 */
package za.co.galdafen.account.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.Utils;

public final class MiniAccountChooserPanel extends JPanel {
	/**
	 * Property name of the change event fired on this outer panel, carrying the old and new
	 * account.
	 */
	public static final String PROPERTYNAME_ACCOUNT = "account";
	private AccountPanel accountPanel;

	/**
	 * Creates a new MiniAccountChooserPanel without an account.
	 */
	public MiniAccountChooserPanel() {
		this((Account) null);
	}

	/**
	 * Creates a new MiniAccountChooserPanel showing the given account.
	 */
	public MiniAccountChooserPanel(Account account) {
		this.setLayout(new VerticalLayout(2));
		accountPanel = new AccountPanel();
		accountPanel.setAccount(account);
		add(accountPanel);
	}

	public void addObjectSelectionListener(ObjectSelectionListener listener) {
		listenerList.add(ObjectSelectionListener.class, listener);
	}

	public void setAccount(Account account) {
		accountPanel.setAccount(account);
	}

	public void removeObjectSelectionListener(ObjectSelectionListener listener) {
		listenerList.remove(ObjectSelectionListener.class, listener);
	}

	/**
	 * Walks EventListenerList's flat array of class/listener pairs from the end, so listeners
	 * added later are told first. The event is built only once a matching listener is found, and
	 * that one event is shared by all of them.
	 */
	private void fireObjectSelected(Object value) {
		Object[] listeners = listenerList.getListenerList();
		ObjectSelectionEvent event = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ObjectSelectionListener.class) {
				if (event == null) {
					event = new ObjectSelectionEvent(this, value);
				}
				((ObjectSelectionListener) listeners[i + 1]).objectSelected(event);
			}
		}
	}

	private class AccountPanel extends MiniAccountInfoPanel {

		public AccountPanel() {

			// An insert whose first character is not a digit opens the search dialog instead of
			// reaching the field, so typing a letter starts a search; digit input goes on to
			// NumberDocument.
			accText.setDocument(new NumberDocument(13) {
				@Override
				public void insertString(int offset, String str, AttributeSet attributes) throws BadLocationException {
					if (str.length() > 0 && !Character.isDigit(str.charAt(0))) {
						findAccount();
					} else {
						super.insertString(offset, str, attributes);
					}
				}
			});

			accText.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// On Enter, an empty field opens the search and a known number moves focus on.
					// After an unknown number the error is shown and focus stays here.
					if (validateAccNo()) {
						if (accText.getText().length() == 0) {
							findAccount();
						} else {
							accText.transferFocus();
						}
					}
				}
			});

			Action accountSearchAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					findAccount();
				}
			};

			accText.getActionMap().put("search", accountSearchAction);
			InputMap accNoInputMap = accText.getInputMap();
			// F3 and Ctrl+F both run the same search action while the number field has focus.
			accNoInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "search");
			accNoInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK), "search");

		}

		/**
		 * Empty text clears the account and passes. A number equal to the current account's passes
		 * without a lookup. Otherwise the account is looked up and set, or an error is shown and
		 * the current account is left as it was. The local account below shadows the field.
		 */
		protected boolean validateAccNo() {
			String accNo = accText.getText().trim();
			if (accNo.length() == 0) {
				setAccount(null);
				return true;
			} else if (account != null && account.getNumber() == Long.parseLong(accNo)) {
				return true;
			}

			Account account = Account.getAccount(Long.parseLong(accNo));

			if (account == null) {
				GaldaFen.showValidationError(Strings.getString("AccountChooserPanel.AccountNotExist"));
				return false;
			}

			setAccount(account);
			return true;
		}

		private void findAccount() {
			AccountSearchDialog dialog = new AccountSearchDialog();
			dialog.setVisible(true);
			// A null result, such as the dialog closing without a choice, leaves the current
			// account untouched; focus returns to the number field either way.
			if (dialog.getAccount() != null) {
				setAccount(dialog.getAccount());
			}
			accText.requestFocus();
		}

		@Override
		public void setAccount(Account acc) {
			Account oldAccount = account;
			super.setAccount(acc);
			// Selection is reported only for a non-null account, while the property change fires
			// whenever old and new differ, including a change to null.
			if (acc != null && account != null) {
				fireObjectSelected(acc);
			}
			if (!Utils.equals(acc, oldAccount)) {
				MiniAccountChooserPanel.this.firePropertyChange(PROPERTYNAME_ACCOUNT, oldAccount, acc);
			}
		}

		public void activate() {
			accText.requestFocus();
		}
	}

	public void activate() {
		accountPanel.activate();
	}
}
