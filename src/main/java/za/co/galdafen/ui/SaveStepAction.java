/*
 * Swing action that saves the current step by asking it to accept, while the main frame shows a
 * wait cursor. A ValidationException is shown as a validation error; an IOException is logged and
 * also reported to the user in an error dialog with its message.
 */
package za.co.galdafen.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import za.co.galdafen.oaf.CommittingUIStep;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Action for saving data in the current step
 */
public class SaveStepAction extends AbstractAction {

    private CommittingUIStep uiStep;

    /**
     * Constructor
     */
    public SaveStepAction(CommittingUIStep pUIStep) {
        // The HTML label renders "Save" in bold and centred, with the S underlined to match the
        // mnemonic.
        super("<html><body align=\"center\"><b><u>S</u>ave</b></body></html>");
        // Alt+S triggers the action.
        putValue(MNEMONIC_KEY, new Integer('S'));
        putValue("verifyInput", Boolean.TRUE);

        uiStep = pUIStep;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        GaldaFen.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            uiStep.accept();
        } catch (ValidationException ex) {
            GaldaFen.showValidationError(ex.getLocalizedMessage());
        } catch (IOException ex) {
            // I/O failures are logged and reported to the user.
            GaldaFen.getLogger(this).severe(ex.getLocalizedMessage());
            // With a null parent, the error dialog is not tied to any window.
            JOptionPane.showMessageDialog(null, "The data could not be saved:\n" + ex.getLocalizedMessage(),
                    "Save", JOptionPane.ERROR_MESSAGE);
        }
        // Runs after either catch, so the cursor is restored after a checked failure.
        GaldaFen.getMainFrame().setCursor(Cursor.getDefaultCursor());
    }
}
