package za.co.galdafen.oaf.actions;

import java.util.Dictionary;

/**
 * Implementations inspect the option map and return whether they took responsibility for it.
 */
public interface ActionHandler {

    /**
     * This method is called to determine if a specific {@link ActionHandler} implementation can handle a given action
     * @param options The options {@link Dictionary} to process
     * @return <b>true</b> if the {@link ActionHandler} implementation can handle the requested action/option, <b>false</b> otherwise
     */
    boolean handle(final Dictionary<String, String> options);
}
