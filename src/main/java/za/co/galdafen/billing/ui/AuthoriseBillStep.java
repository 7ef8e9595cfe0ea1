package za.co.galdafen.billing.ui;

import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.claims.ui.MedicalAidClaimSender;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.printing.ReprintInvoicePreviewStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * The step for authorising the items of a Bill
 */
public class AuthoriseBillStep extends AbstractUIStep
{

	private AuthoriseBillPanel ui;
	private Bill bill;

	/**
	 * @param task
	 * @param parentStep
	 * @param bill
	 */
	public AuthoriseBillStep(Task task, UIStep parentStep, Bill bill)
	{
		super("Authorise Bill",task,null,parentStep); //$NON-NLS-1$
		this.bill = bill;

		ActionGroup mainActionGroup = new ActionGroup();
		mainActionGroup.addAction(new AcceptStepAction(this));
		mainActionGroup.addAction(new DiscardStepAction(this));
		addActionGroup(mainActionGroup);

	}

	public JComponent getUI()
	{
		if (ui == null)
		{
			ui = new AuthoriseBillPanel(bill);
		}
		return ui;
	}

	/**
	 * Called from UI when 'Accept' action is triggered
	 * @return
	 */
	public boolean accept() throws ValidationException
	{
		/*
		 * Validate fields
		 */
		if (!ui.commitChanges())
		{
			return false;
		}

		/*
		 * Try to save the changes
		 */
		try
		{
			bill.write(CacheManager.getConnection());

		}
		catch (ValidationException e)
		{
			Application.showValidationError(e.getMessage());
			return false;
		}
		catch (IOException e1)
		{
			// An I/O failure on save is logged and reported, and the step stays open.
			LogUtils.logException(e1);
			GaldaFen.showException(e1);
			return false;
		}

		/*
		 * A private bill can be printed, any other bill can be resent now
		 */
		if (!bill.canSubmit()) {

			if (GaldaFen.showConfirmation("Do you want to print the bill ?", "Private Bill") == JOptionPane.YES_OPTION) //$NON-NLS-1$ //$NON-NLS-2$
			{
				ReprintInvoicePreviewStep ris = ReprintInvoicePreviewStep.
					createJasperPreview(bill, "Invoice", getParentStep()); //$NON-NLS-1$
				if (ris != null)
				{
					getMainFrame().setUiStep(ris);
				}
				return true;
			}

		} else {
			/*
			 * Resend Bill?
			 */
			if (GaldaFen.showConfirmation("Do you wish to send this bill now ?", "Resend Bill") == JOptionPane.YES_OPTION) { //$NON-NLS-1$ //$NON-NLS-2$
				try {
					/*
					 * Reverse the current claim before sending a new one
					 */
					MedicalAidClaim claim = bill.getCurrentMedicalAidClaim();
					if (claim != null) {
						claim.reverse(CacheManager.getConnection(), false, false);
					}
					bill.setStatus(Bill.STATUS_UNCLAIMED);
					claim = new MedicalAidClaim(this.bill);
					claim.setAmount(bill.getTotalMedAidContribution());
					claim.write();

					MedicalAidClaimSender.sendClaim(claim);

				} catch (IOException e) {
					// Send failures are reported, but accept still returns true and leaves the
					// step.
					GaldaFen.showException(e);
				} catch (ValidationException e) {
					GaldaFen.showValidationError(e.getMessage());
				}
		   }
		}


	    getMainFrame().setUiStep(getParentStep());
		return true;
	}

	/**
	 * Focus in the 1st field
	 */
	public void activate()
	{
		ui.activate();
	}

}
