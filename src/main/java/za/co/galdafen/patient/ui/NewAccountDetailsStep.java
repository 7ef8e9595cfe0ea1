/*
 * Shows and saves account details for a patient, or for a bare new account when the step has no
 * patient. The constructor builds the accept/discard and copy-dependants action groups and loads
 * patient actions from plugin extensions. prepare links an account to the patient and refreshes
 * the panel. When the practice allows several patients per account, it also adds medical aid
 * dependants that have no account. accept saves the panel, the account and the patient
 * registration in one transaction, then runs update actions and optional printing before returning
 * to the parent step. discardChanges undoes a link that prepare made.
 */
package za.co.galdafen.patient.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import javax.print.PrintException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountDetailsPanel;
import za.co.galdafen.account.ui.AccountLineDocument;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.oaf.printing.PrintCancelledException;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.patient.Dependant;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.printing.LineDocumentPrinter;
import za.co.galdafen.printing.linedocument.LabelDataSource;
import za.co.galdafen.printing.linedocument.LineDocument;
import za.co.galdafen.printing.linedocument.LineDocumentDefinition;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class NewAccountDetailsStep extends PatientUIStep {
	
	/**
	 * account details panel
	 */
	private AccountDetailsPanel ui;
	
	/**
	 * list of patient commands from extensions
	 */
	private ArrayList<PatientAction> actions = new ArrayList<PatientAction>();
	
	/**
	 * account object being created
	 */
	private Account account;
	
	/**
	 * true when prepare created the patient's account
	 */
	private boolean accountCreated;
	
	/**
	 * @param parentStep
	 * @param patient
	 */
	public NewAccountDetailsStep(Task task, UIStep parentStep, UIStep finishStep, Patient patient) {
		super(Strings.getString("AccountDetails"), task, parentStep, finishStep, patient);
		// The first group holds accept and discard. The second holds only the copy-dependants
		// action, so plugin actions loaded next form a third group after these two.
		ActionGroup actionGroup = new ActionGroup();
		actionGroup.addAction(new AcceptStepAction(this));
		actionGroup.addAction(new DiscardStepAction(this));
		addActionGroup(actionGroup);
		actionGroup = new ActionGroup();
		actionGroup.addAction(new CopyDependantsAction());
		addActionGroup(actionGroup);	
		loadExtensionActions();
		loadCommitActions();
	}
	
	/**
	 * Same as the main constructor but with no finish step.
	 */
	public NewAccountDetailsStep(Task task, UIStep parentStep, Patient patient) {
		this(task, parentStep, null, patient);
	}

	@Override
	public JComponent getUI() {
		// The panel is built lazily on the first call, so accept and activate, which use ui
		// directly, need getUI or prepare to have run first. With no patient, a fresh Account
		// backs the panel.
		if (ui == null) {
			if (patient == null) {
				account = new Account();
				ui = new AccountDetailsPanel(account, true);
			} else {
				ui = new AccountDetailsPanel(patient);
			}
		}
		return ui;
	}

	@Override
	public boolean accept() throws ValidationException, IOException {
		Connection connection = null;
		try {
			connection = CacheManager.createConnection();
			// With auto-commit off, the panel changes, the account write and the patient
			// registration are committed together or rolled back together in the catch blocks.
			connection.setAutoCommit(false);
			// A false result commits nothing and returns false; the finally block still closes the
			// connection.
			if (ui.commitChanges(connection)) {
				// The account is taken from the panel, so an account the panel replaced is the one
				// written.
				account = ui.getAccount();
				account.write(connection);				
				if (patient != null) Practice.getInstance().registerPatient(connection, patient);
				connection.commit();
				// Update actions run only after the commit succeeds.
				for (PatientUpdateAction a : this.updateActions) {
					a.update(patient);
				}
				// The account and practice are attached to the "account_label" node only while the
				// label prints, and the node is removed afterwards.
				if (Practice.getInstance().isAccountsPrintLabels()) {
					InteractionNode accLabel = Application.getInstance().getRootNode().getNode("account_label");
					LineDocument ll = new AccountLineDocument();
					accLabel.putAttribute("account", account);
					accLabel.putAttribute("practice", Practice.getInstance());					
					ll.setLabelDataSource(new LabelDataSource(accLabel, "za.co.galdafen.account_view"));
					LineDocumentDefinition ldd = new LineDocumentDefinition("account_label", 0, 0, 0, 0); //$NON-NLS-1$
					try {
						// A failed load is shown and logged, but printing still goes ahead with
						// this definition.
						ldd.load();
					} catch (IOException e) {
						Application.showException(e);
						LogUtils.logException(e);
					}
					ll.setLabelDefinition(ldd);
					// Print failures and cancellation are shown to the user; they do not undo the
					// committed save.
					try {
						LineDocumentPrinter.printDocument(ll);
					} catch (PrintCancelledException e) {
						GaldaFen.showInformation(e.getMessage(), "Print Cancelled"); //$NON-NLS-1$
					} catch (PrintException e) {
						GaldaFen.showException(e);
					} catch (IOException e) {
						GaldaFen.showException(e);
					}
					Application.getInstance().getRootNode().remove(accLabel);
				}
				// Because of the short-circuit, the confirmation dialog appears only when the
				// practice setting is on, and both pages print only on a yes.
				if (Practice.getInstance().isPrintRegistrationForm() && GaldaFen.showConfirmation("Do you want to print the Registration Form ?", "Resend Bill") == JOptionPane.YES_OPTION) { //$NON-NLS-1$ //$NON-NLS-2$
					JasperDocumentPrinter.printDocuments(new JasperDocument[] {new RegistrationFormCopy(patient), new RegistrationFormPage2(patient)});
				}
				if (getParentStep() instanceof PatientListener) ((PatientListener) getParentStep()).patientChosen(new ChoosePatientPanel.PatientChoiceEvent(patient));
				// With a patient, the field is reloaded from the patient's account before it is
				// published as the "account" parameter.
				GaldaFen.getInstance().getParameters().put("account", (patient == null) ? account : (this.account = patient.getAccount())); //$NON-NLS-1$
				getMainFrame().setUiStep(getParentStep());
				return true;
			}
			return false;
		} catch (ValidationException e) {
			// Rollback errors are only logged, so the validation message is still shown and the
			// method returns false.
			if (connection != null) try { connection.rollback(); } catch (SQLException ex) { LogUtils.logException(ex); }
			GaldaFen.showValidationError(e.getMessage());			
		} catch (Exception e) {
			if (connection != null) try { connection.rollback(); } catch (SQLException ex) { LogUtils.logException(ex); }
			GaldaFen.showException(e);
		} finally {
			// Runs on every path, including the early returns, so each connection is closed once.
			if (connection != null) try { connection.close(); connection = null; } catch (SQLException e) { LogUtils.logException(e); }
		}
		return false;
	}
	
	@Override
	public void prepare() {
		if (patient != null) {
			account = patient.getAccount();
			// Once true, the flag stays true. For example, a first prepare finds no account and
			// sets it true; a second prepare finds the linked account but keeps it true, so
			// discard still detaches it.
			accountCreated |= (account == null);
			if (account == null) {
				account = new Account();
				// With one patient per account, only the patient joins the new account.
				if (!Practice.getInstance().onePatientPerAccount()) {
					MedicalAidMembership membership = patient.getMedicalAidMembership();
					if (membership != null) {
						Dependant[] dd = membership.getDependants();
						membership = null;
						for (int i = 0; i < dd.length; i++) {
							Patient p = dd[i].getPatient();
							if ((p != null) && (p.getAccount() == null)) {
								account.addMember(p);
							}
						}
					}
				}
				// The patient is linked and added as a member, as well as any dependants added
				// above.
				patient.setAccount(account);
				account.addMember(patient);
			}
			// The name is reset on every prepare, for existing accounts too.
			account.setName(patient.getReversedDisplayName());
		}
		((AccountDetailsPanel) getUI()).refresh();
	}
	
	/**
	 * Enabled only when the step has a patient, because actionPerformed reads the patient and its
	 * account. That account is set by prepare.
	 */
	private class CopyDependantsAction extends AbstractAction {
		public CopyDependantsAction() {
			putValue(Action.NAME, Strings.getString("NewAccountDetailsStep.CopyMedicalAidDependants")); //$NON-NLS-1$
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
			putValue("infotext", "NewAccountDetailsStep.CopyDependantsInfoText"); //$NON-NLS-1$ //$NON-NLS-2$
			setEnabled(patient != null);
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// Both null checks below end the action without refreshing the panel.
			MedicalAidMembership membership = patient.getMedicalAidMembership();
			if (membership != null) {
				Dependant[] dd = membership.getDependants();
				membership = null;
				if (dd != null) {
					for (int i = 0; i < dd.length; i++) {
						// Only dependants with a patient and no account of their own are added, as
						// in prepare.
						Patient p = dd[i].getPatient();
						if ((p != null) && (p.getAccount() == null)) {
							patient.getAccount().addMember(p);
						}
					}
					ui.refresh();
				}
			}
		}
	}
	
	/**
	 * Each extension of the core "patientAction" point that has a "class" parameter is
	 * instantiated through its plugin's class loader. A failure is shown and that extension is
	 * skipped.
	 */
	@SuppressWarnings("unchecked")
	private void loadExtensionActions() {
		PluginManager pm = GaldaFen.getInstance().getPluginManager();
		ExtensionPoint ep = pm.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "patientAction"); //$NON-NLS-1$ //$NON-NLS-2$
		// The double cast lets the untyped extension collection be iterated as Extension, hence
		// the suppressed warning.
		for (Extension e : (Collection<Extension>) (Collection) ep.getConnectedExtensions()) {
			PatientAction patientAction = null;
			Extension.Parameter param = e.getParameter("class");	 //$NON-NLS-1$
			if (param != null) {
				PluginClassLoader cl = pm.getPluginClassLoader(e.getDeclaringPluginDescriptor());
				try {
					patientAction = (PatientAction) cl.loadClass(param.valueAsString()).newInstance();					
				} catch (Exception ee) {
					GaldaFen.showException(ee);
				}
			}
			if (patientAction != null) actions.add(patientAction);
		}
		// The group is added whenever any action loaded, but it stays empty if the step has no
		// patient.
		if (actions.size() > 0) {
			ActionGroup actionGroup = new ActionGroup();
			for (PatientAction p : actions) {
				if (patient != null) actionGroup.addAction(p);
			}
			addActionGroup(actionGroup);
		}
		updateActions();
	}
	
	@Override
	public void updateActions() {		
		if (actions.size() > 0) {
			for (PatientAction p : actions)
				p.setPatient(patient);
		}
	}

	@Override
	public void activate() {
		ui.activate();
	}

	/**
	 * Always returns true. The account field is cleared whether or not prepare created it.
	 */
	@Override
	public boolean discardChanges() {
		// Detaching an account created in prepare undoes the link made there, so a later
		// prepare builds a new account.
		account = null;
		if (patient != null && accountCreated) patient.setAccount(null);
		return true;
	}

}
