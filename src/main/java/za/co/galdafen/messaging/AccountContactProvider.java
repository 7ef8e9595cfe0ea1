/*
 * Turns an Account into a messaging Contact of type "account", keyed and named by the account, and
 * supplies the view key used when a template is chosen.
 */
package za.co.galdafen.messaging;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.services.messaging.Contact;

public class AccountContactProvider extends AbstractContactProvider<Account> {

	private static final String RECIPIENT_TYPE_ACCOUNT = "account";
	public static final String ACCOUNT_VIEW_KEY = "za.co.galdafen.account_view";

	@Override
	public Contact getContact(InteractionNode context, Account accountHolder) {
		final Account.ContactDetails contactDetails = accountHolder.getContactDetails();
		// An account without contact details yields null, leaving a null slot in arrays built by
		// getContacts.
		return contactDetails == null
				? null
				: createContact(accountHolder.getId(), RECIPIENT_TYPE_ACCOUNT,
						accountHolder.getName(), contactDetails);
	}

	@Override
	public String getViewKey() {
		return ACCOUNT_VIEW_KEY;
	}

	public String getRecipientType() {
		return RECIPIENT_TYPE_ACCOUNT;
	}

}
