package za.co.galdafen.oaf;

import java.io.IOException;
import java.net.URISyntaxException;

import za.co.galdafen.utils.Copyright;

/**
 * Management interface for the running application.
 */
@Copyright("2007 Medical EDI Services")
public interface ApplicationMBean
{
    /**
     * Deployed name of the application
     */
    public String getName();

    /**
     * Whether or not the application is still running
     */
    public boolean isRunning();

    public void shutdown();
    
    /**
     * Throws URISyntaxException when the given string is not a valid URI.
     */
    public void browseTo(String uri) throws IOException, URISyntaxException;
}
