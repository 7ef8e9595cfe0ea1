/*
 * Adapts Contact-based history lookups to Account-based ones. The Contact overloads resolve the
 * Account through AccountContactOriginProvider and pass it to the Account overloads, which
 * subclasses override to supply an amount or notes.
 */
package za.co.galdafen.messaging;

import java.util.logging.Logger;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.services.messaging.Contact;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * An implementation of {@link ClientMessageHistoryProvider} obtaining {@link Account}'s
 * to provide notes and an amount for messaging history
 */
public abstract class AccountMessageHistoryProvider implements ClientMessageHistoryProvider<Account>{
    private static final Logger LOG = Logger.getLogger(AccountMessageHistoryProvider.class.getName());

    @Override
    public Double getAmount(final InteractionNode node,final  Contact contact) {
        // A fresh origin provider is made on each call. Any failure while resolving the account or
        // computing the value is logged and turned into a null result rather than thrown.
        try {
            return getAmount(node, new AccountContactOriginProvider().getOrigin(contact));
        } catch (Exception e) {
            LogUtils.logException(LOG, e);
        }
        return null;
    }

      @Override
    public String getNotes( InteractionNode node,  Contact contact) {
        try {
            return getNotes(node, new AccountContactOriginProvider().getOrigin(contact));
        } catch (Exception e) {
            LogUtils.logException(LOG, e);
        }
        return null;
    }

    @Override
    public Double getAmount(InteractionNode node, Account t) {
        return null;
    }

    @Override
    public String getNotes(InteractionNode node, Account t) {
        return null;
    }
}
