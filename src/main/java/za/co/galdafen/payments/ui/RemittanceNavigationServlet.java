/*
 * Turns a navigation link's parameters into a screen change. The action value selects between a
 * remittance report preview, a payment allocation view and an account payment history view, and
 * each is opened with the current step as parent.
 */
package za.co.galdafen.payments.ui;

import java.io.IOException;
import java.util.Dictionary;
import java.util.prefs.Preferences;

import za.co.galdafen.account.Account;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.printing.PrintPreviewStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.navigation.NavigationServlet;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * Handles navigation links for remittances: previewing a remittance report, viewing a payment allocation or viewing an
 * account's payment history.
 */
public class RemittanceNavigationServlet implements NavigationServlet
{

	/**
	 * {@inheritDoc}
	 */
	public void execute(Dictionary<String, String> params) throws IOException
	{
		UIStep currentStep = GaldaFen.getInstance().getCurrentStep();
		String action = params.get("action");
		String batchRef = params.get("ref");
		String tranId = params.get("tranid");
		String accountId = params.get("accountid");
		UIStep step;
		// A missing or blank action defaults to previewing the remittance whose reference is in
		// ref; the summary-by-account choice is read from the preference under
		// PrintOptionsDialog's package node and defaults to false.
		if (ValidationUtils.isBlank(action) || ("view".equals(action)))
		{
			Preferences prefs = Preferences.userNodeForPackage(PrintOptionsDialog.class);
			MedAidRemittanceReport report = new MedAidRemittanceReport((PaymentBatch.get(batchRef)), prefs.getBoolean(
			        "remittanceSummaryByAccountCheckBox", false));
			Application.getInstance().setUiStep(
			        PrintPreviewStep
			                .createJasperPreview(report, new SimpleTask("Medical Aid Remittance"), currentStep));
		}
		else if ("viewpayment".equals(action))
		{
			// If no transaction matches tranid, nothing happens and the current step stays.
			Transaction transaction = Transaction.get(Long.valueOf(SQLUtils.fieldToLong(tranId)));
			if (transaction != null)
			{
				step = new ViewPaymentAllocationStep(new SimpleTask("View Payment Allocation"), currentStep,
				        transaction);
				GaldaFen.getInstance().setUiStep(step);
			}
		}
		else if ("viewhistory".equals(action))
		{
			// The literal text null in accountid means no account, so no step opens; the same
			// holds when no account matches. Any other action value is ignored.
			Account account = "null".equals(accountId) ? null : Account.getAccount(SQLUtils.fieldToLong(accountId));
			if (account != null)
			{
				step = new ViewPaymentHistoryStep(new SimpleTask("View Payment History"), currentStep, account);
				GaldaFen.getInstance().setUiStep(step);
			}
		}
	}

}
