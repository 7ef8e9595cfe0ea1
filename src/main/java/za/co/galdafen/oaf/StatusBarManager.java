/*
 * Contract for supplying the components that callers receive through getActions.
 */
package za.co.galdafen.oaf;

import java.awt.Component;

public interface StatusBarManager {
    public Component[] getActions();
}
