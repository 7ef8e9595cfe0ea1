/*
 * Action that prints one label for the current account. The account comes through setAccount,
 * which also enables the action only while an account is set. actionPerformed puts the account and
 * the practice on an interaction node, loads the label definition and sends a single copy to the
 * label printer.
 */
package za.co.galdafen.account.ui;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.KeyStroke;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.printing.LabelPrinter;
import za.co.galdafen.printing.linedocument.LabelDataSource;
import za.co.galdafen.printing.linedocument.LineDocument;
import za.co.galdafen.printing.linedocument.LineDocumentDefinition;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;

public class AccountLabelShortcut extends AccountUIShortcut {

    public AccountLabelShortcut(UIStep uiStep) {
        setEnabled(account != null);
        putValue(NAME, "<html><body align=\"center\">Print <b>Account Label"+"</b></body></html>"); //$NON-NLS-1$
        // The accelerator is set only when a shortcut key is configured for this action key.
        KeyStroke shortcutKey = GaldaFen.getInstance().getShortcutKey(getActionKey());
        if (shortcutKey != null) {
            putValue(ACCELERATOR_KEY, shortcutKey);
        }
    }

    public String getActionKey() {
        return "Account.PrintLabel"; //$NON-NLS-1$
    }

    protected UIStep getUIStep() {
        return null;
    }

    public void actionPerformed(ActionEvent e) {
        if (account != null) {
            LineDocument labels = new AccountLineDocument();
            // The account and the practice are stored on the accountlabel node, which is passed to
            // the label data source with the view name.
            InteractionNode node = Application.getInstance().getRootNode().getNode("accountlabel");
            node.putAttribute("account", account);
            node.putAttribute("practice", Practice.getInstance());
            labels.setLabelDataSource(new LabelDataSource(node, "za.co.galdafen.account_view")); //$NON-NLS-1$            
            labels.setCopies(1);
            LineDocumentDefinition labelDef = new LineDocumentDefinition("account_label", 0, 0, 0, 0); //$NON-NLS-1$

            // If the label definition cannot be loaded, the error is shown and logged, and nothing
            // is printed.
            try {
                labelDef.load();
            } catch (IOException ex) {
                GaldaFen.showError(ex.getMessage());
                LogUtils.logException(ex);
                return;
            }
            labels.setLabelDefinition(labelDef);
            LabelPrinter.printLabels(labels.getCopies(), labels);

        }
    }

    @Override
    public void setAccount(Account account) {
        super.setAccount(account);
        setEnabled(account != null);
    }

}
