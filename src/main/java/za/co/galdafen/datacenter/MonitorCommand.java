package za.co.galdafen.datacenter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A command of the monitor protocol, registered as an OSGi service. Commands with code 15 are
 * custom commands, looked up by name; all others are looked up by their code.
 */
public interface MonitorCommand {

    /**
     * Runs the command: reads its request data from in and writes any reply to out.
     */
    void execute(MonitorServer monitorServer, InputStream in, OutputStream out) throws IOException;

    /**
     * @return the monitor command code; 15 for a custom command.
     */
    int getCommand();

    /**
     * @return the name; for a custom command the name the client sends.
     */
    String getName();

    /**
     * May return null; CheckVersionCommand does.
     */
    String getDescription();

    /**
     * A human-readable label, e.g. "Check Version compatibility".
     */
    String getDisplayName();
}
