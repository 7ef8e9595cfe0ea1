package za.co.galdafen.datacenter.cache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Logger;

import za.co.galdafen.utils.Settings;

/**
 * The DataCenter's configuration file, datacenter.cfg (the Cache.* database keys among others),
 * shared by the whole server through getDefault(). load() reads the file again, so changed values
 * are picked up without a restart; while the file is missing the values are empty and callers use
 * their defaults.
 */
public class Config extends Settings {

    private static final Logger LOG = Logger.getLogger(Config.class.getName());
    private static Config defaultConfig;

    private Config(String fileName) {
        super(fileName);
    }

    /**
     * @return the shared configuration, loaded on first use.
     */
    public static synchronized Config getDefault() {
        if (defaultConfig == null) {
            defaultConfig = new Config("datacenter.cfg");
            try {
                defaultConfig.load();
            } catch (IOException e) {
                LOG.warning("Failed to load " + defaultConfig.getFile() + ": " + e.getMessage());
            }
        }
        return defaultConfig;
    }

    @Override
    public synchronized void load() throws IOException {
        try {
            super.load();
        } catch (FileNotFoundException e) {
            LOG.fine(getFile() + " not found");
        }
    }
}
