/*
 * Maps a messaging contact back to its Account, loading it by the contact's key, or giving null
 * when the id or key is missing.
 */
package za.co.galdafen.messaging;

import za.co.galdafen.account.Account;
import za.co.galdafen.services.messaging.Contact;

public class AccountContactOriginProvider implements ContactOriginProvider<Account> {

	@Override
	public Account getOrigin(Contact contact) throws Exception {
		if (contact.getId() == null)
			return null;

		return contact.getKey() == null ? null
				: Account.getAccount(contact.getKey().longValue());
	}

}
