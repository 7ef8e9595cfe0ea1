/*
 * Runs the account types editing step: the panel lets the user edit descriptions, and accepting
 * reconciles the edited list with the stored types before returning to the parent step. Codes
 * still in the table are updated, new codes are inserted, and codes dropped from the table are
 * removed, with a confirmation when accounts still use them. Accept and discard are offered
 * together through the step's action group.
 */
package za.co.galdafen.administration;

import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import za.co.galdafen.account.AccountTypes;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * AccountTypesStep is the UIStep behind the account types panel
 * 
 */
public class AccountTypesStep extends AbstractUIStep
{

    /**
     * The panel used to display the various editing components to the user
     */
    private AccountTypesPanel ui;

    /**
     * Construct a new AccountTypesStep initialising toolbars and navigation parameters
     * 
     * @param name
     *            String name to display
     * @param parentStep
     *            UIStep from which this UI was called
     */
    public AccountTypesStep(String name, UIStep parentStep)
    {
        super("Account Types", name, null, parentStep);
        ActionGroup group = new ActionGroup();
        group.addAction(new AcceptStepAction(this));
        group.addAction(new DiscardStepAction(this));
        addActionGroup(group);
    }

    @Override
    public boolean accept() throws ValidationException, IOException
    {
        // Failing validation stops the accept before any stored type is touched.
        if (!ui.validateAll())
            return false;
        updateAccountTypes(ui.getTypes());
        // Navigation happens only after every update, insert and removal has run, so an exception
        // from the update leaves this step current.
        getMainFrame().setUiStep(getParentStep());
        return true;
    }

    @Override
    public JComponent getUI()
    {
        if (ui == null)
            ui = new AccountTypesPanel();
        return ui;
    }

    /**
     * Update the stored account types
     * @param newTypes AccountTypes.Types[] containing the list of account types to update
     * @throws CacheException
     */
    private void updateAccountTypes(AccountTypes.Types[] newTypes) throws CacheException
    {
        AccountTypes.Types[] existing = AccountTypes.getTypes();
        // Starts as every stored code, and codes matched by an edited row are struck off, so what
        // remains are the types deleted in the table. For example, stored codes 1, 2, 3 and edited
        // codes 1, 3, 4 update 1 and 3, insert 4 and leave 2 for removal.
        ArrayList<Integer> removeable = new ArrayList<Integer>();
        for (int i = 0; i < existing.length; i++)
            removeable.add(existing[i].code);
        for (int i = 0; i < newTypes.length; i++)
        {
            if (removeable.contains(newTypes[i].code))
            {
                AccountTypes.updateAccountType(newTypes[i]);
                // Integer.valueOf makes this remove the element equal to the code; passing the int
                // would remove by list position instead.
                removeable.remove(Integer.valueOf(newTypes[i].code));
            }
            else
                AccountTypes.insertAccountType(newTypes[i]);
        }
        for (Integer c : removeable)
        {
            // 0 removes the type; types still in use need confirmation
            int choice = JOptionPane.YES_OPTION;
            Integer count = AccountTypes.countAccounts(c);
            // A null or negative count skips the prompt and keeps the default, so the type is
            // removed. Zero accounts also removes it without asking, while one or more accounts
            // asks for confirmation, and any answer but yes keeps the type.
            if (count != null && count >= 0)
            {
                choice = JOptionPane.NO_OPTION;
                if (count == 0) choice = JOptionPane.YES_OPTION;
                if (count > 1)
                    choice = Application.showConfirmation("<HTML>You are about to <b>Delete</b> the Account Type of <br><br><b> " + AccountTypes.getType(c).description + "</b> <br><br> However the are <b>" + count
                            + " </b> Accounts that are currently set to this type. <br><br> If you confirm this message this account type will be <b>removed</b> <br>from <b>All</b> of these Accounts</HTML>", "Confirm Change Accounts");
                else if (count == 1)
                    choice = Application.showConfirmation("<HTML>You are about to <b>Delete</b> the Account Type of <br><br><b> "  + AccountTypes.getType(c).description + "</b> <br><br> However there is an account currently set to this type. <br><br> If you confirm this message this account type will be <b>removed</b> from this Account</HTML>", "Confirm Change Accounts");
            }
            if (choice == JOptionPane.YES_OPTION)
                AccountTypes.removeAccountType(c);
        }
    }
}
