package za.co.galdafen.printing;

import java.io.IOException;

import za.co.galdafen.patient.Patient;
import za.co.galdafen.printing.linedocument.LineDocument;

/**
 * Supplies a label document and its copy count for a patient; setPatient is expected before
 * buildLabel.
 */
public interface LabelManager
{
    /**
     * Build a label document.
     * @return the document representing the label.
     * @throws IOException thrown if building the label document causes an {@link IOException}.
     */
    LineDocument buildLabel() throws IOException;
    
    /**
     * Get the number of copies of the label that must be printed.
     * @return the number of copies.
     */
    int getCopies();
    
    /**
     * Set the patient.
     * @param patient the patient.
     */
    void setPatient( Patient patient );
}
