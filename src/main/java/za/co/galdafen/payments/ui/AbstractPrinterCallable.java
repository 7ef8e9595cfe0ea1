package za.co.galdafen.payments.ui;

import javax.print.PrintException;
import javax.print.PrintService;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.reporting.ClientEventHistory;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.services.history.EventHistory;

/**
 * This abstract provides a convenience implementation for adding auditing etc.
 *
 */
public abstract class AbstractPrinterCallable implements PrinterCallable
{
	private PrintService printService;
	private InteractionNode node;

	/**
	 * @return Returns the printService.
	 */
	public PrintService getPrintService()
	{
		return printService;
	}

	/**
	 * @param printService The printService to set.
	 */
	public void setPrintService(PrintService printService)
	{
		this.printService = printService;
	}

	/**
	 * @return the node
	 */
	public InteractionNode getInteractionNode()
	{
		return node;
	}

	/**
	 * @param node the node to set
	 */
	public void setInteractionNode(InteractionNode node)
	{
		this.node = node;
	}

	/**
	 * Set audit for print
	 * @param eventName
	 * @param reference
	 * @param account
	 */
	void addEventHistory(String eventName, String reference, Account account){
		// Throws NullPointerException if account is null. The event is recorded against the
		// account's number and its current liable balance.
		EventHistory ch = new ClientEventHistory();
		ch.addEventHistory(CacheManager.getConnection(),
			eventName, reference, "account", account.getNumber(), null,
			account.getBalanceLiable(false),
			null,
			Practice.getInstance().getId(),
			User.getCurrentUser().getUserId(), null);

	}
	
	/**
	 * Utility method to print a report
	 * @param account
	 * @param description
	 * @param report
	 * @throws PrintException
	 */
	protected void printReport(Account account, String description, JasperDocument report) throws PrintException{
        JasperDocument[] docs = new JasperDocument[] {report};
        boolean printSuccess = JasperDocumentPrinter.printDocuments(docs, getPrintService(), false);

        // A failed print leaves no audit entry.
        if (printSuccess){ // Only add event history if the print succeeded
            addEventHistory("print", description, account);
        }
	}
}
