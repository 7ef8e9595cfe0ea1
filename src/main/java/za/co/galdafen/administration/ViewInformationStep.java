/*
 * Shows an administration menu with three buttons in one action group, each replacing the main
 * frame's step with a medicine, scheme or ICD10 browsing step and passing itself as the previous
 * step. The panel is created lazily on the first getUI call and reused.
 */
package za.co.galdafen.administration;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

final class ViewInformationStep  extends AbstractUIStep{

	


	/**
	 * Built once by getUI and returned on every later call.
	 */
	private AdminMainPanel ui;


	private final class MedicineAction extends AbstractAction {
		public MedicineAction() {
			putValue(NAME,"<html><body align=\"center\"><b><u>M</u>edicine</b><br>Information</body></html>");
			putValue(MNEMONIC_KEY,Integer.valueOf('U'));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			
			// Passing this step as previous lets the new step return to this menu.
			getMainFrame().setUiStep(new ViewMedicineStep("View Medicine Information",ViewInformationStep.this));

		}
	}

	private final class SchemeAction extends AbstractAction {
		public SchemeAction() {
			putValue(NAME,"<html><body align=\"center\"><b><u>S</u>cheme</b><br>Information</body></html>");
			putValue(MNEMONIC_KEY,Integer.valueOf('S'));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			
			getMainFrame().setUiStep(new ViewSchemeStep("View Scheme Information",ViewInformationStep.this));

		}
	}

	private final class ICD10Action extends AbstractAction {
		public ICD10Action() {
			putValue(NAME,"<html><body align=\"center\"><b>I<u>C</u>D10</b><br>Information</body></html>");
			putValue(MNEMONIC_KEY,Integer.valueOf('C'));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			
			getMainFrame().setUiStep(new ICD10Step("ICD10 Browser",ViewInformationStep.this));

		}
	}

	


	protected ViewInformationStep(String title, UIStep previous) {
		// Both headings are fixed here, so the title argument does not reach the superclass.
		super("View Information Menu", "Administration", previous);

		ActionGroup actionGroup = new ActionGroup();
		actionGroup.addAction(new MedicineAction());
		actionGroup.addAction(new SchemeAction());
		actionGroup.addAction(new ICD10Action());
		this.addActionGroup(actionGroup);
	}

	@Override
	public boolean accept() throws ValidationException, IOException {

		// Always returns false.
		return false;
	}

	@Override
	public JComponent getUI() {
		if (ui == null) {
			ui = new AdminMainPanel();
			

		}
		return ui;
	}

}
