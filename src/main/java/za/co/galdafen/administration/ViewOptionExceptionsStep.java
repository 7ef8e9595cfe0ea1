/*
 * Shows the medicine exclusions of one medical-aid option in a ViewOptionExceptionPanel; accept
 * always returns true and activate does nothing.
 */
package za.co.galdafen.administration;

import java.io.IOException;

import javax.swing.JComponent;

import za.co.galdafen.medicalaids.MedicineExclusion;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.ui.ViewOptionExceptionPanel;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

public class ViewOptionExceptionsStep extends AbstractUIStep
{
    private ViewOptionExceptionPanel ui;
    
    private Option option;
    
  
    protected ViewOptionExceptionsStep(String description, UIStep prevStep, Option option)
	{
		super("View Option Exclusion Information", description, prevStep);
		this.option = option;
	}



    public boolean accept() throws ValidationException, IOException
    {
        return true;
    }

    public JComponent getUI()
    {
        if(ui == null)
        {
        	// Exclusions are fetched only when the panel is first built; later calls return the
        	// same panel.
        	ui = new ViewOptionExceptionPanel(MedicineExclusion.getExclusions(option), option);
        }
        return ui;
    }

	public void activate()
	{
	}
     
}
