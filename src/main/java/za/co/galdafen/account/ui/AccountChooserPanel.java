/*
 * Lets the user pick an Account by typing an account number or filing reference, or by opening a
 * search dialog. Each change is reported to ObjectSelectionListeners and to property-change
 * listeners under "account". The inner AccountPanel validates the typed text, looks the account up
 * and calls its own setAccount. That method records the account on the application's current node
 * and then calls the outer setAccount, which stores it, pushes it back into AccountPanel and fires
 * both events. Callers use activate to set the field modes and focus once the panel is shown.
 */
package za.co.galdafen.account.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.patient.ui.NewAccountDetailsStep;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.Utils;

/**
 * A panel for selecting an Account. Register an ObjectSelectionListener
 * to get a callback when a new Account is selected.
 */
public class AccountChooserPanel
    extends JPanel
{
    /**
     * Property name passed to firePropertyChange whenever the outer setAccount changes the
     * selected account.
     */
    public final static String PROPERTYNAME_ACCOUNT = "account";
    protected AccountPanel accountPanel;
    /**
     * Last account accepted by the outer setAccount; new values are compared against it so events
     * fire only on a real change.
     */
    private Account account;

    public AccountChooserPanel()
    {
        setLayout(new VerticalLayout(2));
        accountPanel = new AccountPanel();
        add(accountPanel);
    }

    public void addObjectSelectionListener(ObjectSelectionListener l)
    {
        listenerList.add(ObjectSelectionListener.class, l);
    }

    public void removeObjectSelectionListener(ObjectSelectionListener l)
    {
        listenerList.remove(ObjectSelectionListener.class, l);
    }

    protected void fireObjectSelected(Object selected)
    {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        ObjectSelectionEvent ome = null;
        // listenerList stores class/listener pairs, so stepping by 2 from the last pair visits
        // each listener in reverse order of registration; the event is made only if an
        // ObjectSelectionListener is present, and all of them share it.
        for(int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if(listeners[i] == ObjectSelectionListener.class)
            {
                // Lazily create the event:
                if(ome == null)
                {
                    ome = new ObjectSelectionEvent(this, selected);
                }
                ((ObjectSelectionListener) listeners[i + 1]).objectSelected(ome);
            }
        }
    }

    private class AccountPanel
        extends AccountInfoPanel
    {
        public AccountPanel()
        {
            // Starts with no account; the account field gets a NumberDocument of length 13, which
            // activate swaps for an UppercaseDocument while a system account is shown.
            super(null);
            accText.setDocument(new NumberDocument(13));
            accText.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Enter in the account field: after a successful validation an empty field
                    // opens the search dialog (validateAccNo has already cleared the account),
                    // while a filled field moves focus on; a failed validation leaves focus where
                    // it is.
                    if(validateAccNo())
                    {
                        if(accText.getText().length() == 0)
                        {
                            findAccount();
                        } else
                        {
                            // Advance to next control
                            accText.transferFocus();
                        }
                    }
                }
            });

            // Key bindings for Account search
            AbstractAction searchAction = new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // F3 or Ctrl+F queue findAccount through Application.safeInvokeLater instead
                    // of running it inside the key event handling.
                    Application.safeInvokeLater(new Runnable()
                    {
                        public void run()
                        {
                            findAccount();
                        }
                    });
                }
            };
            // Registered in the field's default (focused) input map, so these keys search only
            // while the account field has focus.
            accText.getActionMap().put("search", searchAction);
            InputMap imap = accText.getInputMap();
            imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "search");
            imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), "search");

            fileRefText.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The result is ignored here: on failure validateFileRef has already shown an
                    // error and the account is left unchanged.
                    validateFileRef();
                }
            });
        }

        /**
         * Returns true without a lookup for an empty field or for the current account's own filing
         * reference; otherwise looks the account up by filing reference, showing an error and
         * returning false when none exists, and selecting it when found. Unlike validateAccNo, an
         * empty field does not clear the current account.
         */
        protected boolean validateFileRef()
        {
            String fileRef = fileRefText.getText().trim();
            if(fileRef.length() > 0)
            {
                if(account != null && fileRef.equals(account.getFilingReference()))
                {
                    // No change
                    return true;
                }
                Account acc = Account.getAccountFromFileRef(fileRef);
                if(acc == null)
                {
                    // File ref does not exist
                    GaldaFen.showValidationError(Strings.getString("AccountChooserPanel.AccountNotExist"));
                    return false;
                }
                setAccount(acc);
            }
            return true;
        }

        /**
         * An empty field clears the selection. While a system account is selected any text counts
         * as unchanged, so Long.parseLong is not reached; otherwise the same number skips the
         * lookup. A CacheException is shown and returns false; an unknown number shows an error,
         * refocuses the field and calls refresh(false).
         */
        protected boolean validateAccNo()
        {
            String acc = accText.getText().trim();
            if(acc.length() == 0)
            {
                // No account number entered
                setAccount(null);
                return true;
            }
            if(account != null)
            {
                if(account.isSystemAccount() ||
                    account.getNumber() == Long.parseLong(acc))
                {
                    // No change
                    return true;
                }
            }
            Account acct = null;
            try
            {
                acct = Account.getAccount(Long.parseLong(acc));
            } catch(CacheException e)
            {
                Application.showException(e);
                return false;
            }
            if(acct == null)
            {
                GaldaFen.showValidationError(Strings.getString("AccountChooserPanel.AccountNotExist"));
                accText.requestFocus();
                refresh(false);
                return false;
            }
            setAccount(acct);
            return true;
        }

        /**
         * Order: the base panel displays the account, the current node stores it as attribute
         * "account", then the outer setAccount stores it and fires events; that method calls back
         * here once more.
         */
        public void setAccount(Account account)
        {
            super.setAccount(account);
            Application.getInstance().getCurrentNode().putAttribute("account", account);
            AccountChooserPanel.this.setAccount(account);
        }

        /**
         * For a system account the field switches to an UppercaseDocument and both fields are
         * disabled before focus moves on; otherwise the NumberDocument is restored and focus goes
         * to the filing reference field when the practice setting asks for it, else to the account
         * field. The text is read and written back on each swap because it lives in the document
         * being replaced.
         */
        public void activate()
        {
            if(account != null && account.isSystemAccount())
            {
                // Allow transfer of focus
                if(accText.getDocument() instanceof NumberDocument)
                {
                    String val = accText.getText();
                    accText.setDocument(new UppercaseDocument(13));
                    accText.setText(val);
                }
                accText.setEnabled(false);
                fileRefText.setEnabled(false);
                accText.transferFocus();
            } else
            {
                if(!(accText.getDocument() instanceof NumberDocument))
                {
                    String val = accText.getText();
                    accText.setDocument(new NumberDocument(13));
                    accText.setText(val);
                }
                if(Practice.getInstance().defaultFocusToFilingRef())
                {
                    // Set focus to file reference control
                    fileRefText.setEnabled(true);
                    fileRefText.requestFocus();
                } else
                {
                    accText.requestFocus();
                }
            }
        }

        public void setShowBalance(boolean b)
        {
            balancePanel.setVisible(b);
        }

        /**
         * When the dialog returns an account, its number is written to the field and validated,
         * then the account is set directly. When it returns only a patient and the user confirms,
         * the selection is cleared and the main frame switches to NewAccountDetailsStep, with the
         * current step passed in two argument positions; that path returns without refocusing.
         * Every other outcome, including cancel, refocuses the account field.
         */
        private void findAccount()
        {
            AccountSearchDialog dlg = new AccountSearchDialog();
            dlg.setVisible(true);
            if(dlg.getAccount() != null)
            {
                accText.setText(Long.toString(dlg.getAccount().getNumber()));
                validateAccNo();
                setAccount(dlg.getAccount());
            } else
            {
                Patient p = dlg.getPatient();
                if(p != null &&
                    GaldaFen.showConfirmation(String.format("The selected Patient ( %s ) has no account details.\n" +
                        "Do you want to create a new Account for this patient?", p.getDisplayName()),
                        "No Account details found") == JOptionPane.YES_OPTION)
                {
                    // No account selected; create new one for this patient
                    setAccount(null);
                    UIStep callerStep = GaldaFen.getMainFrame().getUiStep();
                    GaldaFen.getMainFrame().setUiStep(new NewAccountDetailsStep(callerStep.getCurrentTask(),
                        callerStep, callerStep, p));
                    return;
                }
            }
            accText.requestFocus();
        }

    }

    public void activate()
    {
        accountPanel.activate();
    }

    public void setShowAccountBalance(boolean b)
    {
        accountPanel.setShowBalance(b);
    }

    public void refreshTotals(boolean exists)
    {
        accountPanel.refresh(exists);
    }

    public void setAccount(Account acc)
    {
        if(!Utils.equals(acc, account))
        {
            Account oldVal = account;
            // Assigned before accountPanel.setAccount so that the call back into this method sees
            // an equal value and returns, ending the loop between the two setAccount methods.
            account = acc;
            accountPanel.setAccount(account);
            fireObjectSelected(account);
            firePropertyChange(PROPERTYNAME_ACCOUNT, oldVal, account);
        }
    }

    /**
     * Reads the account from AccountPanel's base class state rather than from this class's account
     * field.
     */
    public Account getAccount()
    {
        return accountPanel.getAccount();
    }
}
