/*
 * Card claim contract: Claim takes a card string and an amount, and approval, card details, an
 * authorisation number and a transaction object are read back afterwards.
 */
package za.co.galdafen.payments.ui;

import za.co.galdafen.account.Account;
import za.co.galdafen.payments.CreditCardDetails;
import za.co.galdafen.utils.Copyright;

@Copyright(value = "2007 Example Vendor Ltd. All rights reserved")
public interface DebitCardClaimer {

	public void Claim(String ccInfo, double amount);

	public boolean isPurchaseApproved();

	public CreditCardDetails getCCDetails();

	public int getAuthNo();

	public Object getEspTransaction();

	public void write(Account account, String dataPath, String fileId);
}
