/*
 * Billing sub-step for adding materials to a bill, shown through a lazily built MaterialsPanel.
 * getUI must run before activate or refreshUI, since both call the panel directly. Activation and
 * deactivation add and remove the inherited key dispatcher as a pair, and accept returns to the
 * parent step only once the panel's pricing checks pass.
 */
package za.co.galdafen.billing.ui;

import java.awt.KeyboardFocusManager;

import javax.swing.JComponent;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Macro;
import za.co.galdafen.billing.MacroItem;
import za.co.galdafen.data.Material;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.validation.ValidationException;

class BillMaterialsStep extends BillingSubStep {

    private MaterialsPanel ui;

    public BillMaterialsStep(Task task, UIStep step, Bill bill) {
        super(Strings.getString("Materials"), task, step, bill);
        // Macro record and play tools are added when the Cutdown parameter is absent or starts
        // with "false"; any other value hides them.
        if (Parameters.getString("Cutdown") == null || Parameters.getString("Cutdown").startsWith("false")) {
            addTool(recordMacroAction = new BillUIStep.RecordMacroAction(Macro.TYPE_MATERIALS));
            addTool(playMacroAction = new BillUIStep.PlayMacroAction());
        }
    }

    @Override
    public JComponent getUI() {
        if (ui == null) {
            ui = new MaterialsPanel(bill);
        }
        return ui;
    }

    @Override
    public void activate() {
        // Must be matched by removal in deactivate, otherwise the dispatcher keeps receiving key
        // events after leaving this step.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatch);
        ui.activate();
    }

    @Override
    public void deactivate() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatch);
    }

    @Override
    protected MacroItem.Type getMacroItemType() {
        return MacroItem.Type.MATERIAL;
    }

    @Override
    protected void refreshUI() {
        ui.refresh(true);
    }

    @Override
    public boolean accept() throws ValidationException {
        if (ui.pricingValidated()) {
            GaldaFen.getMainFrame().setUiStep(getParentStep());
            return true;
        }
        return false;
    }

    @Override
    protected String getDefaultMacroName() {
        Material selectedMaterial = ui.getSelectedMaterial();
        // Names a new macro after the selected material, or leaves it null when nothing is
        // selected.
        return selectedMaterial == null ? null : selectedMaterial.getFullName();
    }
}
