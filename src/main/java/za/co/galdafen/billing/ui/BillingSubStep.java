/*
 * Base for billing sub-steps that edit part of a bill under a parent step and offer Accept and
 * Discard actions. prepare snapshots the bill in a memento, discardChanges restores that snapshot,
 * and accept keeps the edits and returns the main frame to the parent step.
 */
package za.co.galdafen.billing.ui;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

public abstract class BillingSubStep extends BillUIStep {
    /**
     * Taken only on the first prepare, so later prepares keep the first snapshot and a discard
     * rolls back to the bill as it was then.
     */
    protected Bill.Memento memento;

    public BillingSubStep(String name, Task task, UIStep parentStep, Bill bill) {
        super(name, task, null, parentStep, bill);
    }

    protected void addActions() {
        ActionGroup actionGroup = new ActionGroup();
        actionGroup.addAction(new AcceptStepAction(this));
        actionGroup.addAction(new DiscardStepAction(this));
        addActionGroup(actionGroup);
    }

	public boolean accept() throws ValidationException {
		// Accepting only switches back to the parent step; the memento is left as it is and the
		// edits stay on the bill.
		GaldaFen.getMainFrame().setUiStep(getParentStep());
		return true;
	}

    public void prepare() {
        if (memento == null) {
            memento = bill.getMemento();
        }
    }

    public boolean discardChanges() {
        // Relies on prepare having stored the memento first.
        bill.restoreFromMemento(memento);
        return true;
    }
}
