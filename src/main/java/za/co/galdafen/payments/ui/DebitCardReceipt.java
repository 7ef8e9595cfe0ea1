/*
 * Contract for building a receipt as a JasperDocument from an account, a receipt, a transaction
 * list, the card claimer and a title.
 */
package za.co.galdafen.payments.ui;

import java.util.List;

import za.co.galdafen.account.Account;
import za.co.galdafen.payments.Receipt;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.utils.Copyright;

@Copyright(value = "2009 Example Vendor Ltd. All rights reserved")
public interface DebitCardReceipt {

	public JasperDocument getReceipt(Account account, Receipt receipt,
			List<?> trans, DebitCardClaimer claimer, String title);

}
