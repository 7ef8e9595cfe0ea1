/*
 * Wizard step that edits an insurance medical record through an InsuranceMedicalPanel and offers
 * accept and discard actions. Accepting commits the panel, writes the record over the cache
 * connection and returns to the parent step. Discarding reverts the unsaved record.
 */
package za.co.galdafen.billing.ui;

import java.io.IOException;

import javax.swing.JComponent;

import za.co.galdafen.billing.InsuranceMedical;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

public class ChangeInsuranceMedicalStep extends AbstractUIStep
{
private InsuranceMedicalPanel ui;
private InsuranceMedical insuranceMedical;

public ChangeInsuranceMedicalStep(Task aTask,UIStep parent,
		InsuranceMedical aMedical)
	{
	super("Insurance Medical",aTask,null,parent);
	insuranceMedical=aMedical;
	ActionGroup actions=new ActionGroup();
	actions.addAction(new AcceptStepAction(this));
	actions.addAction(new DiscardStepAction(this));
	addActionGroup(actions);
	}

public JComponent getUI()
	{
	if (ui==null)
		{
		ui=new InsuranceMedicalPanel(insuranceMedical);
		}
	return ui;
	}

public boolean accept() throws ValidationException
	{
	// Relies on getUI having built the panel. The step stays open when the panel rejects its input
	// or when the write throws an IOException, which is shown to the user.
	if (!ui.commitChanges()) return false;
	try
		{
		insuranceMedical.write(CacheManager.getConnection());
		}
	catch (IOException e)
		{
		GaldaFen.showException(e);
		return false;
		}
	
	getMainFrame().setUiStep(getParentStep());
	return true;
	}

public void activate()
	{
	ui.activate();
	}

public boolean discardChanges()
	{
	try
		{					
		// Unlike the company step there is no null check, so insuranceMedical must be set; a
		// failed revert is shown and reported as false.
		insuranceMedical.revert();
		}
	catch (CacheException e)
		{
		GaldaFen.showException(e);
		return false;
		}
	return true;
	}
}
