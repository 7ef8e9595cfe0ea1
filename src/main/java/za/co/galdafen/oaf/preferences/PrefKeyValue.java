/*
 * Holds one preference key and its value, as one row of the preferences table.
 */
package za.co.galdafen.oaf.preferences;

import za.co.galdafen.utils.Copyright;

@Copyright( value = "2008 Medical EDI Services. All rights reserved" )
class PrefKeyValue {

    protected String key;
    protected String value;

    PrefKeyValue() {
        super();
    }
}
