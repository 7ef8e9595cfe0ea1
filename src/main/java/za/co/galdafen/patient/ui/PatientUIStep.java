/*
 * Base UI step that holds one patient and a list of PatientUpdateAction handlers.
 * loadCommitActions fills the list from plugin extensions connected to the core plugin's
 * patientCommitAction point, creating each declared class through its plugin's class loader.
 * addUpdateAction and removeUpdateAction add or drop handlers while holding the list's lock.
 * Subclasses override refresh to redraw their UI after the patient changes.
 */
package za.co.galdafen.patient.ui;

import java.util.Iterator;
import java.util.Vector;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;

public abstract class PatientUIStep extends AbstractUIStep {
    protected Patient patient;
    /**
     * Vector synchronises each call itself, and add and remove also lock on it explicitly.
     */
    protected Vector<PatientUpdateAction> updateActions = new Vector<PatientUpdateAction>();

    public PatientUIStep(final String id, final Task task, final UIStep parent, final UIStep sibling, final Patient patient) {
		super(id, task, parent, sibling);
		this.patient = patient;
	}
	
    public PatientUIStep(final String id, final Task task, final UIStep parent, final Patient patient) {
		super(id, task, parent);
		this.patient = patient;
	}
	
	public Patient getPatient() {
		return patient;
	}
	
	/**
	 * Indicate that the UIStep may have been changed. Derived classes should 
	 * override this method to refresh the UI provided 
	 *
	 */
	public void refresh() { }

	/**
	 * Each call appends new instances, so calling it twice leaves every handler in the list twice.
	 */
	protected final void loadCommitActions() {
		PatientUpdateAction updateAction;
		
		final PluginManager pluginManager = GaldaFen.getInstance().getPluginManager();
		final ExtensionPoint patientActions = pluginManager.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core","patientCommitAction");
		
		for (final Iterator<Extension> i = patientActions.getConnectedExtensions().iterator(); i.hasNext(); ) {
			final Extension extension = i.next();
			final Extension.Parameter clsName = extension.getParameter("class");
			updateAction = null;
			
			// An extension with no class parameter is skipped. A class that fails to load,
			// instantiate or cast is reported through showException and also skipped, so the
			// remaining extensions are still loaded.
			if (clsName != null) {
				final PluginClassLoader pca = pluginManager.getPluginClassLoader(extension.getDeclaringPluginDescriptor());
				try {
					updateAction = (PatientUpdateAction)pca.loadClass(clsName.valueAsString()).newInstance();				
				} catch (Exception e) {
					GaldaFen.showException(e);
				}
			}

			if (updateAction != null)
				updateActions.add(updateAction);
		}
	}

	public void addUpdateAction(final PatientUpdateAction action) {
		synchronized (updateActions) {
			updateActions.add(action);
		}
	}
	
	public void removeUpdateAction(final PatientUpdateAction action) {
		synchronized (updateActions) {
			updateActions.remove(action);
		}
	}

	public String getModule() {
		return "module.patient";
	}
}
