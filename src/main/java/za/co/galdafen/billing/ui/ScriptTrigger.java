package za.co.galdafen.billing.ui;

import za.co.galdafen.dispensing.Script;
import za.co.galdafen.patient.Patient;

/**
 * Hooks run around printing a patient's script; afterPrint also receives whether printing
 * completed.
 */
public interface ScriptTrigger {
    boolean beforePrint(Patient ptn, Script script)
;

    boolean afterPrint(Patient ptn, Script script, boolean completed);
}
