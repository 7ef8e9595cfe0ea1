/*
 * Collects insurance-medical details in an InsuranceMedicalPanel bound to an InsuranceMedical
 * built from the bill. Accepting commits the panel, attaches the details to the bill, and moves to
 * a NewBillDetailsStep under the same parent.
 */
package za.co.galdafen.billing.ui;

import javax.swing.JComponent;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.InsuranceMedical;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

public class NewInsuranceMedicalStep extends AbstractUIStep {

	private InsuranceMedicalPanel ui;

	private Bill bill;

	private InsuranceMedical insuranceMedical;

	/**
	 * @param task
	 * @param ancestor
	 * @param bill
	 */
	public NewInsuranceMedicalStep(Task task, UIStep ancestor, Bill bill) {
		super("Insurance Medical", task, null, ancestor);
		this.bill = bill;
		this.insuranceMedical = new InsuranceMedical(bill);
		ActionGroup actionGroup = new ActionGroup();
		actionGroup.addAction(new AcceptStepAction(this));
		actionGroup.addAction(new DiscardStepAction(this));
		addActionGroup(actionGroup);
	}

	/**
	 * @return the ui
	 */
	@Override
	public JComponent getUI() {
		// Built once; the same instance is returned on every later call.
		if (this.ui == null)
			this.ui = new InsuranceMedicalPanel(this.insuranceMedical);
		return this.ui;
	}

	/**
	 * @throws ValidationException
	 * @see za.co.galdafen.oaf.UIStep#accept()
	 */
	@Override
	public boolean accept() throws ValidationException {
		// If the commit fails, nothing is attached to the bill and the step stays open.
		if (!this.ui.commitChanges())
			return false;
		this.bill.setAdditionalDetails(this.insuranceMedical);
		GaldaFen.getMainFrame().setUiStep(new NewBillDetailsStep(this.task, getParentStep(), this.bill));
		return true;
	}
	
	@Override
	public void activate() {
		// Uses the panel directly, so getUI must have run first.
		this.ui.activate();
	}
}
