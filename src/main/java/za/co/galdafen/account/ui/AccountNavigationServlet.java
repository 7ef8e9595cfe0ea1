/*
 * Maps a navigation request's action and accountid parameters to an account UI step and makes it
 * the application's current step, handing it the step that was current before. An accountid of
 * SUSPENSE picks the suspense-account history whatever the action. Otherwise a blank action or
 * "view" opens account selection, and "history", "transactions" or "payments" opens the matching
 * view for the account.
 */
package za.co.galdafen.account.ui;

import java.io.IOException;
import java.util.Dictionary;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.payments.ui.ViewPaymentHistoryStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.navigation.NavigationServlet;
import za.co.galdafen.utils.validation.ValidationUtils;

public class AccountNavigationServlet implements NavigationServlet{
	
	public void execute(Dictionary<String, String> params) throws IOException{
		AccountUIStep step = null;
		UIStep oldStep = GaldaFen.getInstance().getCurrentStep();
		String action = params.get("action");
		String accountId = params.get("accountid");
		Account acc = null;
		// A missing id, the literal text "null" and "SUSPENSE" skip numeric parsing. Any other id
		// is read as a long, so "42" loads account 42.
		if (accountId!=null && !accountId.equals("null") && !accountId.equals("SUSPENSE") ){
			Long l = Long.valueOf(accountId); 
			acc = Account.getAccount(l);
		}
		if ("SUSPENSE".equals(accountId)){
			acc = Account.getSuspenseAccount();
			step = new SuspenseHistoryStep(new SimpleTask("View Suspense Account"), oldStep,acc);
		}
		else if (ValidationUtils.isBlank(action) || "view".equals(action)){
			step = new ChooseAccountStep(new SimpleTask("View Account Information"), oldStep);
		} else if ("history".equals(action)){
			step = new ViewAccountHistoryStep(new SimpleTask("View Account History"), oldStep,acc);
		}else if ("transactions".equals(action)){
			step = new ViewTransactionHistoryStep(new SimpleTask("View Account Transaction History"), oldStep,acc);
		} else if ("payments".equals(action)){
			step = new ViewPaymentHistoryStep(new SimpleTask("View Payments History"), oldStep,acc);
		}
		
		// An unknown action leaves step null, so the current UI step is kept. Otherwise the step
		// gets the account, even when its constructor took none.
		if (step!=null){
			step.setAccount(acc);
			GaldaFen.getInstance().setUiStep(step);
		}
	}

}
