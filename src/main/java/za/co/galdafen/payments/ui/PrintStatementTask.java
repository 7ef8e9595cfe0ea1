/*
 * Prints a detailed statement for each given account and stops early if the thread is interrupted.
 * setStatementOptions supplies a bit mask whose bits switch statement features. The practice
 * setting for diagnosis codes is read once per run.
 */
package za.co.galdafen.payments.ui;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.DetailedAccountStatement;
import za.co.galdafen.practice.Practice;

final class PrintStatementTask extends AbstractPrinterCallable implements StatementTask {

	private Account accounts[];
	private int options;
	
	public String getDescription() {
		return "Printing Statement(s)";
	}

	public Account[] getAccounts() {
		return accounts;
	}

	public void setAccounts(Account[] accounts) {
		this.accounts = accounts;
	}

	public Void call() throws Exception {
		Account accounts[] = getAccounts();
		if(accounts != null && accounts.length > 0) {
			boolean showDiagCodes = Practice.getInstance().getSettings().getBoolean("statement.showDiagCodes", true);
			for(Account account : accounts) {
				if(Thread.currentThread().isInterrupted())
					break;
				// Bits 1, 2, 4 and 8 feed the second, third, fifth and sixth constructor
				// arguments, and the fourth is always false. For example, options 5 gives true,
				// false, false, true, false.
				DetailedAccountStatement statement = new DetailedAccountStatement(account, isBitSet(options, 1), isBitSet(options, 2), false, isBitSet(options, 4), isBitSet(options, 8), showDiagCodes);
				statement.buildReport();
				printReport(account, "account.statement", statement);
			}
		}
		return null;
	}

	public void setStatementOptions(int options) {
		this.options = options;
	}

	private static boolean isBitSet(int options, int bit) {
		return (options & bit) == bit;
	}
	
}
