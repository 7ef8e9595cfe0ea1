/*
 * Drives the step that edits a patient's personal and contact details inside a task. It snapshots
 * those details when built, adds accept and discard actions, then adds a second group of
 * plugin-supplied patient actions. getUI creates the panel lazily, and accept, activate and
 * refresh all use it, so getUI must run first. Accepting saves in one transaction and returns to
 * the parent step. Discarding rolls the patient back to the snapshot.
 */
package za.co.galdafen.patient.ui;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JComponent;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class ChangePersonalDetailsStep extends PatientUIStep
{
	/**
	 * Plugin actions, filled once when the step is built; updateActions gives each one the current
	 * patient.
	 */
	private ArrayList<PatientAction> actions = new ArrayList<PatientAction>();
	
	private ChangePersonalDetailsPanel	ui;
	/**
	 * Snapshot of the personal and contact fields taken in the constructor, so discarding undoes
	 * only edits made after the step was built.
	 */
	private Patient.Memento				memento;
	
	public ChangePersonalDetailsStep(Task task, UIStep parentStep, Patient patient)
	{
		super("Personal Details", task, null, parentStep, patient);

		memento = patient.getMemento(Patient.MEMENTO_FLAG_PERSONAL | Patient.MEMENTO_FLAG_CONTACTDETAILS);

		ActionGroup group = new ActionGroup();
		group.addAction(new AcceptStepAction(this));
		group.addAction(new DiscardStepAction(this));
		addActionGroup(group);

		loadExtensionActions();
		
		loadCommitActions();
	}
	
	private void loadExtensionActions()
	{
		PluginManager manager = GaldaFen.getInstance().getPluginManager();

		// Each extension on the core plugin's patientAction point names a class in its "class"
		// parameter. That class is loaded through the declaring plugin's own class loader and
		// built with its no-argument constructor.
		ExtensionPoint registeredPatientEditorsExtPt = manager.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "patientAction");
		Collection<Extension> connectedExtensions = registeredPatientEditorsExtPt.getConnectedExtensions();
		for (Extension extension : connectedExtensions)
		{
			PatientAction action = null;
			
			Extension.Parameter param = extension.getParameter("class");
			if (param != null)
			{
				PluginClassLoader loader = manager.getPluginClassLoader(extension.getDeclaringPluginDescriptor());
				try
				{
					action = (PatientAction) loader.loadClass(param.valueAsString()).newInstance();
				}
				catch (Exception e)
				{
					// A class that fails to load, cast or instantiate is reported and skipped, and
					// the other extensions still load.
					GaldaFen.showException(e);
				}
				
			}
			
			// Add action not null
			if (action != null)
			{
				actions.add(action);
			}
		}
		
		// Load into own toolbar of actions
		if (actions.size() > 0)
		{
			ActionGroup group = new ActionGroup();
			for (PatientAction action : actions)
			{
				group.addAction(action);
			}
			// The group is added only when at least one action loaded.
			addActionGroup(group);
		}
	}

	@Override
	public JComponent getUI()
	{
		if (ui == null)
			ui = new ChangePersonalDetailsPanel(patient);

		return ui;
	}

	public boolean accept() throws ValidationException, IOException
	{
		Connection db = null;
		try
		{
			// Start transaction
			db = CacheManager.createConnection();
			// With auto-commit off, every write the panel makes through db is committed or rolled
			// back together.
			db.setAutoCommit(false);

			// Get UI to commit update data
			if (!ui.commitChanges(db))
				return false;

			// Commit!
			db.commit();

			// Notify update actions, then return to the parent step
			for(PatientUpdateAction action : updateActions) {
				// Update actions hear about the change only after the commit succeeds.
				action.update(patient);
			}
			getMainFrame().setUiStep(getParentStep());
			return true;
		}
		catch (ValidationException e)
		{
			// Both failure paths roll back first and then return false. A validation failure shows
			// its message, and any other exception is shown in full.
			if (db != null)
				try { db.rollback(); } catch (SQLException x) { LogUtils.logException(x); }
			GaldaFen.showValidationError(e.getMessage());
		}
		catch (Exception e)
		{
			if (db != null)
				try { db.rollback(); } catch (SQLException e1) { LogUtils.logException(e1); }
			GaldaFen.showException(e);
		}
		finally
		{
			// The connection is closed on every path, including when commitChanges returns false.
			if (db != null)
				try { db.close(); } catch (SQLException e) { LogUtils.logException(e); }
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.oaf.UIStep#discardChanges()
	 */
	public boolean discardChanges()
	{
		patient.restoreFromMemento(memento);
		return true;
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.oaf.UIStep#activate()
	 */
	public void activate()
	{
		ui.activate();
	}

	public void updateActions() {
		if (actions.size() > 0)
		{
			for (PatientAction action : actions)
			{
				action.setPatient(patient);
			}
		}
	}

	@Override
	public void refresh() {
		ui.setPatient(patient);
	}

}
