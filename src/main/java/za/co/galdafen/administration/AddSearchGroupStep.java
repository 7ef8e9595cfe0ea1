/*
 * Screen step for editing search groups in an AddSearchGroupPanel, offering only Accept and
 * Discard. Accepting validates the panel, writes every group in the panel, deletes stored groups
 * no longer listed, and returns to the parent step.
 */
package za.co.galdafen.administration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;

import za.co.galdafen.billing.SearchGroup;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Add/edit existing user/search groups.
 * 
 * 
 */
public class AddSearchGroupStep extends AbstractUIStep {
	private AddSearchGroupPanel ui = null;

	public AddSearchGroupStep(String taskName, UIStep parentStep) {
		super("User Defined Grouping", taskName, null, parentStep);
		ActionGroup actionGroup = new ActionGroup();
		actionGroup.addAction(new AcceptStepAction(this));
		actionGroup.addAction(new DiscardStepAction(this));
		addActionGroup(actionGroup);
	}

	/**
	 * A failed validation returns false before any write happens.
	 */
	public boolean accept() throws ValidationException, IOException {
		if (!ui.validateAll())
			return false;
		commit();
		getMainFrame().setUiStep(getParentStep());
		return true;
	}

	/**
	 * Uses the same reconcile as for procedures: stored {A,B}, panel {B,C} writes B and C and
	 * deletes A. Here groups are deleted without any usage check.
	 */
	public void commit() {
		SearchGroup[] existing = SearchGroup.getAll();
		ArrayList toDelete = new ArrayList();
		for (int i = 0; i < existing.length; i++)
			toDelete.add(existing[i]);

		SearchGroup[] grouping = ui.getSearchGroups();
		for (int i = 0; i < grouping.length; i++) {
			if (toDelete.contains(grouping[i]))
				toDelete.remove(grouping[i]);
			grouping[i].write();
		}
		for (Iterator iter = toDelete.iterator(); iter.hasNext();) {
			((SearchGroup) iter.next()).delete();
		}
	}

	public JComponent getUI() {
		if (ui == null)
			ui = new AddSearchGroupPanel();
		return ui;
	}
}
