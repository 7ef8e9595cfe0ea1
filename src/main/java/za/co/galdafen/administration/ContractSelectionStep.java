package za.co.galdafen.administration;

import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Wizard step for editing medical aid contract settings. Accepting it writes the changes.
 */
public class ContractSelectionStep extends AbstractUIStep {

	private ContractSelectionPanel ui;

	/**
	 * @param parentStep
	 */
	public ContractSelectionStep(String name, UIStep parentStep) {
		super("Contract Selection", name, null, parentStep);

		ActionGroup group = new ActionGroup();
		group.addAction(new AcceptStepAction(this));
		group.addAction(new DiscardStepAction(this));
		addActionGroup(group);
	}

	/**
	 * Check all contracts that are in the table against all the contracts in the DB. All contracts that do not appear
	 * in the table will be deleted. All contracts not in the DB, but in the table will be added. Existing contracts
	 * will be updated.
	 */
	public void commit() {
		MedAidContractSetting[] dbSettings = MedAidContractSetting.getAll();
		ArrayList<MedAidContractSetting> toBeDeleted = new ArrayList<MedAidContractSetting>();
		//Add all to deleted and remove all found in table. This way the deleted items will be left over and retained after the loop is complete.
		for (int i = 0; i < dbSettings.length; i++) {
			toBeDeleted.add(dbSettings[i]);
		}
		MedAidContractSetting[] tableSettings = ui.getMedAidContractSettings();
		for (int i = 0; i < tableSettings.length; i++) {
			if(toBeDeleted.contains(tableSettings[i])){
				toBeDeleted.remove(tableSettings[i]);
			}
			// Every table row is written, whether new or changed.
			tableSettings[i].write();
		}
		//Delete the items not in the table.
		for (MedAidContractSetting s : toBeDeleted) {
			s.delete();
		}


	}

	/**
	 *
	 * @see za.co.galdafen.oaf.UIStep#accept()
	 */
	public boolean accept() throws ValidationException, IOException {
		// Nothing is committed and the step stays open while validation fails.
		if (!ui.validateAll()) {
			return false;
		}
		commit();
		// The step returns to the parent only after a successful commit.
		getMainFrame().setUiStep(getParentStep());
		return true;
	}

	/**
	 *
	 * @see za.co.galdafen.ui.AbstractUIStep#getUI()
	 */
	@Override
	public JComponent getUI() {
		if (ui == null) {
			ui = new ContractSelectionPanel();
		}
		return ui;
	}
}
