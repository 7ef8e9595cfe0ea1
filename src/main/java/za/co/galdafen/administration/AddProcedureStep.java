/*
 * Screen step for editing the table of user procedures, which builds its panel lazily through
 * getUI and offers Accept, Discard, Import and Export actions. Import runs an importer dialog and
 * then refreshes the panel. Export copies each procedure into a ten-column row for an exporter
 * dialog. On accept, the panel is validated first, then commit reconciles the stored procedures
 * with the panel's list, and only then does the main frame return to the parent step.
 */
package za.co.galdafen.administration;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.billing.UserProcedure;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Add/edit existing user procedures
 * 
 */
public class AddProcedureStep extends AbstractUIStep {
	/**
	 * Created only by getUI, so accept, commit and both actions assume the step has already been
	 * shown.
	 */
	private AddProcedurePanel ui = null;

	private class ImportAction extends AbstractAction {
		public ImportAction() {
			super("<b><u>I</u>mport Procedures</b>");
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_I));
		}

		/**
		 * The refresh runs after choose() returns, so the panel shows whatever the import wrote.
		 */
		public void actionPerformed(ActionEvent event) {
			UserProcedureImporter reader = new UserProcedureImporter();
			new ImporterUI(reader).choose();
			ui.refresh();
		}
	}

	private class ExportAction extends AbstractAction {
		public ExportAction() {
			super("<b><u>E</u>xport Procedures</b>");
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_E));
		}

		/**
		 * Each exported row keeps a fixed slot order: code, type, name, source list, an empty
		 * slot, time-based flag, duration flag, another empty slot, the literal "F", and the
		 * price.
		 */
		public void actionPerformed(ActionEvent event) {
			UserProcedure procs[] = ui.getProcedure();
			Object[][] procsForExport = new Object[procs.length][10]; 

			int count = 0;
			for (int i = 0; i < procs.length; i++) {
				procsForExport[i] = new Object[] {  procs[count].getCode(),
													procs[count].getType(),
													procs[count].getName(),
													procs[count].getSourceList(),
													null,
													new Boolean(procs[count].isTimeBased()),
													new Boolean(procs[count].isDurationRequired()),
													null,
													"F",
													procs[count].getPrice()
				};
				count ++;
			}
			UserProceduresExport exporter = new UserProceduresExport();
			exporter.setData(procsForExport);
			new ExporterUI(exporter).choose();
		}
	}

	/**
	 * Two separate action groups are added: accept and discard in the first, import and export in
	 * the second.
	 */
	protected AddProcedureStep(Task task, UIStep parentStep) {
		super("User Defined Procedure", task, null, parentStep);
		ActionGroup actionGroup = new ActionGroup();
		actionGroup.addAction(new AcceptStepAction(this));
		actionGroup.addAction(new DiscardStepAction(this));
		addActionGroup(actionGroup);

		actionGroup = new ActionGroup();
		actionGroup.addAction(new ImportAction());
		actionGroup.addAction(new ExportAction());
		addActionGroup(actionGroup);
	}

	/**
	 * A failed validation returns false before commit, so nothing is written and the step stays on
	 * screen.
	 */
	public boolean accept() throws ValidationException, IOException {
		if (!ui.validateAll())
			return false;
		commit();
		getMainFrame().setUiStep(getParentStep());
		return true;
	}

	/**
	 * Starts with every stored procedure marked for deletion and removes each one still present in
	 * the panel, matching with contains/remove and therefore the class's equals. For example,
	 * stored {A,B,C} and panel {A,C,D} writes A, C and D, then deletes only B.
	 */
	public void commit() {
		UserProcedure[] existing = UserProcedure.getAll();
		ArrayList toDelete = new ArrayList();
		for (int i = 0; i < existing.length; i++)
			toDelete.add(existing[i]);

		UserProcedure[] procedures = ui.getUserProcedures();
		try {
			for (int i = 0; i < procedures.length; i++) {
				if (toDelete.contains(procedures[i])) {
					toDelete.remove(procedures[i]);
				}
				procedures[i].write();
			}
			for (Iterator iter = toDelete.iterator(); iter.hasNext();) {
				UserProcedure proc = (UserProcedure) iter.next();
				// A procedure already used for billing is kept, and an error naming its code is
				// shown instead of deleting it.
				if (proc.hasBeenUsed())
					GaldaFen.showError("<htnl>Procedure code <b>" + proc.getCode()
									+ "</b> cannot be removed.\nIt has already been used for billing<html>");
				else 
					proc.delete();
			}
		} catch (CacheException e) {
			// A CacheException ends the loops at the failing item, so later writes and deletes do
			// not happen.
			Application.showException(e);
		}
	}

	public JComponent getUI() {
		if (ui == null)
			ui = new AddProcedurePanel();
		return ui;
	}
}
