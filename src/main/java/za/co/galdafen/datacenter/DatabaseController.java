package za.co.galdafen.datacenter;

import org.osgi.service.component.ComponentContext;

import za.co.galdafen.utils.Settings;

/**
 * Starts and stops the database side of the DataCenter.
 */
public interface DatabaseController {

    /**
     * dataCenterSettings are the DataCenter's own settings from datacenter.cfg.
     */
    void startup(ComponentContext context, DataCenter dataCenter, Settings dataCenterSettings) throws Exception;

    /**
     * Counterpart of startup.
     */
    void shutdown(DataCenter dataCenter) throws Exception;

    /**
     * Persists the given settings.
     */
    void saveSettings(Settings dataCenterSettings) throws Exception;
}
