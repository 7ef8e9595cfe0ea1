/*
 * Collects employee details for a company-paid bill in a CompanyPanel bound to a
 * CompanyBillDetails built from the bill. Accepting commits the panel, attaches the details to the
 * bill, and replaces this step with a NewBillDetailsStep under the same parent.
 */
package za.co.galdafen.billing.ui;

import javax.swing.JComponent;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.CompanyBillDetails;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

public class NewCompanyDetailsStep extends AbstractUIStep {

	private CompanyPanel ui;

	private Bill bill;

	private CompanyBillDetails companyBillDetails;

	/**
	 * @param task
	 * @param ancestor
	 * @param bill
	 */
	public NewCompanyDetailsStep(Task task, UIStep ancestor, Bill bill) {
		super("Employee Details", task, null, ancestor);
		this.bill = bill;
		this.companyBillDetails = new CompanyBillDetails(bill);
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
		// Built once with the details and the bill's patient.
		if (this.ui == null)
			this.ui = new CompanyPanel(this.companyBillDetails, 
					this.bill.getPatient());
		return this.ui;
	}

	/**
	 * @throws ValidationException
	 * @see za.co.galdafen.oaf.UIStep#accept()
	 */
	@Override
	public boolean accept() throws ValidationException {
		// If the commit fails, the bill keeps no details and the step stays open.
		if (!this.ui.commitChanges())
			return false;
		this.bill.setAdditionalDetails(this.companyBillDetails);
		GaldaFen.getMainFrame().setUiStep(new NewBillDetailsStep(this.task, getParentStep(), this.bill));
		return true;
	}
	
	@Override
	public void activate() {
		// Uses the panel directly, so getUI must have run first.
		this.ui.activate();
	}
}
