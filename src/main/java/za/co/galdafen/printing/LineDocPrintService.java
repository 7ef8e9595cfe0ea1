/*
 * Base for print services that accept autosense byte-array and input-stream documents. Status
 * attributes are a fixed group (accepting jobs, zero queued jobs, line-document type) plus the
 * printer name from getName and the encoding from the subclass. They are rebuilt into a new set on
 * each request. Supported categories and flavors come from static tables, handed out as copies so
 * callers cannot alter the tables. The name, job creation and the other PrintService methods not
 * defined here are left to subclasses.
 */
package za.co.galdafen.printing;

import java.util.Arrays;
import java.util.Vector;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.PrinterInfo;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterName;
import javax.print.attribute.standard.QueuedJobCount;
import javax.print.attribute.standard.RequestingUserName;
import javax.print.event.PrintServiceAttributeListener;

import za.co.galdafen.printing.encoding.Encoding;
import za.co.galdafen.utils.Copyright;

/**
 * Super class for our line doc print services.
 */
@Copyright( "2007 Example Vendor" )public abstract class LineDocPrintService implements PrintService
{
    private Vector<PrintServiceAttributeListener> listeners = new Vector<PrintServiceAttributeListener>();
    
    /**
     * isAttributeCategorySupported matches against these classes by exact equality, so a subclass
     * of a listed category is not matched.
     */
    private static final Class<?>[] attrCats = new Class[] 
        { 
          Copies.class, JobName.class, RequestingUserName.class, Destination.class, 
          PrinterInfo.class, PrinterName.class, Encoding.class,
          DocumentType.class
        };
    
    private static final DocFlavor[] supportedFlavours = new DocFlavor[] { DocFlavor.BYTE_ARRAY.AUTOSENSE, DocFlavor.INPUT_STREAM.AUTOSENSE }; 
    /**
     * Shared, immutable instances that are copied into every set built by getAttributes.
     */
    private static final PrintServiceAttribute[] attrs = 
        {
          PrinterIsAcceptingJobs.ACCEPTING_JOBS,
          new QueuedJobCount( 0 ),
          DocumentType.LINE_DOCUMENT
        };

    public void addPrintServiceAttributeListener( PrintServiceAttributeListener listener )
    {
        synchronized( listeners )
        {
            listeners.add( listener );
        }
    }

    /**
     * Returns null when the category is absent. For example, PrinterName.class yields the name
     * built from getName().
     */
    @SuppressWarnings( "unchecked" )public <T extends PrintServiceAttribute> T getAttribute( Class<T> category )
    {
        return ( T ) getAttributes().get( category );
    }

    public PrintServiceAttributeSet getAttributes()
    {
        // A fresh set per call keeps the name and encoding out of the static array. The set keys
        // each value by category, so later adds replace earlier values of the same category.
        HashPrintServiceAttributeSet set = new HashPrintServiceAttributeSet( attrs );
        set.add( new PrinterName( getName(), null ) );
        set.add( getEncoding() );
        return set;
    }
    
    /**
     * The result must be a non-null PrintServiceAttribute, because the print-service set in
     * getAttributes rejects anything else.
     */
    protected abstract Attribute getEncoding();

    public Object getDefaultAttributeValue( Class<? extends Attribute> category )
    {
        // No category has a default value.
        return null;
    }

    public Class<?>[] getSupportedAttributeCategories()
    {
        return Arrays.copyOf( attrCats, attrCats.length );
    }

    public Object getSupportedAttributeValues( Class<? extends Attribute> category, DocFlavor flavour, AttributeSet attributes )
    {
        return null;
    }

    public DocFlavor[] getSupportedDocFlavors()
    {
        return Arrays.copyOf( supportedFlavours, supportedFlavours.length );
    }

    public AttributeSet getUnsupportedAttributes( DocFlavor flavour, AttributeSet attributes )
    {
        // Returning null reports every requested attribute as supported.
        return null;
    }

    public boolean isAttributeCategorySupported( Class<? extends Attribute> category )
    {
        for( Class<?> cat : attrCats )
        {
            if( category.equals( cat ) )
            {
                return true;
            }
        }
        return false;
    }

    public boolean isAttributeValueSupported( Attribute attribute, DocFlavor flavour, AttributeSet attributes )
    {
        // A null flavour skips the check, while an unsupported one throws.
        if ( flavour != null && !isDocFlavorSupported( flavour ) )
        {
            throw new IllegalArgumentException( "DocFlavor not supported" );
        }
        
        // Only the category is checked, so any Copies or JobName value is accepted. A Destination
        // is rejected even though its category is listed in attrCats.
        return attribute.getCategory().equals( Copies.class ) || attribute.getCategory().equals( JobName.class );
    }

    /**
     * The flavour must not be null, since equals is called on it.
     */
    public boolean isDocFlavorSupported( DocFlavor flavour )
    {
        for ( int i = 0; i < supportedFlavours.length; i++ )
        {
            if ( flavour.equals( supportedFlavours[i] ) )
            {
                return true;
            }
        }
        return false;
    }

    public void removePrintServiceAttributeListener( PrintServiceAttributeListener listener )
    {
        synchronized( listeners )
        {
            listeners.remove( listener );
        }
    }
    
    @Override
    public String toString()
    {
        return ( "Line Printer : " + getName() );
    }
}
