/*
 * Hosts the patient chooser screen and the buttons, tools and shortcuts that act on whichever
 * patient is chosen there. The panel reports a choice through patientChosen, which calls
 * setPatient. setPatient reloads the patient from freshly cleared caches, hands it to the panel,
 * then re-enables actions and retargets shortcuts. Every action reads the shared patient field at
 * the moment it fires. Most actions replace the main frame's step with a sub-step whose parent is
 * this step, while label printing, form printing and scheme viewing run in place. Activation moves
 * the application's current interaction node to its "change_patient" child, and deactivation
 * restores the earlier node.
 */
package za.co.galdafen.patient.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountNotesAction;
import za.co.galdafen.billing.RoadAccidentFundClaim;
import za.co.galdafen.billing.WorkmansCompAClaim;
import za.co.galdafen.billing.ui.ChooseRoadAccidentFundClaimDialog;
import za.co.galdafen.billing.ui.ChooseWorkmansCompDialog;
import za.co.galdafen.billing.ui.RoadAccidentFundStep;
import za.co.galdafen.billing.ui.WorkmansCompStep;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.medicalaids.ui.FullOptionInfoPanel;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.printing.LabelManager;
import za.co.galdafen.printing.LabelPrinter;
import za.co.galdafen.printing.linedocument.LineDocument;
import za.co.galdafen.reminders.ui.ReminderAction;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.HideableAction;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.ui.UIShortcut;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class ChoosePatientStep extends AbstractUIStep implements PatientListener {
	
	/**
	 * The patient chosen in the panel, or null when none is chosen; setPatient may swap it for a
	 * copy reloaded by number.
	 */
	private Patient patient = null;
	
	/**
	 * Built lazily by getUI. activate dereferences it without a check, so getUI must have run
	 * before the first activate.
	 */
	private ChoosePatientPanel ui = null;

	private ChangePersonalInfoAction patientInfoAction;

	private ChangeMedAidInfoAction medAidInfoAction;

	private ChangeAccountInfoAction accInfoAction;

	/**
	 * Like printLabelsAction, printConsultationFormAction and schemeInfoAction, this stays null
	 * when the Cutdown parameter rules these actions out. updateActions repeats the same test
	 * before touching any of them.
	 */
	private PreviousBillsAction previousBillsAction;

	private PrintLabelsAction printLabelsAction;

	private PrintConsultationFormAction printConsultationFormAction;
	
	private ChangeWorkmansCompInfoAction workmansCompInfoAction;
	
	private ChangeRAFInfoAction rafInfoAction;

	private ViewSchemeInfoAction schemeInfoAction;
	
	private AccountNotesAction notesAction;
	
	private ViewPatientNotesAction viewPatientNotesAction;
	
	private ReminderAction reminderAction;
	
	/**
	 * Null until getShortcuts first runs, so updateShortcuts does nothing before then.
	 */
	private PatientUIShortcut[] shortcuts;
	
	/**
	 * prevNode is the node that was current when activate ran, and node is its "change_patient"
	 * child; deactivate makes prevNode current again.
	 */
	private InteractionNode prevNode;
	private InteractionNode node;


	public ChoosePatientStep(Task task, UIStep parentStep) {
		super("Choose Patient to Change",task, parentStep, parentStep);
		
		ActionGroup infoActions = new ActionGroup();
		infoActions.addAction(patientInfoAction = new ChangePersonalInfoAction());
		infoActions.addAction(accInfoAction = new ChangeAccountInfoAction());
		infoActions.addAction(medAidInfoAction = new ChangeMedAidInfoAction());
		addActionGroup(infoActions);
		ActionGroup specialInfoActions = new ActionGroup();
		specialInfoActions.addAction(workmansCompInfoAction = new ChangeWorkmansCompInfoAction());
		specialInfoActions.addAction(rafInfoAction = new ChangeRAFInfoAction());
		specialInfoActions.addAction(viewPatientNotesAction = new ViewPatientNotesAction());
		addActionGroup(specialInfoActions);
		// The view, print and bill-history groups are built only when Cutdown is absent or starts
		// with "false". For example, "false" keeps them, while "true" drops them and leaves their
		// fields null.
		if (Parameters.getString("Cutdown") == null || Parameters.getString("Cutdown").startsWith("false")) {
			ActionGroup viewActions = new ActionGroup();
			viewActions.addAction(schemeInfoAction = new ViewSchemeInfoAction());
			addActionGroup(viewActions);
			
			ActionGroup printActions = new ActionGroup();
			printActions.addAction(printLabelsAction = new PrintLabelsAction());
			addActionGroup(printActions);
			
			ActionGroup printActions2 = new ActionGroup();
			printActions2.addAction(printConsultationFormAction = new PrintConsultationFormAction());
			addActionGroup(printActions2);
			
			ActionGroup previousActions = new ActionGroup();
			previousActions.addAction(previousBillsAction = new PreviousBillsAction());
			addActionGroup(previousActions);
		}
		addTool(notesAction = new AccountNotesAction());
		// getReminderAction creates the reminder and binds it to this step, so updateActions can
		// use the reminderAction field directly.
		addTool(getReminderAction());
		// No patient is chosen yet, so this disables every patient action and hides the W.C.A and
		// R.A.F. actions.
		updateActions();
	}
	
	/**
	 * Creates the reminder action once and attaches it to this step; later calls return the same
	 * instance.
	 */
	private ReminderAction getReminderAction() {
		if (reminderAction == null) {
			reminderAction = new ReminderAction();
			reminderAction.setUIStep(this);
		}
		return reminderAction;
	}

	/**
	 * Registers this step as the panel's listener, so choices arrive through patientChosen. It
	 * also passes on a patient that was set before the panel existed.
	 */
	public JComponent getUI() {
		if (ui == null) {
			ui = new ChoosePatientPanel();
			
			ui.addPatientListener(this);
			if (patient != null) {
				ui.setPatient(patient);
			}
		}
		return ui;
	}
	
	public void activate() {
		// Captures the currently current node as prevNode and makes its "change_patient" child
		// current; this is skipped only when prevNode and node are the same object.
		if (prevNode == null || prevNode != node) {
			prevNode = Application.getInstance().getCurrentNode();
			Application.getInstance().setCurrentNode(node = prevNode.getNode("change_patient"));
		}

		// Clears the patient and account caches and reloads the chosen patient by number. This
		// way, data changed while a sub-step was showing is read again rather than taken from the
		// cache.
		if (patient != null) {
			long number = patient.getNumber();
			Patient.clearCache();
			Account.clearCache();

			try {
				setPatient(Patient.getPatient(number));
			} catch (IOException e) {
				// On failure the old patient object stays chosen and the error is shown to the
				// user.
				GaldaFen.showException(e);
			}
		}
		updateActions();
		ui.refresh();
		ui.activate();
	}
	
	/**
	 * Clears the "patient" attribute on this step's node, but only once activate has created that
	 * node, and then defers to the superclass.
	 */
	@Override
	public boolean discardChanges() {
		if (node != null) {
			node.putAttribute("patient", null);
		}
		return super.discardChanges();
	}
	
	/**
	 * Restores the node that was current before activate; if activate never ran, the current node
	 * is left alone.
	 */
	public void deactivate() {
		super.deactivate();
		if (prevNode != null) {
			Application.getInstance().setCurrentNode(prevNode);
		}
	}

	/**
	 * Opens the personal details sub-step for the chosen patient, with this step as its parent.
	 */
	private class ChangePersonalInfoAction extends AbstractAction {
		public ChangePersonalInfoAction() {
			super("<html><body align=\"center\">View / Change<br><b><u>P</u>ersonal Details</b></body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_P);
			putValue("infotext", "changePersonalInfo");
		}

		public void actionPerformed(ActionEvent evt) {
			getMainFrame().setUiStep(
					new ChangePersonalDetailsStep(task, ChoosePatientStep.this,
							patient));
		}
	}

	
	private class ChangeAccountInfoAction extends AbstractAction {
		public ChangeAccountInfoAction() {
			super("<html><body align=\"center\">View / Change<br><b><u>A</u>ccount Details</b></body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_A);
		}

		public void actionPerformed(ActionEvent evt) {
			getMainFrame().setUiStep(
					new ChangeAccountDetailsStep(task, null, 
							ChoosePatientStep.this, patient));
		}
	}

	private class ChangeMedAidInfoAction extends AbstractAction {
		public ChangeMedAidInfoAction() {
			super("<html><body align=\"center\">View / Change<br><b><u>M</u>edical Aid Details</b></body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_M);
		}

		public void actionPerformed(ActionEvent evt) {
			getMainFrame().setUiStep(
					new ChangeMedicalAidDetailsStep(task, 
							ChoosePatientStep.this, patient));
		}
	}
	
	private class ViewPatientNotesAction extends HideableAction {
		public ViewPatientNotesAction() {
			super("<html><body align=\"center\"><b>Patient <u>N</u>otes</b></body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_N);
		}

		public void actionPerformed(ActionEvent evt) {
			// If building the notes step throws, the error is shown and sub stays null, so the
			// current step remains on screen.
			PatientNotesStep sub = null;
			try {
				sub = PatientNotesStep.create(task, 
					ChoosePatientStep.this, patient);
			} catch (CacheException e) {
				GaldaFen.showException(e);
			}
			if (sub != null) {
				ChoosePatientStep.getMainFrame().setUiStep(sub);
			}
		}
	}


	private class ChangeWorkmansCompInfoAction extends HideableAction {
		public ChangeWorkmansCompInfoAction() {
			super("<html><body align=\"center\">View / Change<br><b><u>W</u>.C.A Details</b></body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_W);
		}

		public void actionPerformed(ActionEvent evt) {
			// patient is dereferenced without a check; updateExtraActions enables this action only
			// when a patient whose option is W.C. is chosen.
			MedicalAidMembership membership = patient.getMedicalAidMembership();
			WorkmansCompAClaim[] claims = null;
			// Nothing happens unless the option is W.C. With no existing claims, a blank W.C.A
			// step opens. Otherwise the dialog's selection is read after setVisible returns, and a
			// step opens only if a claim was picked.
			if (membership != null && membership.getOption().isWorkmansComp()) {
				try {
					claims = WorkmansCompAClaim.getClaimsFromPatient(patient);
				} catch (CacheException e) {
					GaldaFen.showException(e);
					// Returning here means no W.C.A step opens when the claims could not be read.
					return;
				}
				
				if (claims == null || claims.length == 0) {
					GaldaFen.getMainFrame().setUiStep(
							new WorkmansCompStep(
									task, 
									ChoosePatientStep.this, 
									patient, null, null));
				} else {
					ChooseWorkmansCompDialog dialog = new ChooseWorkmansCompDialog(patient);
					dialog.setVisible(true);
					if (dialog.getSelectedWorkmansComp() != null) {
						GaldaFen.getMainFrame().setUiStep(
								new WorkmansCompStep(
										task, 
										ChoosePatientStep.this, 
										patient, null, dialog.getSelectedWorkmansComp()));
					}
				}
			}
		}
	}


	private class ChangeRAFInfoAction extends HideableAction {
		public ChangeRAFInfoAction() {
			super("<html><body align=\"center\">View / Change<br><b><u>R</u>.A.F. Details</b></body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_R);
		}

		public void actionPerformed(ActionEvent evt) {
			MedicalAidMembership membership = patient.getMedicalAidMembership();
			RoadAccidentFundClaim[] claims = null;
			// Mirrors the W.C.A action for R.A.F. options: no claims opens a blank step, and
			// otherwise a claim must be picked in the dialog first.
			if (membership != null && membership.getOption().isRoadAccidentFund()) {
				try {
					claims = RoadAccidentFundClaim.getClaimsFromPatient(patient);
				} catch (CacheException e) {
					GaldaFen.showException(e);
					return;
				}
				
				if (claims == null || claims.length == 0) {
					GaldaFen.getMainFrame().setUiStep(
							new RoadAccidentFundStep(
									task, 
									ChoosePatientStep.this, 
									patient, null, null));
				} else {
					ChooseRoadAccidentFundClaimDialog dialog 
						= new ChooseRoadAccidentFundClaimDialog(patient);
					dialog.setVisible(true);
					if (dialog.getSelectedRoadAccidentFundClaim() != null) {
						GaldaFen.getMainFrame().setUiStep(
							new RoadAccidentFundStep(
									task, 
									ChoosePatientStep.this, 
									patient, null, dialog.getSelectedRoadAccidentFundClaim()));
					}
				}
			}
		}
	}
	
	private final class PrintLabelsAction extends AbstractAction {
		public PrintLabelsAction() {
			super("<html><body align=\"center\">Print<br><b>Patient <u>L</u>abel</b></body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_L);
		}

		public void actionPerformed(ActionEvent evt) {
			LineDocument document = null;
			int copies = 0;

			try {
				// A label is printed only when the manager yields a document and a positive copy
				// count; a count of 0 prints nothing. Read or print failures are shown with the
				// "Failed to print labels" message.
				LabelManager manager = PatientLabelManagerFactory.createLabelManager(patient);
				document = manager.buildLabel();
				copies = manager.getCopies();
				if (copies > 0 && document != null) {
					LabelPrinter.printLabels(copies, document);
				}
			} catch (IOException e) {
				GaldaFen.showException("Failed to print labels", e);
			}
		}
	}

	
	/**
	 * Prints a consultation form for the chosen patient without leaving this step.
	 */
	private final class PrintConsultationFormAction extends AbstractAction {
		public PrintConsultationFormAction() {
			super("<html><body align=\"center\">Print<br><b>Consultation <u>F</u>orm</b></body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_F);
		}

		public void actionPerformed(ActionEvent evt) {
			ConsultationForm form = new ConsultationForm(patient);
			JasperDocumentBuilder builder = new JasperDocumentBuilder(form);
			builder.buildDocument();
			JasperDocumentPrinter.printDocument(form);
		}
	}


	private class PreviousBillsAction extends AbstractAction {
		public PreviousBillsAction() {
			super("<html><body align=\"center\">View / Print <br><b>Bill <u>H</u>istory</b></body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_H);
		}

		public void actionPerformed(ActionEvent evt) {
			// If the bill history cannot be loaded from the cache, the error is shown and this
			// step stays current.
			try {
				getMainFrame().setUiStep(
						PatientBillHistoryStep.createPatientBillHistoryStep(task, 
								ChoosePatientStep.this, patient));
			} catch (CacheException e) {
				GaldaFen.showException(e);
			}
		}
	}


	private class ViewSchemeInfoAction extends AbstractAction {
		public ViewSchemeInfoAction() {
			putValue(Action.NAME,"<html><body align=\"center\">View <b><br>S<u>c</u>heme Details</b></body></html>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_C);
		}

		public void actionPerformed(ActionEvent evt) {
			// Shows an error instead of the panel when there is no membership or no scheme.
			// Otherwise it shows the membership's option in a JOptionPane message dialog, which
			// blocks until it is closed.
			if (patient.getMedicalAidMembership() == null) {
				GaldaFen.showError("Patient has no Medical Aid Details");
			} else if (patient.getMedicalAidMembership().getScheme() == null) {
				GaldaFen.showError("No scheme has been chosen");
			} else {
				FullOptionInfoPanel worker = new FullOptionInfoPanel();
				worker.setOption(patient.getMedicalAidMembership().getOption());
				
				JOptionPane.showMessageDialog(
						getMainFrame(), 
						worker, "Scheme Details", JOptionPane.PLAIN_MESSAGE);
			}
		}
	}


	@Override
	public void updateActions() {
		// Having a chosen patient is the single switch: each patient action is enabled exactly
		// when patient is non-null.
		boolean enabled = patient != null;
		
		patientInfoAction.setEnabled(enabled);
		accInfoAction.setEnabled(enabled);
		medAidInfoAction.setEnabled(enabled);
		
		// This is the same Cutdown test as in the constructor, so these four fields are non-null
		// whenever it passes.
		if (Parameters.getString("Cutdown") == null || Parameters.getString("Cutdown").startsWith("false")) {
			printLabelsAction.setEnabled(enabled);
			printConsultationFormAction.setEnabled(enabled);
			schemeInfoAction.setEnabled(enabled);
			previousBillsAction.setEnabled(enabled);
		}
		
		// With a patient, the notes tool gets the patient's account and the reminder gets the
		// patient; they are not enabled directly here. Without a patient, both are disabled.
		if (enabled) {
			notesAction.setAccount(patient.getAccount());
			reminderAction.setPatient(patient);
			reminderAction.setUIStep(this);
		} else {				
			notesAction.setEnabled(false);
			reminderAction.setEnabled(false);
		}
		
		viewPatientNotesAction.setEnabled(enabled);
		
		updateExtraActions(enabled);
	}

	
	/**
	 * First hides and disables both special actions, then reveals at most one of them. W.C.A wins
	 * when the option is workman's comp, and R.A.F. shows only otherwise; an option flagged as
	 * both shows only W.C.A. Having no patient, membership or option leaves both hidden.
	 */
	private void updateExtraActions(boolean enabled) {
		if (workmansCompInfoAction != null) {
			workmansCompInfoAction.setVisible(false);
			workmansCompInfoAction.setEnabled(false);
		}
		
		if (rafInfoAction != null) {
			rafInfoAction.setVisible(false);
			rafInfoAction.setEnabled(false);
		}
		
		if (enabled && patient.getMedicalAidMembership() != null
				&& patient.getMedicalAidMembership().getOption() != null) {
			if (patient.getMedicalAidMembership().getOption().isWorkmansComp()) {
				if (workmansCompInfoAction != null) {
					workmansCompInfoAction.setVisible(true);
					workmansCompInfoAction.setEnabled(true);
				}
			} else if (patient.getMedicalAidMembership().getOption().isRoadAccidentFund()) {
				if (rafInfoAction != null) {
					rafInfoAction.setVisible(true);
					rafInfoAction.setEnabled(true);
				}
			}
		}
	}

	/**
	 * The panel's callback for a user's choice; the chosen patient goes through setPatient.
	 */
	public void patientChosen(ChoosePatientPanel.PatientChoiceEvent obj) {
		setPatient(obj.getPatient());
	}

	/**
	 * Once the panel exists, a non-null patient is reloaded by number after both caches are
	 * cleared, and the copy goes to the panel. If the reload fails, the exception is only logged
	 * and the passed-in object is kept. Before the panel exists, nothing is reloaded; getUI hands
	 * the stored patient over later.
	 */
	public void setPatient(Patient patient) {
		this.patient = patient;
		if (ui != null) {
			if (this.patient != null) {
				long number = patient.getNumber();
				Patient.clearCache();
				Account.clearCache();

				try {
					this.patient = Patient.getPatient(number);
				} catch (IOException e) {
					LogUtils.logException(e);
				}
			}
			ui.setPatient(this.patient);
		}
		updateActions();
		updateShortcuts();
	}

	/**
	 * Points every shortcut at the current patient, which may be null.
	 */
	private void updateShortcuts() {
		if (shortcuts != null) {
			for (PatientUIShortcut short1 : shortcuts) {
				short1.setPatient(patient);
			}
		}
	}

	/**
	 * Returns false and validates nothing.
	 */
	public boolean accept() throws ValidationException, IOException {
		return false;
	}

	/**
	 * Builds the list once and caches it: the bill shortcut first, then plugin shortcuts in
	 * extension order. Each call retargets all shortcuts, because they were constructed with
	 * whatever patient was chosen on the first call, possibly null.
	 */
	public UIShortcut[] getShortcuts() {
		if (shortcuts == null) {
			List<PatientUIShortcut> l = new ArrayList<PatientUIShortcut>();
			l.add(new PatientBillShortcut(this, patient));
			loadExtensionShortcuts(l);
			shortcuts = l.toArray(new PatientUIShortcut[l.size()]);
		}
		for (PatientUIShortcut short1 : shortcuts) {
			short1.setPatient(patient);
		}
		return shortcuts;
	}

	/**
	 * For each extension connected to the core plugin's "patientShortcut" point, this loads the
	 * class named by its "class" parameter. The class is loaded through the declaring plugin's
	 * class loader and built with its (UIStep, Patient) constructor.
	 */
	private void loadExtensionShortcuts(List<PatientUIShortcut> list) {
		GaldaFen app = GaldaFen.getInstance();
		PluginManager pluginManager = app.getPluginManager();

		ExtensionPoint ext = pluginManager.getRegistry().getExtensionPoint(
				"za.co.galdafen.plugin.core", "patientShortcut");
		for (Iterator it = ext.getConnectedExtensions().iterator(); it
				.hasNext();) {
			Extension extension = (Extension) it.next();

			Extension.Parameter parameter = extension.getParameter("class");
			PatientUIShortcut shortcut = null;
			// Extensions without a "class" parameter are skipped.
			if (parameter != null) {
				PluginClassLoader classLoader = pluginManager
						.getPluginClassLoader(extension
								.getDeclaringPluginDescriptor());
				try {
					Class<?> shortcutClass = classLoader.loadClass(parameter
							.valueAsString());
					shortcut = (PatientUIShortcut) shortcutClass
							.getConstructor(UIStep.class, Patient.class)
							.newInstance(ChoosePatientStep.this, patient);
				} catch (Exception e) {
					GaldaFen.showException(e);
				}
			}
			if (shortcut != null) {
				list.add(shortcut);
			}
		}
	
	}


}
