package za.co.galdafen.account.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import za.co.galdafen.billing.BillItem;
import za.co.galdafen.ui.GaldaFen;

/**
 * Lets the user split the outstanding balance of one bill item between the medical aid (on claim)
 * and the patient, through the custom split dialog.
 */
public abstract class AdjustLiabilityAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	/**
	 * The bill item to adjust, or null when none is selected.
	 */
	protected abstract BillItem getBillItem();

	/**
	 * Called after the on-claim amount was changed.
	 */
	protected abstract void notifyDone();

	@Override
	public void actionPerformed(ActionEvent e) {
		BillItem item = getBillItem();
		// With no item selected, no dialog is shown and notifyDone is not called.
		if (item == null) {
			return;
		}
		CustomSplitBalanceDialog dialog = new CustomSplitBalanceDialog(GaldaFen.getMainFrame(), true);
		dialog.setBillItem(item);
		dialog.setLocationRelativeTo(GaldaFen.getMainFrame());
		dialog.setVisible(true);
		// isCancelled is read after setVisible returns, so notifyDone runs only for a split the
		// user confirmed.
		if (!dialog.isCancelled()) {
			notifyDone();
		}
	}
}
