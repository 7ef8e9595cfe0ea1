/*
 * Prints a patient invoice for each distinct bill debited by the items of a payment batch,
 * skipping bills with nothing due from the patient. Bills are collected first, then recalculated
 * and printed one at a time until none are left or the thread is interrupted.
 */
package za.co.galdafen.payments.ui;

import java.util.HashSet;
import java.util.Iterator;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ui.Invoice;
import za.co.galdafen.billing.ui.WCAInvoice;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.payments.PaymentBatchItem;
import za.co.galdafen.reports.JasperDocument;

final class PrintInvoiceTask extends AbstractPrinterCallable {

	private PaymentBatch remittance;
	
	public PaymentBatch getRemittance() {
		return remittance;
	}

	public void setRemittance(PaymentBatch remittance) {
		this.remittance = remittance;
	}

	public String getDescription() {
		return "Printing Invoice";
	}

	public Void call() throws Exception {
		PaymentBatchItem items[] = getRemittance().getItems();

		// The set prints a bill referenced by several items only once, as judged by Bill's equals
		// and hashCode.
		HashSet<Bill> bills = new HashSet<Bill>(items.length);
		for(PaymentBatchItem item : items) {
			Bill b = (Bill) item.getDebit();
			if(b != null)
				bills.add(b);
		}
		Iterator<Bill> i = bills.iterator();
		while(i.hasNext() && !Thread.currentThread().isInterrupted()) {
			Bill bill = i.next();
			// Recalculated before getTotalPatientDue is read, so the check uses current totals.
			bill.recalculate();
			MedicalAidClaim claim = bill.getCurrentMedicalAidClaim();
			if(bill.getTotalPatientDue() > 0) {
				JasperDocument j = null;
				if (bill.getMedicalAidOption() != null && bill.getMedicalAidOption().isWorkmansComp()) {
					j = new WCAInvoice(bill, claim);
				}
				else {
					j = new Invoice(bill, claim);
				}
				j.buildReport();
				printReport(bill.getAccount(), "account.invoice", j);
			}
		}
		return null;
	}
}
