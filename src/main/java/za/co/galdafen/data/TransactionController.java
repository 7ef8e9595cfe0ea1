/*
 * Collects the transactions linked to one transaction or to several into a single array. The array
 * version calls the single-transaction version for each entry and merges the results, dropping
 * duplicates with contains, which relies on Transaction's equals. Both versions return null, not
 * an empty array, when nothing is linked.
 */
package za.co.galdafen.data;

import java.util.ArrayList;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.payments.BatchTransactionLink;

public class TransactionController {

	/**
	 * Null entries are skipped; the result follows the input order, then each transaction's own
	 * link order.
	 */
	public Transaction[] getAllLinkedTransactions(Transaction[] trans){
		Transaction[] linkedTransactions=null;
		ArrayList<Transaction> transactions=new ArrayList<>();
		if(trans!=null){
			for(int i=0;i<trans.length;i++){
				Transaction transaction=trans[i];
				if(transaction!=null){
					Transaction[] linkedTrans=getAllLinkedTransactions(transaction);
					if(linkedTrans!=null){
						for(int j=0;j<linkedTrans.length;j++){
							Transaction linked=linkedTrans[j];
							if(!transactions.contains(linked)){
								transactions.add(linked);
							}
						}
					}
				}
			}
		}
		if(transactions!=null&&transactions.size()>0){
			linkedTransactions=transactions.toArray(new Transaction[transactions.size()]);
		}
		return linkedTransactions;
	}

	/**
	 * Gathers three sources in order: remittance links, only for medical-aid payments, then the
	 * transaction's own links, then transactions linking back to it. Remittance links are added
	 * without a duplicate check, while the later two sources are checked.
	 */
	public Transaction[] getAllLinkedTransactions(Transaction transaction) {
		Transaction[] linkedTransactions=null;
		ArrayList<Transaction> transactions=new ArrayList<Transaction>();
		if(transaction!=null){
			//Lets see if we are looking at a remittance, if so,get all the 
			//transactions associated with it
			if(transaction.getType()==Transaction.TYPE_PAYMENT&&transaction.getSubType()==Transaction.PAYMENT_MEDICAL_AID){
				//We have a remittance, get all the transactions associated with it.
				Transaction remitLinks[]=BatchTransactionLink.getTransactionsForTran(CacheManager.getConnection(), "REMITTANCE", transaction.getId());
				if(remitLinks!=null&&remitLinks.length>0){
					for(Transaction link:remitLinks){
						transactions.add(link);
					}
				}
			}
			Transaction[] links=transaction.getLinkedTransactions();
			Transaction[] inverseLinks=Transaction.getInverseLinkedTransactions(transaction.getId());
			if(links!=null&&links.length>0){
				for (Transaction transLink:links) {
					if(!transactions.contains(transLink)){
						transactions.add(transLink);
					}
				}
			}
			if(inverseLinks!=null&&inverseLinks.length>0){
				for (Transaction transLink:inverseLinks ) {
					if(!transactions.contains(transLink)){
						transactions.add(transLink);
					}
						
				}
			}
		}
		if(transactions!=null&&transactions.size()>0){
			linkedTransactions=transactions.toArray(new Transaction[transactions.size()]);
		}
		return linkedTransactions;
	}

}
