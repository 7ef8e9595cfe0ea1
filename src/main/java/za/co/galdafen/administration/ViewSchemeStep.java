package za.co.galdafen.administration;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Concrete step class for a UI Step that is used to view various forms of
 * information about a specific Option.
 * 
 */
public class ViewSchemeStep extends AbstractUIStep {
	/**
	 * Action used to amend the attributes of a Medical Aid Scheme
	 */
	private final class AmendSchemeAction extends AbstractAction {
		public AmendSchemeAction() {
			super(
					"<html><body align=\"center\">Amend<br><b><u>S</u>cheme</b></body></html>");
			// The mnemonic matches the underlined letter in the HTML label.
			putValue(MNEMONIC_KEY, (int) 'S');
		}

		public void actionPerformed(ActionEvent e) {
			// show the modal dialog
			new SchemeInfoDialog(ui.getscheme()).setVisible(true);
			ui.refresh();
		}
	}

	/**
	 * Action used to launch the View Co-Payments screen
	 */
	private final class ViewCoPaymentsAction extends AbstractAction {
		public ViewCoPaymentsAction() {
			super(
					"<html><body align=\"center\">View<br><b><u>C</u>o-Payments</b></body></html>");
			putValue(MNEMONIC_KEY, (int) 'C');
		}

		public void actionPerformed(ActionEvent e) {
			// if no Option is available, flag an error
			if (ui.getOption() == null) {
				GaldaFen.showValidationError("Please select an Option");
			} else {
				// show the co-payments for the selected Option
				getMainFrame().setUiStep(
						new ViewMedicineCoPaymentStep("Account Administration",
								ViewSchemeStep.this, ui.getOption()));
			}
		}
	}

	/**
	 * Action used to launch the View Exception screen
	 */
	private final class ViewExceptionsAction extends AbstractAction {
		public ViewExceptionsAction() {
			super(
					"<html><body align=\"center\">View<br><b><u>E</u>xclusions </b></body></html>");
			putValue(MNEMONIC_KEY, (int) 'E');
		}

		public void actionPerformed(ActionEvent e) {
			// if no Option is available, flag an error
			if (ui.getOption() == null) {
				GaldaFen.showValidationError("Please select an Option");
			} else {
				// show the exclusions for the selected Option
				getMainFrame().setUiStep(
						new ViewOptionExceptionsStep("Account Administration",
								ViewSchemeStep.this, ui.getOption()));
			}
		}
	}

	/**
	 * UI Component
	 */
	private ViewSchemePanel ui;

	/**
	 * The Option tracked by the view (or NULL). If this is not NULL, then the
	 * selection part of the UI component will not be displayed.
	 */
	private Option option;

	/**
	 * When an Option is given, Amend Scheme is not offered. Co-payments and exclusions each get
	 * their own group.
	 */
	public ViewSchemeStep(String imageSubName, UIStep parentStep, Option option) {
		super("View Scheme Information", imageSubName, parentStep);
		this.option = option;
		ActionGroup group = new ActionGroup();
		group.addAction(new ViewCoPaymentsAction());
		addActionGroup(group);
		group = new ActionGroup();
		group.addAction(new ViewExceptionsAction());
		addActionGroup(group);
	}

	/**
	 * Constructor for the View Scheme step.
	 * 
	 * @param imageSubName
	 *           The image name associated with the step.
	 * @param parentStep
	 *           Backward step.
	 */
	public ViewSchemeStep(String imageSubName, UIStep parentStep) {
		// This constructor adds Amend Scheme first. The option field stays null, so the panel
		// shows the Scheme, Plan and Option selection fields.
		super("View Scheme Information", imageSubName, parentStep);
		new ViewSchemeStep(imageSubName, parentStep, null);
		ActionGroup group = new ActionGroup();
		group.addAction(new AmendSchemeAction());
		addActionGroup(group);
		group = new ActionGroup();
		group.addAction(new ViewCoPaymentsAction());
		addActionGroup(group);
		group = new ActionGroup();
		group.addAction(new ViewExceptionsAction());
		addActionGroup(group);

	}

	public boolean accept() throws ValidationException, IOException {
		return true;
	}

	public JComponent getUI() {
		// The panel is built once, on first request, from the Option held by this step.
		if (ui == null) {
			ui = new ViewSchemePanel(option);
		}
		return ui;
	}

	public void activate() {
		// Focus goes to the Scheme field only when the selection fields exist.
		if (option == null) {
			ui.activate();
		}
	}
}
