/*
 * A Swing action that prints invoices for the bills in a billed items report, including only bills
 * on which the patient still owes money. It recalculates each bill, picks a workman's compensation
 * invoice or a standard invoice by medical aid option, and sends them to the printer together.
 */
package za.co.galdafen.reporting;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ui.Invoice;
import za.co.galdafen.billing.ui.WCAInvoice;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.utils.logging.LogUtils;

class PrintInvoicesAction extends AbstractAction
{
	private JasperDocument report;

	public PrintInvoicesAction(JasperDocument report)
	{
		this.report = report;

		putValue(NAME, "<html><body align=\"center\">Print <b><u>I</u>nvoices</b><br><font size =-2>" + "(Patient Due Only)</body></html>");
		putValue(MNEMONIC_KEY, KeyEvent.VK_I);
	}

	public void actionPerformed(ActionEvent event)
	{
		// The report's data source must be a BilledItemsReportDataSource, or the cast fails.
		Bill[] bills = ((BilledItemsReportDataSource)report.getDataSource()).getBills();
		List<JasperDocument> list = new ArrayList<JasperDocument>(bills.length);
		for (int i = 0; i < bills.length; i++) {
			try {
				Bill bill = bills[i];
				// Recalculating first means the patient-due check uses current totals.
				bill.recalculate();
				MedicalAidClaim claim = bill.getCurrentMedicalAidClaim();
				if (bill.getTotalPatientDue() > 0.0) {
					Option option = bill.getMedicalAidOption();
					// Bills whose medical aid option is workman's compensation get a WCAInvoice;
					// all others, including bills without an option, get a standard Invoice.
					if (option != null && option.isWorkmansComp())
						list.add(new WCAInvoice(bill, claim));
					else
						list.add(new Invoice(bill, claim));
				}
			}
			catch (CacheException e) {
				// A cache failure skips only that bill, and the remaining bills are still printed.
				LogUtils.logException(e);
			}
		}

		JasperDocument[] documents = new JasperDocument[list.size()];
		list.toArray(documents);
		// Printing happens only when at least one bill has a positive patient-due amount.
		if (documents.length > 0)
			JasperDocumentPrinter.printDocuments(documents);
	}

	protected JasperDocument getReport()
	{
		return report;
	}

	protected void setReport(JasperDocument report)
	{
		this.report = report;
	}
}
