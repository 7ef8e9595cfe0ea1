/*
 * Static helpers for patients whose medical aid claims can be changed. A patient qualifies when
 * the membership's scheme reports isWorkmansComp and its code is not "S2806".
 * getChangeablePatients filters an account's members with that test, and getChangeableWCASchemes
 * reads scheme codes from a query kept in the Strings resources.
 */
package za.co.galdafen.medicalaids;

import java.util.ArrayList;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.utils.logging.LogUtils;

public class ChangableWCAClaim {
    /**
     * A null patient or a null membership gives false; the scheme checks run only after both are
     * present.
     */
    public static boolean isWCAChangeable(Patient patient) {
        if (patient == null) {
            return false;
        }
        if (patient.getMedicalAidMembership() == null) {
            return false;
        }
        if (!patient.getMedicalAidMembership().getScheme().isWorkmansComp()) {
            return false;
        }
        if (patient.getMedicalAidMembership().getScheme().getCode().equals("S2806")) {
            return false;
        }
        return true;
    }

    public static Patient[] getChangeablePatients(Account account) {
        if (account == null) {
            return null;
        }
        Patient[] members = account.getMembers();
        ArrayList<Patient> changeableMembers = null;
        // The list is sized to the member count, which is the most it can hold.
        changeableMembers = new ArrayList<>(members.length);
        for (int i = 0; i < members.length; i++) {
            if (isWCAChangeable(members[i])) {
                changeableMembers.add(members[i]);
            }
        }

        // An account with no qualifying members yields an empty array; only a null account yields
        // null.
        Patient[] patients = new Patient[changeableMembers.size()];
        patients = changeableMembers.toArray(patients);
        return patients;
    }

    public static String[] getChangeableWCASchemes() {
        Object[][] results;
        String[] wcaschemes = null;
        try {
            results = CacheManager.executeQuery(Strings
                    .getString("ChangableWCAClaim.getChangeableWCASchemes")); //$NON-NLS-1$
            // The first column of each row becomes one entry. If executeQuery throws
            // CacheException, the exception is logged and null is returned instead of an array.
            wcaschemes = new String[results.length];
            for (int s = 0; s < results.length; s++) {
                wcaschemes[s] = results[s][0].toString();
            }
        } catch (CacheException e) {
            LogUtils.logException(e);
        }
        return wcaschemes;
    }
}
