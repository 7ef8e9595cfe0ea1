package za.co.galdafen.administration;

import java.io.IOException;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTable;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.PrintTableAction;
import za.co.galdafen.ui.PrintableTableFactory;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * AccountTransStep represents the UIStep showing an Account's transactions
 * 
 * 
 */
public class AccountTransStep extends AbstractUIStep
{

    /** The AccountTransPanel that is used to display UI components */
    private AccountTransPanel ui;
    /**
     * The account whose transactions are displayed
     */
    private Account  account;
    private Map<String,Object> parms;

    /**
     * Construct a new AccountTransStep for the provided account
     * 
     * @param name
     *            String name of the step
     * @param parentStep
     *            UIStep of the panel that called this step
     * @param account
     *            Account whose transactions need to be displayed
     * @param parms
     *            report parameters passed to the panel
     */
    public AccountTransStep(String name, UIStep parentStep, Account account, Map<String,Object> parms)
    {
        super("Transactions For Account", name, parentStep);
        this.account = account;
        this.parms = parms;
        // The print action reads the table lazily, so it only works after getUI has created the
        // panel.
        addTool(new PrintTableAction(new PrintableTableFactory()
        {
            @Override
            public String getPrintTitle()
            {
                return "Audit Trail";
            }

            @Override
            public JTable getTable()
            {
                return ui.getSettingsTable();
            }
        }));
    }

    @Override
    public boolean accept() throws ValidationException, IOException
    {
        // Accept does nothing but return to the previous step, because this step only displays
        // data.
        getMainFrame().setUiStep(getPreviousStep());
        return true;
    }

    @Override
    public JComponent getUI()
    {
        // The panel is built once and reused, so parameters passed to the constructor are read on
        // first display only.
        if (ui == null)
            ui = new AccountTransPanel(account, parms);
        return ui;
    }
}
