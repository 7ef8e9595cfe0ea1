package za.co.galdafen.messaging;

import za.co.galdafen.patient.Patient;
import za.co.galdafen.services.messaging.Contact;
import za.co.galdafen.utils.Utils;

/**
 * An implementation of the {@link ContactOriginProvider} returning the appropriate {@link Patient} for a {@link Contact}
 */
public class PatientContactOriginProvider implements ContactOriginProvider<Patient>{

    @Override
    public Patient getOrigin(Contact contact) throws Exception {
        // Only contacts of type "patient", the type PatientContactProvider assigns, are accepted.
        // Any other contact throws instead of looking up a patient by an unrelated key.
        if(!Utils.equals("patient", contact.getType()))
            throw new Exception("Contact " + contact.toString() + " is not a Patient");
        return Patient.getPatient(contact.getKey());
    }
}
