/*
 * Runs the patient-information wizard step: a NewPatientPanel edits the patient, and accept saves
 * it in one database transaction, passes the saved patient to each PatientUpdateAction and moves
 * the main frame on to the medical aid details step. Update actions come from plugins connected to
 * the core patientCommitAction extension point when the step is built, plus any added later
 * through addUpdateAction. The step also offers accept, discard and printing of blank two-page
 * registration forms.
 */
package za.co.galdafen.patient.ui;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginRegistry;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class RegisterPatientStep extends AbstractUIStep {

	private NewPatientPanel ui;
	private Vector<PatientUpdateAction> updateActions = new Vector<PatientUpdateAction>();

	public RegisterPatientStep(Task task, UIStep prevStep) {
		this(task, prevStep, null);
	}

	public RegisterPatientStep(Task task, UIStep prevStep, Patient patient) {
		super(Strings.getString("RegisterPatientStep.PatientInformation"), task, null, prevStep);
		ui = new NewPatientPanel(this, patient);
		ActionGroup group = new ActionGroup();
		group.addAction(new AcceptStepAction(this));
		group.addAction(new DiscardStepAction(this));
		addActionGroup(group);
		group = new ActionGroup();
		group.addAction(new PrintRegistrationFormAction());
		addActionGroup(group);

		loadCommitActions();
	}

	public void addUpdateAction(PatientUpdateAction action) {
		synchronized (updateActions) {
			// Index 0 makes the most recently added action run first, ahead of the plugin actions
			// loaded by the constructor.
			updateActions.add(0, action);
		}
	}

	public void removeUpdateAction(PatientUpdateAction action) {
		synchronized (updateActions) {
			updateActions.remove(action);
		}
	}

	/**
	 * Loads the patient commit actions contributed by plugins.
	 */
	private void loadCommitActions() {
		PluginManager pm = GaldaFen.getInstance().getPluginManager();
		PluginRegistry pr =  pm.getRegistry();
		ExtensionPoint ep = pr.getExtensionPoint("za.co.galdafen.plugin.core", "patientCommitAction");
		// The raw cast only retypes the registry's collection; extensions without a class
		// parameter are skipped.
		for (Extension e: (Collection<Extension>) (Collection) ep.getConnectedExtensions()) {
			Extension.Parameter p = e.getParameter("class");
			PatientUpdateAction action = null;
			if (p != null) {
				// Loading through the declaring plugin's class loader resolves the class on that
				// plugin's classpath; newInstance needs an accessible no-argument constructor.
				PluginClassLoader cl = pm.getPluginClassLoader(e.getDeclaringPluginDescriptor());
				try {
					action  = (PatientUpdateAction)cl.loadClass(p.valueAsString()).newInstance();
				} catch (Exception ex) {
					// A failing class is reported and skipped, and the remaining extensions still
					// load.
					GaldaFen.showException(ex);
				}
			}
			if (action != null)
			    updateActions.add(action);
		}
	}

	public JComponent getUI() {
		return ui;
	}

	public boolean accept() throws ValidationException, IOException {
		Connection con = null;
		try {
			con = CacheManager.createConnection();
			// With autocommit off, the panel's writes on this connection form one transaction that
			// is committed here or rolled back below.
			con.setAutoCommit(false);
			// A false result commits nothing and keeps the user on this step.
			if (ui.commitChanges(con)) {
				con.commit();
				Patient p = ui.getPatient();
				// Update actions run only after the commit, so they see the saved patient; an
				// exception from one reaches the general handler below.
				for (PatientUpdateAction action : updateActions) {
					action.update(p);
				}
				try {
					// A navigation failure is shown but does not undo the save, so accept still
					// returns true.
					GaldaFen.getMainFrame().setUiStep(new NewMedicalAidDetailsStep(this.task, this, p));
				} catch (Exception ex) {
					GaldaFen.showException(ex);
				}

				return true;
			} else {
				return false;
			}
		} catch (ValidationException ex) {
			// Rollback failures are only logged, so the user sees the original validation message
			// rather than the rollback error.
			if (con != null) try {con.rollback();} catch (SQLException ex1) {LogUtils.logException(ex1);}
			GaldaFen.showValidationError(ex.getMessage());
			return false;
		} catch (Exception ex) {
			if (con != null) try {con.rollback();} catch (SQLException ex1) {LogUtils.logException(ex1);}
			GaldaFen.showException(ex);
			return false;
		} finally {
			if (con != null) try {con.close();con = null;} catch (SQLException ex) {LogUtils.logException(ex);}
		}
	}

	private final static class PrintRegistrationFormAction extends AbstractAction {
		public PrintRegistrationFormAction() {
			super("<html><body align=\"center\">Print Blank<br><b>Registration <u>F</u>orms</b></body></html>");
			this.putValue(Action.MNEMONIC_KEY, (int)'F');
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			JasperDocument[] docs = new JasperDocument[2];
			docs[0] = new RegistrationForm();
			docs[1] = new RegistrationFormPage2(null);
			JasperDocumentPrinter.printDocuments(docs);
		}

	}

	@Override
    public void activate() {
		if (ui != null) ui.activate();
	}

	public boolean discardChanges() {
		Patient p = ui.getPatient();
		// For an existing patient, an account or medical aid membership that was never saved is
		// detached; a new patient keeps everything.
		if (!p.isNew() && p.getAccount() != null && p.getAccount().isNew()) {
			p.setAccount(null);
		}
		if (!p.isNew() && p.getMedicalAidMembership() != null && p.getMedicalAidMembership().isNew()) {
			p.setMedicalAidMembership(null);
		}
		return true;
	}
}
