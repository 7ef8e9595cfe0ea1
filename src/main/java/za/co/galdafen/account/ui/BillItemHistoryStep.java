/*
 * Wraps a BillItemHistoryPanel for one bill item as a UI step titled "Bill Item History"; its
 * accept always returns false.
 */
package za.co.galdafen.account.ui;

import java.io.IOException;

import javax.swing.JComponent;

import za.co.galdafen.billing.BillItem;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

public final class BillItemHistoryStep extends AbstractUIStep {

	private BillItem billItem;

	public BillItemHistoryStep(Task parentTask, UIStep parentStep,
			BillItem billItem) {
		super("Bill Item History", parentTask, parentStep, parentStep);
		this.billItem = billItem;
	}

	private BillItemHistoryPanel ui;

	@Override
	public JComponent getUI() {
		// The panel is built on first request and then reused, so its history query runs once per
		// step.
		if (ui == null) {
			ui = new BillItemHistoryPanel(billItem);
		}
		return ui;
	}

	@Override
	public boolean accept() throws ValidationException, IOException {
		return false;
	}

}
