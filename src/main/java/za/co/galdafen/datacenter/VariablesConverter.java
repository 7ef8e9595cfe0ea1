package za.co.galdafen.datacenter;

import java.util.logging.Logger;

/**
 * Startup step that brings stored message variables up to the current form. The DataCenter runs
 * it once after the database controller has started.
 * <p>
 * The variables in use (message template placeholders resolved by the VariableManager services)
 * have a single form in this code base, so there is nothing older to convert and the step only
 * records that it ran.
 */
public class VariablesConverter implements Runnable {

    private static final Logger LOG = Logger.getLogger(VariablesConverter.class.getName());

    public VariablesConverter() {
    }

    /**
     * It has no effect beyond one log line, so running it again changes nothing.
     */
    @Override
    public void run() {
        // This shows only when FINE is enabled for this logger.
        LOG.fine("Variables are up to date; nothing to convert");
    }
}
