/*
 * Wizard step that edits a company's billing details for a patient through a CompanyPanel and
 * offers accept and discard actions. Accepting commits the panel, writes the details over the
 * cache connection and returns to the parent step. Discarding reverts the unsaved details.
 */
package za.co.galdafen.billing.ui;

import java.io.IOException;

import javax.swing.JComponent;

import za.co.galdafen.billing.CompanyBillDetails;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

public class ChangeCompanyDetailsStep extends AbstractUIStep
{
private CompanyPanel ui;
private CompanyBillDetails company;
private Patient patient;

public ChangeCompanyDetailsStep(Task aTask,UIStep parent,
		CompanyBillDetails company,Patient patient)
	{
	super("Change Employee Details",aTask,null,parent);
	this.company=company;
	this.patient=patient;
	ActionGroup actions=new ActionGroup();
	actions.addAction(new AcceptStepAction(this));
	actions.addAction(new DiscardStepAction(this));
	addActionGroup(actions);
	}

public JComponent getUI()
	{
	if (ui==null)
		{
		ui=new CompanyPanel(company,patient);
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
		company.write(CacheManager.getConnection());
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
		// Company is checked for null before reverting; a failed revert is shown and reported as
		// false.
		if (company!=null) company.revert();
		}
	catch (CacheException e)
		{
		GaldaFen.showException(e);
		return false;
		}
	return true;
	}
}
