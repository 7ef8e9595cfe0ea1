/*
 * Defines an action labelled "View Suspense Items" whose account is always the suspense account.
 * getUIStep builds a suspense history step for the current task, filtered by an account passed in
 * through setAccount. That override only stores the filter and enables the action when it is
 * non-null.
 */
package za.co.galdafen.account.ui;

import javax.swing.Action;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.UIStep;

class SuspenseAccountHistoryShortcut
	extends AccountUIShortcut
{

	private UIStep currentStep;
	private Account filterAccount;

	public SuspenseAccountHistoryShortcut(UIStep step)
	{
		super();
		currentStep = step;
		this.putValue(Action.NAME, "View <b>Suspense Items</b>");
		// super.setAccount is called because this class's own setAccount only stores a filter.
		super.setAccount(Account.getSuspenseAccount());
	}

	protected UIStep getUIStep()
	{
		SuspenseHistoryStep historyStep =
				new SuspenseHistoryStep(currentStep.getCurrentTask(), currentStep,
					Account.getSuspenseAccount())
				{
				};

		if(filterAccount != null)
		{
			historyStep.setFilterAccount(filterAccount);
		}

		return historyStep;
	}

	/**
  	* Returns the key to be stuffed into the properties file for retrieval
  	* of text and icons.
  	* @return "Account.SuspenseHistory"
  	*/
  public String getActionKey()
  {
   return "Account.SuspenseHistory";
  }
	public void setAccount(Account filterAccount) {
		this.filterAccount = filterAccount;
		// A null filter disables the action.
		setEnabled(this.filterAccount != null);
	}
}
