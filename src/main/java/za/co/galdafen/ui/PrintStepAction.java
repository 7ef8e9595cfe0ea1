/*
 * Swing action that prints the current step by asking it to accept, while the main frame shows a
 * wait cursor. A ValidationException is shown to the user as a validation error; an IOException is
 * only written to the log.
 */
package za.co.galdafen.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

import za.co.galdafen.oaf.CommittingUIStep;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Action that accepts the current step for printing
 */
public class PrintStepAction extends AbstractAction {

    private CommittingUIStep uiStep;

    /**
     * Constructor
     */
    public PrintStepAction(CommittingUIStep pUIStep) {
        super(Strings.getString("Print"));
        // Alt+P triggers the action.
        putValue(MNEMONIC_KEY, new Integer('P'));
        putValue("infotext", "printInfoText");
        putValue("verifyInput", Boolean.TRUE);

        uiStep = pUIStep;
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        GaldaFen.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // Printing is carried out by the step's accept call; this action only handles the
            // outcome.
            uiStep.accept();
        } catch (ValidationException ex) {
            GaldaFen.showValidationError(ex.getLocalizedMessage());
        } catch (IOException ex) {
            GaldaFen.getLogger(this).severe(ex.getLocalizedMessage());
        }
        // Runs after either catch, so the cursor is restored after a checked failure; an unchecked
        // exception from accept skips this line.
        GaldaFen.getMainFrame().setCursor(Cursor.getDefaultCursor());
    }
}
