/*
 * Top-level administration menu step, whose actions each open a maintenance or admin step on the
 * main frame with this menu as its parent. The constructor places the actions in eight action
 * groups: the first holds maintenance, accounts and patients, and each remaining group holds one
 * action. The menu itself accepts nothing. It is open only to a current user who is an
 * administrator. Labels are HTML, and the underlined letter matches each action's mnemonic key.
 */
package za.co.galdafen.administration;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.practice.ui.MaintenanceStep;
import za.co.galdafen.practice.ui.UserMaintenanceStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.validation.ValidationException;

public final class AdminUIStep extends AbstractUIStep {
	/**
	 * Created lazily by getUI.
	 */
	private AdminMainPanel ui = null;

	private class MaintenanceAction extends AbstractAction {
		public MaintenanceAction() {
			// The label comes from the Strings resource lookup rather than inline HTML.
			super(Strings.getString("MainMenuStep.Maintenance"));
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_M));
		}

		public void actionPerformed(ActionEvent event) {
			// Passing AdminUIStep.this as parent lets the new step return to this menu.
			getMainFrame().setUiStep(new MaintenanceStep(Strings.getString("Maintenance"), AdminUIStep.this));
		}
	}

	private final class AccountsAction extends AbstractAction {
		public AccountsAction() {
			super();
			putValue(Action.NAME,
					"<html><body align=\"center\"><b><u>A</u>ccounts</b></body></html>");
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_A));
		}

		public void actionPerformed(ActionEvent e) {
			getMainFrame().setUiStep(new ViewAccountStep("Account Administration", AdminUIStep.this));
		}
	}
	
	private final class PatientsAction extends AbstractAction {
		public PatientsAction() {
			super();
			putValue(Action.NAME,
					"<html><body align=\"center\"><b>Pa<u>t</u>ients</b></body></html>");
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_T));
		}

		public void actionPerformed(ActionEvent e) {
			getMainFrame().setUiStep(new ViewPatientStep("Patient Administration", AdminUIStep.this));
		}
	}

	private final class UsersAction extends AbstractAction {
		public UsersAction() {
			super();
			putValue(Action.NAME,
					"<html><body align=\"center\"><b><u>U</u>sers</b></body></html>");
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_U));
		}

		public void actionPerformed(ActionEvent e) {
			// User maintenance gets its own SimpleTask and the Practice singleton rather than a
			// task name.
			getMainFrame().setUiStep(
					new UserMaintenanceStep(new SimpleTask("User Administration"), AdminUIStep.this, Practice
							.getInstance()));
		}
	}

	private final class RefDrAction extends AbstractAction {
		public RefDrAction() {
			super();
			putValue(Action.NAME,
					"<html><body align=\"center\"><b><u>R</u>eferring Doctor</b></body></html>");
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
		}

		public void actionPerformed(ActionEvent e) {
			getMainFrame().setUiStep(new RefDrMaintenanceStep("Referring Doctor Administration", AdminUIStep.this));
		}
	}

	private final class VenueAction extends AbstractAction {
		public VenueAction() {
			super();
			putValue(Action.NAME,
					"<html><body align=\"center\"><b>Ve<u>n</u>ue</b></body></html>");
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_N));
		}

		public void actionPerformed(ActionEvent e) {
			getMainFrame().setUiStep(new VenueMaintenanceStep("Venue Administration", AdminUIStep.this));
		}
	}

	private final class OperatorAction extends AbstractAction {
		public OperatorAction() {
			super();
			putValue(Action.NAME,
					"<html><body align=\"center\"><b><u>O</u>perator</b></body></html>");
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_O));
		}

		public void actionPerformed(ActionEvent e) {
			getMainFrame().setUiStep(new OperatorMaintenanceStep("Operator Administration", AdminUIStep.this));
		}
	}

	private final class ViewInformationAction extends AbstractAction {
		public ViewInformationAction() {
			super();
			putValue(Action.NAME,
					"<html><body align=\"center\"><b><u>V</u>iew Information</b></body></html>");
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_V));
		}

		public void actionPerformed(ActionEvent e) {
			getMainFrame().setUiStep(new ViewInformationStep("View Information", AdminUIStep.this));
		}
	}

	private final class ChangePricesAction extends AbstractAction {
		public ChangePricesAction() {
			super();
			putValue(Action.NAME,
					"<html><body align=\"center\">Change<b> Rates<br><u>P</u>rices & Med Aid</b></body></html>");
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_P));
		}

		public void actionPerformed(ActionEvent e) {
			getMainFrame().setUiStep(new ChangePricesStep("Set Procedure Prices", AdminUIStep.this));
		}
	}

	private class RebuildIndexesAction extends AbstractAction {
		public RebuildIndexesAction() {
			super("<html><body align=\"center\"><b>Rebuild S<u>e</u>arch</b><br>Tables</body></html>");
			// Mnemonic E here underlines the "e" in "Search".
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_E));
		}

		public void actionPerformed(ActionEvent event) {
			// Reuses the inherited task field of this menu step instead of creating a new task.
			getMainFrame().setUiStep(new ResetIndexStep(task, AdminUIStep.this));
		}
	}

	public AdminUIStep() {
		// The parent argument is null because this is the root menu.
		super("Administration Menu", "Administration", null);
		ActionGroup actionGroup = new ActionGroup();
		actionGroup.addAction(new MaintenanceAction());
		actionGroup.addAction(new AccountsAction());
		actionGroup.addAction(new PatientsAction());
		addActionGroup(actionGroup);

		actionGroup = new ActionGroup();
		actionGroup.addAction(new UsersAction());
		addActionGroup(actionGroup);

		actionGroup = new ActionGroup();
		actionGroup.addAction(new RefDrAction());
		addActionGroup(actionGroup);

		actionGroup = new ActionGroup();
		actionGroup.addAction(new VenueAction());
		addActionGroup(actionGroup);

		actionGroup = new ActionGroup();
		actionGroup.addAction(new OperatorAction());
		addActionGroup(actionGroup);

		actionGroup = new ActionGroup();
		actionGroup.addAction(new ViewInformationAction());
		addActionGroup(actionGroup);

		actionGroup = new ActionGroup();
		actionGroup.addAction(new ChangePricesAction());
		addActionGroup(actionGroup);

		actionGroup = new ActionGroup();
		actionGroup.addAction(new RebuildIndexesAction());
		addActionGroup(actionGroup);
	}

	public boolean accept() throws ValidationException, IOException {
		// Always false, because the menu has no data to accept.
		return false;
	}

	public JComponent getUI() {
		if (ui == null)
			ui = new AdminMainPanel();
		return ui;
	}

	/**
	 * Restricts the whole menu to administrators.
	 */
	public boolean isUserAllowed() {
		return User.getCurrentUser().isAdministrator();
	}
}
