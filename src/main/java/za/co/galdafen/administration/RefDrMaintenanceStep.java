/*
 * Screen step hosting a RefDoctorPanel with Accept and Discard actions. accept validates the panel
 * and, if that passes, commits the rows and returns to the parent step; otherwise it stays on this
 * step. The panel is created lazily in getUI, which must run before accept.
 */
package za.co.galdafen.administration;

import java.io.IOException;

import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

final class RefDrMaintenanceStep extends AbstractUIStep {


	private RefDoctorPanel ui;


	protected RefDrMaintenanceStep(String task, UIStep parent) {
		super("Referring Doctor", task, null, parent);
		ActionGroup ag = new ActionGroup();
		ag.addAction(new AcceptStepAction(this));
		ag.addAction(new DiscardStepAction(this));
		addActionGroup(ag);
	}


	public boolean accept() throws ValidationException, IOException {
		if(!ui.validateAll())
			return false;
		
		ui.commit();

		// Returns to the parent step, not the previous step.
		getMainFrame().setUiStep(getParentStep());
		return true;
	}
	
	/**
	 * Left empty, so the actions are never enabled or disabled here.
	 */
	public void updateActions() {
	}


	
	public JComponent getUI() {
		if(ui == null){
			ui = new RefDoctorPanel();
		}
		return ui;
	}
}
