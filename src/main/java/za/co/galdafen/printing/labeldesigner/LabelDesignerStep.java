/*
 * A UI step that hosts the label designer panel and offers save and exit, save, and discard
 * actions. Saving goes through accept, which commits the panel's changes, and save and exit then
 * returns the main frame to the parent step.
 */
package za.co.galdafen.printing.labeldesigner;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.SaveStepAction;
import za.co.galdafen.utils.validation.ValidationException;

public final class LabelDesignerStep extends AbstractUIStep
{
    /**
     * The value passed to commitChanges on every accept.
     */
    private static final boolean SAVE_LABEL = false;
    private LabelDesignerPanel ui = new LabelDesignerPanel();


    /**
     * Save and Exit Action Adaptor
     */
    private class SaveExitAction extends AbstractAction
    {
        public SaveExitAction()
        {
            putValue(NAME, "<html><body align=\"center\"><b>Sa<u>v</u>e & Exit</b></body></html>");
            putValue(MNEMONIC_KEY, KeyEvent.VK_V);
        }

        /**
         * Goes back to the parent step only when accept returns true. Validation and I/O failures
         * are shown to the user, and the designer stays open.
         */
        public void actionPerformed(ActionEvent ae)
        {
            try
            {
                if (accept())
                {
                    LabelDesignerStep.getMainFrame().setUiStep(getParentStep());
                }
            }
            catch (ValidationException e)
            {
                Application.showException(e);
            }
            catch (IOException e)
            {
                Application.showException(e);
            }
        }
    }

    /**
     * Constructs the label designer step.
     *
     * @param address the address of this step
     * @param parent  the parent step
     */
    public LabelDesignerStep(String address, UIStep parent)
    {
        super("Label Designer", address, null, parent);

        ActionGroup actionGroup = new ActionGroup();
        actionGroup.addAction(new SaveExitAction());
        actionGroup.addAction(new SaveStepAction(this));
        actionGroup.addAction(new DiscardStepAction(this));

        addActionGroup(actionGroup);
    }

    /**
     * Commits the changes made in the label designer.
     */
    public boolean accept() throws ValidationException, IOException
    {
        if (!ui.commitChanges(SAVE_LABEL))
        {
            return false;
        }


        return true;
    }

    /**
     * Returns the label designer panel, creating it if needed.
     */
    public JComponent getUI()
    {
        if (ui == null)
        {
            ui = new LabelDesignerPanel();
        }
        return ui;
    }
}
