/*
 * Plugin contract: build a label extras panel for a patient, then validate its input.
 */
package za.co.galdafen.printing.labeldesigner;

import javax.swing.JPanel;

import za.co.galdafen.patient.Patient;

public interface LabelExtralsUIPanel
{
    public JPanel getPanel(Patient patient);

    public boolean validateAll();
}
