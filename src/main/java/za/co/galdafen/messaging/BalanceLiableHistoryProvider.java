/*
 * Reports an account's balance liable as the message amount, looking the account up directly from
 * the contact's numeric key.
 */
package za.co.galdafen.messaging;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.services.messaging.Contact;

/**
 * An {@link AccountMessageHistoryProvider} providing balance liable amounts
 */
public final class BalanceLiableHistoryProvider extends AccountMessageHistoryProvider {

    @Override
    public Double getAmount(InteractionNode node, Contact contact) {
        // A null key gives null; unlike the parent, exceptions from the lookup are not caught
        // here.
        return contact.getKey() == null ? null :
                getAmount(node, Account.getAccount(contact.getKey().longValue()));
    }

    @Override
    public Double getAmount(InteractionNode node, Account origin) {
        return origin.getBalanceLiable(false);
    }
}
