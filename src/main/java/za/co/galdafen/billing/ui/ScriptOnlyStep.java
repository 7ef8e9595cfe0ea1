/*
 * Lets a user edit and print a patient's script that is held on a Bill. The Bill is shown in a
 * ScriptOnlyPanel, which is built the first time getUI is called. When no bill is passed in, a new
 * one is created and seeded with the doctor, diagnoses and medicines of the patient's bill whose
 * age, by Utils.ageInDays, is at most one day. The actions clear the bill, repeat an earlier
 * script, view or print old scripts, and record or play macros. All of them work on the shared
 * bill and ui fields. On accept the panel is committed, plugin triggers run around printing, and
 * the main frame returns to the previous or parent step. activate and discardChanges form a pair:
 * activate pushes an interaction node and a global key dispatcher, and discardChanges pops both.
 */
package za.co.galdafen.billing.ui;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.Macro;
import za.co.galdafen.billing.MacroItem;
import za.co.galdafen.billing.PatientScript;
import za.co.galdafen.billing.Venue;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.dispensing.ScriptBillItem;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.patient.ui.ScriptDocument;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.printing.PrintPreviewStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class ScriptOnlyStep extends AbstractUIStep {

    /**
     * Built lazily by getUI from the current bill. Because the constructor may call getUI through
     * copyPreviousScript, the panel can already exist once construction ends.
     */
    private ScriptOnlyPanel ui;
    /**
     * Replaced by ClearAction and RepeatScriptStepAction, so the actions and accept always read
     * the field again rather than keep a copy.
     */
    private Bill bill;
    private Patient patient;

    /**
     * Node that was current when createNode first ran. discardChanges restores it as current.
     */
    private InteractionNode prevNode = null;

    /**
     * Child node named "scriptOnly" under prevNode. It is null until createNode runs and is reset
     * to null by discardChanges, so the next activation creates it again.
     */
    private InteractionNode scriptOnlyNode = null;


    /**
     * Registered globally in activate and removed in discardChanges. It reacts only while the main
     * frame has focus, so keys typed in other windows or dialogs pass through untouched.
     */
    protected KeyEventDispatcher keyDispatch = new KeyEventDispatcher() {

        public boolean dispatchKeyEvent(KeyEvent e) {
            if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() == getMainFrame()) {
                if (e.getID() != KeyEvent.KEY_PRESSED) {
                    // Not interested in this one...
                    return false;
                }
                // Any modifier, even Shift, makes the key unhandled, so Ctrl-F7 reaches other
                // handlers as usual.
                if (e.getModifiers() != 0) {
                    // Not interested in this one...
                    return false;
                }
                // F7 records a macro and F8 plays one. Returning true after consuming the event
                // stops further dispatch of that key.
                if (e.getKeyCode() == KeyEvent.VK_F7) {
                    // Only the protected constructor creates the macro actions, so a step built
                    // through a public constructor leaves F7 and F8 to normal handling.
                    if (recordMacroAction != null) {
                        recordMacroAction.actionPerformed(new ActionEvent(this, e.getID(), null));
                        e.consume();
                        return true;
                    }
                } else if (e.getKeyCode() == KeyEvent.VK_F8) {
                    if (playMacroAction != null) {
                        playMacroAction.actionPerformed(new ActionEvent(this, e.getID(), null));
                        e.consume();
                        return true;
                    }
                }
            }
            return false;
        }
    };

    protected RecordMacroAction recordMacroAction;
    protected PlayMacroAction playMacroAction;

    /**
     * Same as the Bill constructor with no bill, plus the two macro tools. This is the only path
     * that makes F7 and F8 active.
     */
    protected ScriptOnlyStep(String name, Task task, UIStep parentStep, Patient patient) {
        this(name, task, parentStep, patient, (Bill)null);
        addTool(recordMacroAction = new RecordMacroAction(Macro.TYPE_All));
        addTool(playMacroAction = new PlayMacroAction());
    }

    public ScriptOnlyStep(String name, Task task, UIStep parentStep, Patient patient, Doctor doc, Date servicedate) {
        this(name, task, parentStep, patient, (Bill) null);
        // A supplied doctor and date of service override whatever the recent-bill seeding copied.
        // With a null doctor the date is ignored as well.
        if (doc != null) {
            bill.setDoctor(doc);
            bill.setDateOfService(servicedate);
        }
    }

    /**
     * When b is null a new bill is built and seeded from the patient's history. A supplied bill is
     * used as given and is not recalculated here.
     */
    public ScriptOnlyStep(String name, Task task, UIStep parentStep, Patient patient, Bill b) {
        super(name, task, null, parentStep);
        bill = b;
        this.patient = patient;

        if (bill == null) {
            try {
                bill = Bill.createBill(patient);

                // By default we set venue to be rooms.
                bill.setVenue(Venue.getSystemDefault(PlaceOfService.ROOMS));
                // Bills are walked from the last array element backwards. Only the first one that
                // belongs to this patient, has a doctor and passes isRecent is used, because the
                // loop breaks after copying it.
                Bill[] prev = Bill.getBillsForPatient(patient, 1, true);
                for (int i = prev.length - 1; i > -1; i--) {
                    Bill prevBill = prev[i];
                    if (prevBill.getPatient().equals(patient)) {
                        // it's possible for a bill to be copied without a doctor.
                        if (prevBill.getDoctor() != null) {

                            // We only want the doctor, primary diagnosis, item 7 and the secondary diagnosis codes to come over
                            // from the most recent Bill.
                            if (isRecent(prevBill)) {
                                // This is the doctor that will be billed.
                                bill.setDoctor(prevBill.getDoctor());
                                bill.setPrimaryDiagnosis(prevBill.getPrimaryDiagnosis());
                                Diagnosis[] diagnoses = prevBill.getSecondaryDiagnoses();
                                for (int j = 0; j < diagnoses.length; j++) {
                                    // Secondary diagnoses go into the same slot indexes they had
                                    // on the previous bill.
                                    bill.setSecondaryDiagnosis(diagnoses[j], j);
                                }
                                // defaulting the script to the previous script.
                                ScriptBillItem prevItem = prevBill.getChronicScriptItem();
                                // Chronic scripts take priority. The acute script is copied only
                                // when the previous bill has no chronic script item.
                                if (prevItem == null) {
                                    prevItem = prevBill.getAcuteScriptItem();
                                }
                                if (prevItem != null) {
                                    // in here we want to just add the medicines that are already there and keep the new ones as well.
                                    Script script = prevItem.getScript();
                                    // This calls getUI, which creates the panel and sets the
                                    // current interaction node during construction, so the
                                    // medicines are merged into the panel's bill item.
                                    this.copyPreviousScript(script);
                                }
                                break;
                            }
                        }
                    }
                }
            } catch (CacheException e) {
                // no prev. doctor is not an error.
                bill = Bill.createBill(patient);
            }
            // Only a newly created bill is recalculated. It runs after seeding, so copied
            // diagnoses and items are included in the totals.
            bill.recalculate();
        }

        // accept action
        ActionGroup actions = new ActionGroup();
        // Action groups are added in this order: accept and discard, clear, repeat, view.
        actions.addAction(new AcceptStepAction(this));
        actions.addAction(new DiscardStepAction(this));
        addActionGroup(actions);

        actions = new ActionGroup();
        actions.addAction(new ClearAction());
        addActionGroup(actions);


        actions = new ActionGroup();
        actions.addAction(new RepeatScriptStepAction());
        addActionGroup(actions);

        actions = new ActionGroup();
        actions.addAction(new ViewScriptsAction());
        addActionGroup(actions);
    }

    /**
     * Recent means Utils.ageInDays of the bill's create date is 0 or 1. For example, an age of 1
     * returns true and an age of 2 returns false.
     */
    private boolean isRecent(Bill bill) {
        //We only want the doctor, primary diagnosis, item 7 and the secondary diagnosis codes to
        //come over from the most recent Bill.
        int age = Utils.ageInDays(bill.getCreateDate());
        if (age <= 1) {
            return true;
        }
        return false;
    }

    protected final class PlayMacroAction extends AbstractAction {
        public PlayMacroAction() {
            this.putValue(Action.NAME, "Play Macro");
            this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
            this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_DOWN_MASK));
            URL iconURL = GaldaFen.getResource("images/play.png");
            if (iconURL != null) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(iconURL));
            }
        }

        public void actionPerformed(ActionEvent e) {
            // Macros can only be played into an acute script. On a chronic one the user is told
            // and nothing changes.
            if (ui.isChronic()) {
                Application.showInformation("Macros are only available for Acute Scripts", "Chronic Macro");
                return;
            }

            PlayMacroDialog d = new PlayMacroDialog(bill);
            d.setVisible(true);
            if (!d.isCancelled()) {
                MacroItem[] items = d.getSelectedMacroItems();
                if ((items != null) && (items.length > 0)) {
                    // Procedure, anaesthetic-procedure and modifier items are filtered out by
                    // apply. d.overWrite decides whether applied items replace existing ones.
                    apply(bill, items, null, MacroItem.Type.UNKNOWN, d.getMacro(), d.overWrite);

                    // Java evaluates the for-each array once, so the loop keeps walking the
                    // originally selected items even though items is reassigned inside it.
                    for (MacroItem mi : items) {
                        if (mi.getType() == MacroItem.Type.MACRO) {
                            try {
                                // A MACRO item names its linked macro in its description. The
                                // linked dialog's selections use the outer dialog's overwrite
                                // choice, and a lookup failure is logged and shown but does not
                                // stop the other linked macros.
                                Macro macro = Macro.getMacro(mi.getDescription());
                                PlayLinkedMacroDialog ld = new PlayLinkedMacroDialog(macro, bill);
                                ld.setVisible(true);
                                if (!ld.isCancelled()) {
                                    items = ld.getSelectedMacroItems();
                                    if ((items != null) && (items.length > 0)) {
                                        apply(bill, items, null, MacroItem.Type.UNKNOWN, macro, d.overWrite);
                                    }
                                }
                            } catch (CacheException ex) {
                                LogUtils.logException(ex);
                                Application.showException(ex);
                            }
                        }
                    }
                }

                // This runs whenever the dialog was not cancelled, even if nothing was selected,
                // so totals and display always match the bill.
                bill.recalculate();
                refreshUI();
            }
        }
    }

    ;

    protected final class RecordMacroAction extends AbstractAction {
        public RecordMacroAction(int type) {
            this.putValue(Action.NAME, "Record Macro");
            // The macro type is kept as an Action property under the key "Type" and read back with
            // SQLUtils.fieldToInt when the action fires.
            this.putValue("Type", type);
            this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
            this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK));
            URL iconURL = GaldaFen.getResource("images/rec.png");
            if (iconURL != null) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(iconURL));
            }
        }

        public void actionPerformed(ActionEvent e) {
            // The new macro is seeded from the current bill. It is saved only if the dialog is
            // confirmed, and a save failure is shown to the user.
            Macro macro = Macro.createNewMacroFromBill(bill);
            RecordMacroDialog d = new RecordMacroDialog(macro, SQLUtils.fieldToInt(getValue("Type")));
            d.setVisible(true);
            if (!d.isCancelled) {
                macro = d.getMacro();
                try {
                    macro.write();
                } catch (CacheException ce) {
                    Application.showException(ce);
                }
            }
        }
    }

    ;

    /**
     * Each item is applied to the bill in array order, except procedure, anaesthetic-procedure and
     * modifier items, which are never applied here.
     */
    private static void apply(Bill bill, MacroItem[] items, String itemCode, MacroItem.Type itemType, Macro macro, boolean overWrite) {
        for (MacroItem item : items) {
            if ((item.getType() != MacroItem.Type.PROCEDURE) && (item.getType() != MacroItem.Type.ANAESTHETIC_PROCEDURE) && (item.getType() != MacroItem.Type.MODIFIER)) {
                Macro.applyItemToBill(bill, item, macro, overWrite, null, null, null);
            }
        }
    }
    protected class ClearAction extends AbstractAction {

        public ClearAction() {
            super("<html><body align=\"center\"><b><u>C</u>lear</b> Script</b></body></html>");
            this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
        }

        public void actionPerformed(ActionEvent e) {
            resetBill();
        }
    }

    /**
     * Starts a fresh bill for the same patient with no doctor. The field and the panel are both
     * updated so later actions, accept and getDiagnosisString see the new bill.
     */
    private void resetBill() {
        bill = Bill.createBill(patient);
        bill.setDoctor(null);
        ui.setBill(bill);
        ui.refreshBill();
    }

    protected class RepeatScriptStepAction extends AbstractAction {

        public RepeatScriptStepAction() {
            super("<html><body align=\"center\">Repeat<br><b><u>P</u>revious Script</b></body></html>");
            this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
        }

        public void actionPerformed(ActionEvent e) {
            PrevScriptsOnlyDialog pd = new PrevScriptsOnlyDialog(bill.getPatient());
            pd.setVisible(true);
            if (!pd.isCancelled()) {
                pd.getSelectedScriptItems();

                PatientScript ps = pd.getSelectedPatientScript();
                if (ps != null) {

                    // Setting the type first lets the panel switch between chronic and acute. The
                    // bill is then read back from the panel, because the field is not assumed to
                    // match it any more.
                    ui.setType(ps.getType());
                    ui.refreshBill();
                    bill = ui.getBill();
                    if (bill != null) {
                        // The doctor and primary diagnosis come from the chosen script. All three
                        // secondary slots are cleared, because the script supplies only a primary
                        // diagnosis.
                        bill.setDoctor(ps.getDoctor());
                        bill.setSecondaryDiagnosis(null, 0);
                        bill.setSecondaryDiagnosis(null, 1);
                        bill.setSecondaryDiagnosis(null, 2);
                        bill.setPrimaryDiagnosis(ps.getPrimaryDiagnosis());
                        ui.setBill(bill);
                    }

                    // Selected items are merged like a seeded script: a medicine already on the
                    // current script is not added again.
                    copySelectedItems(pd.getSelectedScriptItems());
                    ui.setPatientName(ps.getPatientName());
                    ui.setProfileNo(ps.getProfileNo());
                    refreshUI();
                    ui.updateNode();
                }
            }
        }
    }

    protected class ViewScriptsAction extends AbstractAction {
        public ViewScriptsAction() {
            super("<html><body align=\"center\">View<br><b><u>S</u>cripts</b></body></html>");
            this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
        }

        public void actionPerformed(ActionEvent evt) {
            PrevScriptsOnlyDialog ds = new PrevScriptsOnlyDialog(bill.getPatient());
            // Selection is disabled, so this dialog is only for browsing and viewing a script, not
            // for copying it.
            ds.setDisableSelection();
            ds.setVisible(true);
            if (!ds.isCancelled()) {
                Script script = null;
                try {
                    // A cache failure while loading the script is only logged. The user sees no
                    // preview and no message.
                    script = ds.getPatientScript();
                    viewPrintScript(ds, script);
                } catch (CacheException ce) {
                    LogUtils.logException(ce);
                }
            }

        }

        private void viewPrintScript(PrevScriptsOnlyDialog ds, Script script) {
            if (script != null) {
                // The primary diagnosis code is passed as an empty string when the chosen script
                // has none.
                Diagnosis diag = ds.getSelectedPatientScript().getPrimaryDiagnosis();
                ScriptDocument doc = new ScriptDocument(
                    script,
                    bill.getPatient(),
                    ds.getSelectedPatientScript(),
                    true, (diag == null ? "" : diag.getCode()));

                // The preview step is given this step, so leaving the preview can come back here.
                getMainFrame().setUiStep(PrintPreviewStep.createJasperPreview(doc, task, ScriptOnlyStep.this));
            }
        }
    }

    /**
     * Copies each medicine of script into the panel's current script, skipping any whose medicine
     * code is already there. For example, copying A and B into a script holding B adds only A.
     */
    protected void copyPreviousScript(Script script) {
        if (script != null) {
            ScriptBillItem prevScriptItem = ((ScriptOnlyPanel) getUI()).getBillItem();
            Script prevScript = prevScriptItem.getScript();
            for (int i = 0; i < script.getItemCount(); i++) {
                //get the medicine each i
                ScriptItem SI = script.getItem(i);
                // Existing items with no medicine are never treated as matches. The scan stops at
                // the first match.
                Enumeration E = ui.getBillItem().getScript().getItems();
                boolean sameMedicine = false;
                while (!sameMedicine && E.hasMoreElements()) {
                    ScriptItem item = (ScriptItem) E.nextElement();
                    if (item.getMedicine() != null) {
                        if (item.getMedicine().getCode().equals(SI.getMedicine().getCode())) {
                            sameMedicine = true;
                        }
                    }
                }
                if (!sameMedicine) {
                    try {
                        // The medicine is loaded again by its code rather than reused from the
                        // source item. If loading fails, the error is shown and only that item is
                        // skipped.
                        Medicine med = Medicine.getMedicine(SI.getMedicine().getCode());
                        copyScriptItem(prevScript, SI, med);
                    } catch (CacheException e) {
                        Application.showException(e);
                    }
                }
            }
            // make sure stuff updated for primary as it cascades through to the others.
            ((ScriptOnlyPanel) getUI()).getBillItem().recalculate();
        }
    }

    /**
     * Same merge as copyPreviousScript but for an array of selected items. A null array does
     * nothing, and the recalculation still runs for an empty one.
     */
    protected void copySelectedItems(ScriptItem[] items) {
        if (items != null) {
            ScriptBillItem prevScriptItem = ((ScriptOnlyPanel) getUI()).getBillItem();
            Script prevScript = prevScriptItem.getScript();
            for (int i = 0; i < items.length; i++) {
                //get the medicine each i
                ScriptItem SI = items[i];
                Enumeration E = ui.getBillItem().getScript().getItems();
                boolean sameMedicine = false;
                while (!sameMedicine && E.hasMoreElements()) {
                    ScriptItem item = (ScriptItem) E.nextElement();
                    if (item.getMedicine() != null) {
                        if (item.getMedicine().getCode().equals(SI.getMedicine().getCode())) {
                            sameMedicine = true;
                        }
                    }
                }
                if (!sameMedicine) {
                    try {
                        Medicine med = Medicine.getMedicine(SI.getMedicine().getCode());
                        copyScriptItem(prevScript, SI, med);
                    } catch (CacheException e) {
                        Application.showException(e);
                    }
                }
            }
            // make sure stuff updated for primary as it cascades through to the others.
            ((ScriptOnlyPanel) getUI()).getBillItem().recalculate();
        }
    }

    /**
     * The new item is tied to the panel's current script and then added to prevScript. Quantity,
     * dosage instructions and duration, diagnosis and repeats come from SI.
     */
    private ScriptItem copyScriptItem(Script prevScript, ScriptItem SI, Medicine med) {
        ScriptItem newItem = new ScriptItem(ui.getBillItem().getScript(), med);
        // The dispensing rule is always the acute rule of the bill's medical aid option, whatever
        // rule SI had.
        newItem.setDispensingRule(bill.getMedicalAidOption().getAcuteDispensingRule());
        newItem.setQuantity(SI.getQuantity());
        newItem.setDosageInstructions(SI.getDosageInstructions());
        newItem.setPrice(newItem.getPrice());
        newItem.setDosageDuration(SI.getDosageDuration());
        newItem.setDiagnosis(SI.getDiagnosis());
        newItem.setRepeats(SI.getRepeats());
        prevScript.addItem(newItem);
        return newItem;
    }

    ////////////////////////// Plugin Code

    private static ArrayList<ScriptTrigger> getScriptTriggers() {
        // Called on each accept, so plugin trigger classes are loaded and instantiated again every
        // time.
        ArrayList<ScriptTrigger> triggers = new ArrayList<ScriptTrigger>();

        PluginManager manager = GaldaFen.getInstance().getPluginManager();

        ExtensionPoint point = manager.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "scriptTrigger");
        // Each connected extension of core's "scriptTrigger" point that declares a "class"
        // parameter becomes one trigger. Extensions without that parameter are skipped.
        for (Extension ext : point.getConnectedExtensions()) {
            Extension.Parameter param = ext.getParameter("class");
            if (param != null) {
                PluginClassLoader classLoader = manager.getPluginClassLoader(ext.getDeclaringPluginDescriptor());
                try {
                    Class clazz = classLoader.loadClass(param.valueAsString());
                    // The class needs a public no-argument constructor and must implement
                    // ScriptTrigger. Any failure is logged and that extension is left out, so the
                    // list can be shorter than the extension count.
                    ScriptTrigger instance = (ScriptTrigger) clazz.newInstance();
                    triggers.add(instance);
                } catch (Exception ex) {
                    LogUtils.logException(ex);
                }
            }
        }

        return triggers;
    }

    @Override
    public boolean accept() throws ValidationException, IOException {
        // A failed panel commit keeps the user on the step, and nothing is printed.
        if (!ui.commitChanges()) {
            return false;
        }


        // Make a document...
        Script script = ui.getBillItem().getScript();
        ScriptDocument source = new ScriptDocument(script, bill.getPatient(), ui.getPatientScript(), false, getDiagnosisString());

        // Run through plugins...
        ArrayList<ScriptTrigger> triggers = getScriptTriggers();
        // Every trigger's beforePrint runs even after one has refused. Any single false cancels
        // printing and keeps the step open.
        boolean after = true;
        for (ScriptTrigger trigger : triggers) {
            if (!trigger.beforePrint(bill.getPatient(), script)) {
                after = false;
            }
        }

        if (!after) {
            return false;
        }

        // Do actual print process...
        JasperDocumentBuilder builder = new JasperDocumentBuilder(source);
        builder.buildDocument();
        // The document is built before printing. ok holds the print result and is passed to each
        // afterPrint.
        boolean ok = JasperDocumentPrinter.printDocument(source);

        // Run through plugins after print...
        after = true;
        for (ScriptTrigger trigger : triggers) {
            if (!trigger.afterPrint(bill.getPatient(), script, ok)) {
                after = false;
            }
        }

        if (!after) {
            return false;
        }

        // The main frame returns to the previous step when there is one, otherwise to the parent
        // step.
        this.getMainFrame().setUiStep(getPreviousStep() == null ? getParentStep() : getPreviousStep());
        return true;
    }

    /**
     * Joins the full codes of the primary diagnosis and secondary slots 0 to 2, each separated by
     * one space. Missing ones are skipped, so a null primary with slot 0 set to X gives " X", with
     * a leading space.
     */
    public String getDiagnosisString() {
        String diagString = bill.getPrimaryDiagnosis() == null ? "" : bill.getPrimaryDiagnosis().getFullCode();

        // Code needs to be added to any of 3 possible places on the printed script.
        diagString += bill.getSecondaryDiagnosis(0) == null ? "" : " " + bill.getSecondaryDiagnosis(0).getFullCode();
        diagString += bill.getSecondaryDiagnosis(1) == null ? "" : " " + bill.getSecondaryDiagnosis(1).getFullCode();
        diagString += bill.getSecondaryDiagnosis(2) == null ? "" : " " + bill.getSecondaryDiagnosis(2).getFullCode();
        return diagString;
    }

    /**
     * createNode runs before the panel is built, so the interaction node is current while the
     * panel is set up. The panel is refreshed on every call, not only the first.
     */
    public JComponent getUI() {
        if (ui == null) {
            createNode();
            ui = new ScriptOnlyPanel(bill);
        }
        ui.refresh();
        return ui;
    }

    public void activate() {
        createNode();
        // The dispatcher is removed only in discardChanges.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatch);

        if (ui != null) {
            ui.activate();
        }
    }

    private void createNode() {
        // prevNode is captured only once, from the node that is current when the step first
        // creates its child. Each later call just makes that child current again.
        if (scriptOnlyNode == null) {
            prevNode = Application.getInstance().getCurrentNode();
            scriptOnlyNode = prevNode.getNode("scriptOnly");
        }
        Application.getInstance().setCurrentNode(scriptOnlyNode);
    }

    public boolean discardChanges() {
        // Undoes activate and createNode: unhooks F7 and F8, restores the earlier node and removes
        // the child. Clearing scriptOnlyNode makes the next createNode build a new child.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatch);
        Application.getInstance().setCurrentNode(prevNode);
        prevNode.remove(scriptOnlyNode);
        scriptOnlyNode = null;
        return super.discardChanges();
    }

    protected void refreshUI() {
        ui.refresh();
    }

    public PatientScript getPatientScript() {
        return ui.getPatientScript();
    }

    public Patient getPatient() {
        return ui.getPatient();
    }

    /**
     * Returns exactly what the panel's commit returns. It does not print and does not change
     * steps, unlike accept.
     */
    public boolean commitChanges() throws ValidationException, IOException {
        if (!ui.commitChanges()) {
            return false;
        }
        return true;
    }
}
