/*
 * Billing sub-step for editing a bill's procedures through a ProceduresPanel created on first
 * getUI. Its global key dispatcher is registered on activate and removed on deactivate. Macro
 * record and play tools are added depending on the "Cutdown" parameter.
 */
package za.co.galdafen.billing.ui;

import java.awt.KeyboardFocusManager;

import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Macro;
import za.co.galdafen.billing.MacroItem;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.ui.Strings;

class BillProceduresStep extends BillingSubStep {
    private ProceduresPanel ui;

    public BillProceduresStep(Task task, UIStep parentStep, Bill bill) {
        super(Strings.getString("Procedures"), task, parentStep, bill);
        // The macro tools are added when "Cutdown" is absent or starts with "false", e.g. "false"
        // or "falseX"; a value like "true" adds none.
        if (Parameters.getString("Cutdown") == null || (Parameters.getString("Cutdown").startsWith("false"))) {
            recordMacroAction = new RecordMacroAction(Macro.TYPE_PROCEDURE);
            addTool(recordMacroAction);
            playMacroAction = new PlayMacroAction();
            addTool(playMacroAction);
        }
    }

    public JComponent getUI() {
        if (ui == null) {
            ui = new ProceduresPanel(bill);
        }
        return ui;
    }

    /**
     * Calls into ui, so getUI must already have built the panel.
     */
    public void activate() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatch);
        ui.activate();
    }

    public void deactivate() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatch);
    }

    protected void refreshUI() {
        // Passes true to ProceduresPanel.refresh each time the UI is refreshed.
        ui.refresh(true);
    }

    protected MacroItem.Type getMacroItemType() {
        return MacroItem.Type.PROCEDURE;
    }

    protected String getDefaultMacroName() {
        return super.getDefaultMacroName();
    }

    /**
     * Like activate, this needs the panel built by getUI.
     */
    public Action[] getQuickKeys() {
        return ui.getQuickKeys();
    }
}
