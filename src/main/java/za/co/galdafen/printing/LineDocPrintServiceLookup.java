/*
 * Looks up line-document print services by asking every registered provider for its current
 * services on each lookup, with no caching. Providers are added and removed under the provider
 * list's lock, and getPrintServices holds that lock while iterating. No default service and no
 * multi-document services are offered. Attribute filtering keeps a service only when its own
 * attribute in each requested category equals the requested one. The flavor argument does not
 * change the result.
 */
package za.co.galdafen.printing;

import java.util.ArrayList;
import java.util.Vector;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;

import za.co.galdafen.utils.Copyright;

/**
 * Responsible for looking up {@link LineDocPrintService}s.
 */
@Copyright( "2007 Example Vendor" )public final class LineDocPrintServiceLookup extends PrintServiceLookup
{
    private Vector<LineDocPrintServiceProvider> providers = new Vector<LineDocPrintServiceProvider>();

    @Override
    public PrintService getDefaultPrintService()
    {
        return null;
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices( DocFlavor[] flavors, AttributeSet attributeSet )
    {
        return new MultiDocPrintService[0];
    }

    @Override
    public final PrintService[] getPrintServices()
    {
        ArrayList<PrintService> services = new ArrayList<PrintService>();
        // Holding the lock stops addProvider or removeProvider from changing the list while it is
        // being iterated.
        synchronized( providers )
        {
            for( LineDocPrintServiceProvider provider : providers )
            {
                LineDocPrintService[] providersServices = provider.getLineDocPrintServices();
                for( LineDocPrintService service : providersServices )
                {
                    services.add( service );
                }
            }
        }
        return services.toArray( new PrintService[ services.size() ] );
    }
    
    @Override
    public PrintService[] getPrintServices( DocFlavor docFlavor, AttributeSet attributeSet )
    {
        final PrintService[] allServices = getPrintServices();

        final ArrayList<PrintService> filteredServices = new ArrayList<PrintService>( allServices.length );

        // optimistically set all the current print services as
        // matching attributes
        for ( PrintService service : allServices )
        {
            filteredServices.add( service );
        }

        // A null set returns every service unfiltered.
        if ( attributeSet != null )
        {
            Attribute[] attributes = attributeSet.toArray();

            for ( PrintService service : allServices )
            {
                for ( int i = 0; i < attributes.length; i++ )
                {
                    Class category = attributes[i].getCategory();
                    // For example, a requested PrinterName "A" drops each service whose
                    // PrinterName differs or is missing. A second mismatch on an already removed
                    // service does nothing.
                    if ( !attributes[i].equals( service.getAttribute( category ) ) )
                    {
                        filteredServices.remove( service );
                    }
                }
            }
        }

        return filteredServices.toArray( new PrintService[filteredServices.size()] );
    }

    /**
     * Add a provider.
     * @param provider the provider to be added.
     */
    public void addProvider( LineDocPrintServiceProvider provider )
    {
        // Adding the same provider twice registers it twice, so its services are listed twice.
        synchronized( providers )
        {
            providers.add( provider );
        }
    }

    /**
     * Remove a provider.
     * @param provider the provider to be removed.
     */
    public void removeProvider( LineDocPrintServiceProvider provider )
    {
        // Removes one registration, and removing an unregistered provider does nothing.
        synchronized( providers )
        {
            providers.remove( provider );
        }
    }
}
