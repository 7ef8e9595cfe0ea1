package za.co.galdafen.administration;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import za.co.galdafen.utils.Settings;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Shared settings stored in "alerts.cfg", used for per-practice alert options.
 */
public class AlertPracticeSettings extends Settings {
    private static final AlertPracticeSettings instance = new AlertPracticeSettings();
    private Map<Object, Object> map;
    Properties loaded;


    /**
     * The synchronized static method <code>getInstance()</code> should be used to obtain the shared
     * instance of the alert settings.
     *
     * @return the instance of AlertPracticeSettings
     */
    public static synchronized AlertPracticeSettings getInstance() {
        return instance;
    }

    public AlertPracticeSettings() {
        super("alerts.cfg",false);
    }

    /**
     * Reloads from disk and merges the result into the current properties. Both map and loaded
     * refer to this.properties at this point.
     */
    private void syncProperties() {
        map = new HashMap();
        loaded = new Properties();
        loaded = this.properties;

        try {
            load();
        }
        catch (IOException e) {
            LogUtils.logException(e);
        }

        map.putAll(properties);
        map.putAll(loaded);
        properties.putAll(map);

    }

    /**
     * Persists the current settings to the disk.
     *
     * @throws IOException If an error occurred while saving the settings.
     */
    @Override
    public void save() throws IOException {
        // The save description is fixed here, whatever description the caller would pass.
        syncProperties();
        super.save("GaldaFen Alert Settings");
    }
}
