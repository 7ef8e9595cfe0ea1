/*
 * Billing sub-step where acute or chronic medicines are dispensed. The type passed to the
 * constructor, ACUTE_MEDICINES or CHRONIC_MEDICINES, picks the title, the copy and repeat actions,
 * the macro tools and the macro item type. The MedicinesPanel built lazily by getUI does the
 * editing. accept, activate, refreshUI, setRepeatScript and getDefaultMacroName all go to that
 * panel, so getUI must have run before any of them. activate also publishes the bill and its
 * primary diagnosis on the application's current node.
 */
package za.co.galdafen.dispensing.ui;

import java.awt.KeyboardFocusManager;

import javax.swing.JComponent;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Macro;
import za.co.galdafen.billing.MacroItem;
import za.co.galdafen.billing.ui.BillUIStep;
import za.co.galdafen.billing.ui.BillingSubStep;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.validation.ValidationException;

public class BillMedicinesStep extends BillingSubStep {

	public static final int ACUTE_MEDICINES = 0;

	public static final int CHRONIC_MEDICINES = 1;

	private MedicinesPanel ui;
	private int type;
	private BillUIStep.CopyAcuteScriptStepAction copyAcuteScriptStepAction;
	private BillUIStep.RepeatAcuteScriptStepAction repeatAcuteScriptStepAction;
	private BillUIStep.CopyScriptStepAction copyScriptStepAction;
	private BillUIStep.RepeatScriptStepAction repeatScriptStepAction;

	public BillMedicinesStep(Task task, UIStep parent, Bill bill, int type) {
		// The title is built from three resource strings; any type other than ACUTE_MEDICINES
		// takes the chronic wording.
		super(Strings.getString("BillMedicinesStep.ScriptDispense_")
				+ ((type == ACUTE_MEDICINES) ? Strings
						.getString("BillMedicinesStep.Acute") : Strings
						.getString("BillMedicinesStep.Chronic"))
				+ Strings.getString("BillMedicinesStep._Medicines"), task,
				parent, bill);
		this.type = type;
		if (type == ACUTE_MEDICINES){
				ActionGroup group = new ActionGroup();
				group.addAction(copyAcuteScriptStepAction = new BillUIStep.CopyAcuteScriptStepAction());
				group.addAction(repeatAcuteScriptStepAction = new BillUIStep.RepeatAcuteScriptStepAction());
				addActionGroup(group);
				
				// Macro record and play tools are added only when the Cutdown parameter is absent
				// or its value starts with "false".
				if (Parameters.getString("Cutdown")==null || Parameters.getString("Cutdown").startsWith("false")){
					addTool(recordMacroAction = new BillUIStep.RecordMacroAction(Macro.TYPE_MEDICINES));
					addTool(playMacroAction = new BillUIStep.PlayMacroAction());
				}
		}
		if (type == CHRONIC_MEDICINES){
			ActionGroup group = new ActionGroup();
			group.addAction(copyScriptStepAction = new BillUIStep.CopyScriptStepAction());
			group.addAction(repeatScriptStepAction = new BillUIStep.RepeatScriptStepAction());
			addActionGroup(group);
		}
	}

	@Override
	public JComponent getUI() {
		if (ui == null) {
			ui = new MedicinesPanel(bill, type);
		}
		return ui;
	}

	@Override
	public boolean accept() throws ValidationException {
		// If the panel cannot commit its edits, the step is refused before the inherited accept
		// runs.
		if (!ui.commitChanges())
			return false;
		else
			return super.accept();
	}

	@Override
	public void activate() {
		// The key event dispatcher is registered only for acute medicines.
		if (type==ACUTE_MEDICINES){
			KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.addKeyEventDispatcher(keyDispatch);
		}
		Application.getInstance().getCurrentNode()
				.putAttribute("bill", bill);
		Application.getInstance().getCurrentNode()
				.putAttribute("diag", bill.getPrimaryDiagnosis());
		
		ui.activate();
	}

	@Override
	public void deactivate() {
		// Removed for both types; removing a dispatcher that was never added has no effect.
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.removeKeyEventDispatcher(keyDispatch);
	}

	@Override
	public void refreshUI() {
		ui.refresh();
	}

	@Override
	protected MacroItem.Type getMacroItemType() {
		// Any type other than ACUTE_MEDICINES maps to CHRONIC_MEDICINE.
		if (type == ACUTE_MEDICINES)
			return MacroItem.Type.ACUTE_MEDICINE;
		else
			return MacroItem.Type.CHRONIC_MEDICINE;
	}

	public int getType() {
		return type;
	}

	@Override
	protected String getDefaultMacroName() {
		// Null when no medicine is selected in the panel, otherwise that medicine's full name.
		return ui.getSelectedMedicine() == null ? null : ui
				.getSelectedMedicine().getFullName();
	}

	@Override
	public void updateActions() {
		// A step holds only one pair of these actions, acute or chronic, so the others are null
		// and are skipped; whichever pair exists is disabled here.
		if (copyAcuteScriptStepAction!=null) copyAcuteScriptStepAction.setEnabled(false);
		if (repeatAcuteScriptStepAction!=null) repeatAcuteScriptStepAction.setEnabled(false);
		if (copyScriptStepAction!=null) copyScriptStepAction.setEnabled(false);
		if (repeatScriptStepAction!=null) repeatScriptStepAction.setEnabled(false);
	}

	@Override
	protected void setRepeatScript (){
		ui.setRepeatScript();
	}

	@Override
	public String getModule() {
		return "module.dispensing";
	}

}
