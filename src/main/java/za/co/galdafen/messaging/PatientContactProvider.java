/*
 * Builds a messaging Contact for a Patient, keyed by the patient number, with type patient and the
 * patient's display name.
 */
package za.co.galdafen.messaging;

import za.co.galdafen.common.ContactDetails;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.services.messaging.Contact;

/**
 * A {@link za.co.galdafen.services.messaging.MessageContactService} providing {@link Contact}
 * instances for a given {@link Patient}
 */
public class PatientContactProvider extends AbstractContactProvider<Patient> {

    /**
     * This matches the type that PatientContactOriginProvider checks when turning a contact back
     * into a patient.
     */
    private final static String RECIPIENT_TYPE_PATIENT = "patient";
    private final static String PATIENT_VIEW_KEY = "za.co.galdafen.patient_view";

    @Override
    public Contact getContact(InteractionNode origin, Patient to) {
        ContactDetails cd = to.getContactDetails();
        // Falls back to the account's contact details when the patient has none. If neither has
        // details, no contact is made and null is returned.
        if (cd == null && to.getAccount() != null)
            cd = to.getAccount().getContactDetails();
        return cd == null ? null : createContact(to.getNumber(), RECIPIENT_TYPE_PATIENT,
                to.getDisplayName(), cd);
    }

    @Override
    public String getViewKey() {
        return PATIENT_VIEW_KEY;
    }

    public String getRecipientType() {
        return RECIPIENT_TYPE_PATIENT;
    }
}
