package za.co.galdafen.claims;

import java.io.IOException;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.payments.CreditCardDetails;

/**
 *         A claim backed by credit card details.
 * 
 */
public class CreditCardClaim extends Claim
{
	/**
	 * Must be set before write is called, since write reads the card type, number and expiry date
	 * from it.
	 */
	private CreditCardDetails creditCardDetails;
	private String slipNumber;

	/**
	 * @param account
	 * @param creditCardDetails
	 */
	public CreditCardClaim(Account account, CreditCardDetails creditCardDetails)
	{
		super(account, TYPE_CREDIT_CARD);
		this.creditCardDetails = creditCardDetails;
	}

	/**
	 * @param bill
	 * @param creditCardDetails
	 */
	public CreditCardClaim(Bill bill, CreditCardDetails creditCardDetails)
	{
		super(bill, TYPE_CREDIT_CARD);
		this.creditCardDetails = creditCardDetails;
	}

	/**
	 * @see za.co.galdafen.claims.Claim#write()
	 */
	public void write() throws IOException
	{
		super.write();

		// The card row is inserted only after super.write() has written the base claim, and it
		// carries that claim's number. slipNumber goes in as it stands, which is null if
		// setSlipNumber was never called.
		CacheManager.executeCommand(Strings.formatString("CCClaim.Insert", SQLUtils.valueToParam(Long.valueOf(number)), SQLUtils.valueToParam(slipNumber),
				SQLUtils.valueToParam(Integer.valueOf(creditCardDetails.getCardType())), SQLUtils.valueToParam(creditCardDetails.getCardNo()),
				SQLUtils.valueToParam(creditCardDetails.getExpiryDate())));
	}

	/**
	 * @return the slipNumber
	 */
	public String getSlipNumber()
	{
		return slipNumber;
	}

	/**
	 * @param slipNumber the slipNumber to set
	 */
	public void setSlipNumber(String slipNumber)
	{
		this.slipNumber = slipNumber;
	}

	/**
	 * @return the creditCardDetails
	 */
	public CreditCardDetails getCreditCardDetails()
	{
		return creditCardDetails;
	}

	/**
	 * @see za.co.galdafen.claims.Claim#getStatusDescription()
	 */
	public String getStatusDescription()
	{
		return "Unknown"; // TODO implement!
	}

	/**
	 * @see za.co.galdafen.claims.Claim#submit(boolean)
	 */
	public void submit(boolean ignoreRequireClaimFrequency)
	{
		// nothing is submitted for credit card claims
	}

}
