/*
 * Builds a messaging Contact for a Practice from its own nested contact details, keyed by practice
 * id, with type practice and the practice name.
 */
package za.co.galdafen.messaging;

import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.services.messaging.Contact;

/**
 * A {@link za.co.galdafen.services.messaging.MessageContactService} providing {@link Contact}
 * instances for a given {@link Practice}
 */
public class PracticeContactProvider extends AbstractContactProvider<Practice> {
    private final static String RECIPIENT_TYPE_PRACTICE = "practice";
    public static final String PRACTICE_VIEW_KEY = "za.co.galdafen.practice_view";

    @Override
    public Contact getContact(InteractionNode origin, Practice to) {
        Practice.ContactDetails cd = to.getContactDetails();
        // There is no fallback source here: a practice without contact details gives null.
        return cd == null ? null : createContact(to.getId(), RECIPIENT_TYPE_PRACTICE,
                to.getName(), cd);
    }

    @Override
    public String getViewKey() {
        return PRACTICE_VIEW_KEY;
    }

    public String getRecipientType() {
        return RECIPIENT_TYPE_PRACTICE;
    }
}
