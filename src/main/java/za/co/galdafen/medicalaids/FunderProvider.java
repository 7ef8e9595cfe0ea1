/*
 * Resolves a funder id by trying Option, then Plan, then Scheme, and returns the first non-null
 * match. An id that matches an option is never looked up as a plan or scheme. An IOException from
 * the scheme lookup is logged, and the result is then null.
 */
package za.co.galdafen.medicalaids;

import java.io.IOException;

import za.co.galdafen.utils.logging.LogUtils;

public class FunderProvider {

    public static Funder getFunderById(String id) {
        Option option = Option.getOption(id);
        if (option != null) {
            return option;
        }

        Plan plan = Plan.getPlan(id);
        if (plan != null) {
            return plan;
        }

        try {
            Scheme scheme = Scheme.getScheme(id);
            if (scheme != null) {
                return scheme;
            }
        } catch (IOException e) {
            LogUtils.logException(e);
        }
        return null;
    }
}
