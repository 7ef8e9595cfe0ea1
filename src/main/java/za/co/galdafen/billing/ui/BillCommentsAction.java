package za.co.galdafen.billing.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.ui.GaldaFen;

/**
 * Action to show the Bill Comments Dialog.
 */
@SuppressWarnings("serial")
public final class BillCommentsAction extends AbstractAction {

    private Bill bill;

    /**
     * Construct a New BillCommentsAction.
     */
    public BillCommentsAction() {
        this(null);
    }

    /**
     * Construct a New BillCommentsAction for the specified bill.
     *
     * @param bill
     *            the bill in question
     */
    public BillCommentsAction(Bill bill) {
        super();
        this.bill = bill;
        boolean enabled = (bill != null);
        setEnabled(enabled);
        putValue(Action.NAME, "Comments");
        putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_N));
        // Application must already be set up before this action is created, since the icon is
        // loaded from it.
        putValue(Action.SMALL_ICON, Application.getInstance().getTinyIcon("comments.png"));
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed(ActionEvent ae) {

        // The dialog is modal, so this call returns only after it closes.
        BillCommentsDialog pid = new BillCommentsDialog(GaldaFen.getMainFrame(), bill);
        pid.setVisible(true);

    }

    /**
     * Answer the Bill.
     *
     * @return the Bill
     */
    public Bill getBill() {
        return bill;
    }

    /**
     * Set the Bill for this action.
     * @param bill the bill
     */
    public void setBill(Bill bill) {
        // Enabled state follows the bill so the action can be reused as the selection changes.
        this.bill = bill;
        boolean enabled = (bill != null);
        setEnabled(enabled);
    }

}
