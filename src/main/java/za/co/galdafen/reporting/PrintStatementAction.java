/*
 * Swing action that prints statements for every distinct account billed in the given report, after
 * the user picks statement options in a chooser dialog.
 */
package za.co.galdafen.reporting;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashSet;

import javax.swing.AbstractAction;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.StatementOptionsChooser;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.GaldaFen;

class PrintStatementAction extends AbstractAction{
	
	private JasperDocument report;
	
	public PrintStatementAction(JasperDocument report){
		this.report = report;
		
		// The underlined S in the HTML label matches the VK_S mnemonic set on the next line.
		putValue(NAME, "<html><body align=\"center\">Print <b><u>S</u>tatements</b></body></html>");
		putValue(MNEMONIC_KEY, KeyEvent.VK_S);
	}
	
	@Override
	public void actionPerformed(ActionEvent e){
		// The report's data source must be a BilledItemsReportDataSource; any other type throws
		// ClassCastException here.
		Bill[] bills = ((BilledItemsReportDataSource)report.getDataSource()).getBills();
		
		// The set drops repeated accounts, as judged by Account's equals and hashCode, so an
		// account with several bills gets one statement.
		HashSet<Account> accounts = new HashSet<Account>(bills.length);
		for (int ii = 0; ii < bills.length; ii++) {
			accounts.add(bills[ii].getAccount());
		}
		
		Account[] accs = new Account[accounts.size()];
		accounts.toArray(accs);
		
		
		StatementOptionsChooser chooser = new StatementOptionsChooser(GaldaFen.getMainFrame());
		chooser.setVisible(true);
		
		// The chooser's answers are read as soon as setVisible returns; a cancelled dialog prints
		// nothing.
		if (!chooser.isCancelled()) {
			StatementRun.print(accs,
					chooser.isOutstandingBillsOnly(),
					chooser.isAllBills(),
					false,
					chooser.isShowFullPatientDetails(),
					chooser.isShowFullBillDetail(),
					chooser.isShowDiagnosisCodes(),
					null);
		}
	}
	
}
