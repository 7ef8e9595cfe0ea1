/*
 * A billing sub-step that shows an AnaestheticsPanel for the bill and adds tools to record and
 * play macros. It passes activation, refresh and quick-key requests on to the panel.
 */
package za.co.galdafen.anaesthetic.ui;

import java.awt.KeyboardFocusManager;

import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Macro;
import za.co.galdafen.billing.ui.BillUIStep;
import za.co.galdafen.billing.ui.BillingSubStep;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.validation.ValidationException;

public class BillAnaestheticsStep extends BillingSubStep {

	private AnaestheticsPanel ui;

	public BillAnaestheticsStep(Task task, UIStep step, Bill bill) {
		super(Strings.getString("Anaesthetic"), task, step, bill);
		this.addTool(recordMacroAction = new BillUIStep.RecordMacroAction(Macro.TYPE_PROCEDURE));
		this.addTool(playMacroAction = new BillUIStep.PlayMacroAction());
	}

	public JComponent getUI() {
		// The panel is built once, on the first request. activate, refreshUI and getQuickKeys
		// assume this has already run.
		if (ui == null) {
			ui = new AnaestheticsPanel(bill);
		}

		return ui;
	}

	@Override
	public void activate() {
		// The dispatcher added here is removed in deactivate, so the two calls must pair or it
		// stays registered after the step is left.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatch);

		ui.activate();
	}

	public void deactivate() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatch);
	}

	@Override
	public boolean accept() throws ValidationException {
		// An anaesthetic item with no procedure chosen is dropped and the bill recalculated before
		// the base validation runs.
		if (bill.getAnaestheticItem() != null && bill.getAnaestheticItem().getProcedure() == null) {
			bill.setAnaestheticItem(null);
			bill.recalculate();
		}

		return super.accept();
	}

	@Override
	protected void refreshUI() {
		ui.refresh();
	}

	public Action[] getQuickKeys() {
		return ui.getQuickKeys();
	}
}
