package za.co.galdafen.patient.ui;

import za.co.galdafen.patient.Patient;
import za.co.galdafen.printing.LabelManager;
import za.co.galdafen.reporting.DefaultLabelManager;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Factory for creating the appropriate {@link LabelManager}.
 */
public class PatientLabelManagerFactory {

	/**
	 * Get the required manager specific to the parameterization of the system.
	 * 
	 * @param patient
	 *            the patient to use
	 * @return the manager
	 */
	public static LabelManager createLabelManager(Patient patient) {
		LabelManager manager = null;

		// see if there is one defined
		Class<? extends LabelManager> managerClass = getParameter();

		// create the instance
		if(managerClass != null) {
			try {
				// Needs a public no-argument constructor; if creation fails, the failure is logged
				// and the default manager is used.
				manager = managerClass.newInstance();
			} catch (InstantiationException e) {
				LogUtils.logException(e);
			} catch (IllegalAccessException e) {
				LogUtils.logException(e);
			}
		}

		if(manager == null) {
			// use a default if possible
			DefaultLabelManager defaultManager = new DefaultLabelManager();
			defaultManager.setPatient(patient);
			return defaultManager;
		} else {
			manager.setPatient(patient);
			return manager;
		}
	}

	/**
	 * Get the parameter defining the implementation class name.
	 * 
	 * @return the parameter or <code>null</code> if not set
	 */
	private static Class<? extends LabelManager> getParameter() {
		// When the parameter is unset, no class is loaded and the caller falls back to
		// DefaultLabelManager.
		if(Parameters.getString("Practice.PatientLabel") == null) {
			return null;
		}

		try {
			// The cast is unchecked; a class that is not a LabelManager is accepted here and fails
			// later.
			return (Class<? extends LabelManager>)Class.forName(Parameters.getString("Practice.PatientLabel"));
		} catch (ClassNotFoundException e) {
			LogUtils.logException(e);
		} catch (SecurityException e) {
			LogUtils.logException(e);
		} catch (IllegalArgumentException e) {
			LogUtils.logException(e);
		}
		return null;
	}

}
