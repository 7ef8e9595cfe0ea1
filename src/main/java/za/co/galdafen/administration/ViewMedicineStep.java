/*
 * Presents ViewMedicinePanel as a UI step titled "Choose a Medicine". The constructor that takes a
 * next step adds a Label Printing action. The one that takes a previous step and a medicine passes
 * that medicine to the panel for pre-filling. The panel is created on the first getUI call, and
 * activate then moves focus into it.
 */
package za.co.galdafen.administration;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

public class ViewMedicineStep extends AbstractUIStep
{
    private ViewMedicinePanel ui;
    
    private Medicine medicine;

    protected ViewMedicineStep(String title, String description, UIStep prevStep,
		UIStep nextStep)
	{
		super(title, description, prevStep, nextStep);
	}

	protected ViewMedicineStep(String title, String description, UIStep nextStep)
	{
		super(title, description, nextStep);
	}


	/**
	 * Factory that only calls the (description, prevStep, medicine) constructor.
	 */
	public static final ViewMedicineStep createViewMedicineStep(
	    String description, UIStep prevStep, Medicine medicine)
	    throws CacheException {

		ViewMedicineStep viewMedicineStep = new ViewMedicineStep(description,
		    prevStep, medicine);

		return viewMedicineStep;
	}


    private final class LabelsAction extends AbstractAction
    {
        public LabelsAction()
        {
            // The underlined L in the HTML name matches the mnemonic key set next.
            putValue(Action.NAME, "<html><body align=\"center\"><b><u>L</u>abel</b> Printing</body></html>");
            putValue(Action.MNEMONIC_KEY, new Integer('L'));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Builds a label-printing step, passing this step to it, and makes the main frame show
            // it.
            PrintLabelsStep printLabelsStep = new PrintLabelsStep("Label Printing", ViewMedicineStep.this);
            getMainFrame().setUiStep(printLabelsStep);
        }

    }	
    
    

    public ViewMedicineStep(String description, ViewInformationStep nextStep)
    {
        super("Choose a Medicine", description, nextStep);
        ActionGroup actionGroup = new ActionGroup();
        actionGroup.addAction(new LabelsAction());
        addActionGroup(actionGroup);
        
    }

	public ViewMedicineStep(String description,UIStep prevStep, Medicine medicine)
	{
		super("Choose a Medicine", description, prevStep);
		this.medicine = medicine;
	}


    /**
     * Always returns false for this step.
     */
    public boolean accept() throws ValidationException, IOException
    {
        return false;
    }

    public JComponent getUI()
    {
        if (ui == null)
        {
            ui = new ViewMedicinePanel(medicine);
        }
        return ui;
    }

    public void updateActions()
    {
    }
    
    /**
     * getUI must have run first; ui is null until then.
     */
    public void activate()
    {
        ui.activate();
    }

}
