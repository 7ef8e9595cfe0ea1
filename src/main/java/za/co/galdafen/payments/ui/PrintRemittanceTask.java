/*
 * Builds the remittance summary report for one payment batch and sends it to the chosen print
 * service. call reads both setRemittance and setOrderByAccount, so set them before it runs.
 */
package za.co.galdafen.payments.ui;

import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.reports.JasperDocument;

final class PrintRemittanceTask extends AbstractPrinterCallable {

	private PaymentBatch remittance;
	private boolean orderByAccount;
	
	public String getDescription() {
		return "Printing Remittance Summary";
	}

	public Void call() throws Exception {
		// orderByAccount is false unless setOrderByAccount was called.
		MedAidRemittanceReport report = new MedAidRemittanceReport(remittance, isOrderByAccount());
		report.buildReport();
		JasperDocumentPrinter.printDocuments(new JasperDocument[] { report }, getPrintService(), false);
		return null;
	}
	
	public PaymentBatch getRemittance() {
		return remittance;
	}

	public boolean isOrderByAccount() {
		return orderByAccount;
	}

	public void setRemittance(PaymentBatch remittance) {
		this.remittance = remittance;
	}

	public void setOrderByAccount(boolean orderByAccount) {
		this.orderByAccount = orderByAccount;
	}

}
