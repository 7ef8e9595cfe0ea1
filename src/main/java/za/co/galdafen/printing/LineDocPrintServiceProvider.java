package za.co.galdafen.printing;

import za.co.galdafen.utils.Copyright;

/**
 * Used to locate print services.
 */
@Copyright( "2007 Example Vendor" )public interface LineDocPrintServiceProvider
{
    /**
     * Get the name of the provider.
     * @return The name of the provider.
     */
    String getName();
    
    /**
     * Get a list of print services known at the time of invocation.
     * @return The list of print services.
     */
    LineDocPrintService[] getLineDocPrintServices();
}
