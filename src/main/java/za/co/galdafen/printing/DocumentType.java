package za.co.galdafen.printing;

import java.io.Serializable;

import javax.print.attribute.Attribute;
import javax.print.attribute.DocAttribute;
import javax.print.attribute.EnumSyntax;
import javax.print.attribute.PrintJobAttribute;
import javax.print.attribute.PrintRequestAttribute;
import javax.print.attribute.PrintServiceAttribute;

import za.co.galdafen.utils.Copyright;

/**
 * Document type attribute for line documents.
 */
@Copyright( "2007 Example Vendor" )public class DocumentType extends EnumSyntax implements Serializable, DocAttribute, PrintRequestAttribute, PrintServiceAttribute, PrintJobAttribute
{
    public static final DocumentType LINE_DOCUMENT = new DocumentType( 0 );
    
    /**
     * Construct a new document type enumeration value with the given integer value.
     */
    protected DocumentType( final int value )
    {
        super( value );
    }

    /**
     * All instances report DocumentType as their category, so an attribute set holds at most one
     * document type.
     */
    public Class<? extends Attribute> getCategory()
    {
        return DocumentType.class;
    }
    
    public String getName()
    {
        return "document-type";
    }
    
    private static final String[] stringTable = { "line-document" };
    /**
     * The value table is indexed by enum value, so LINE_DOCUMENT (value 0) must stay at index 0,
     * matching "line-document" at index 0 of the string table.
     */
    private static final DocumentType[] valueTable = { LINE_DOCUMENT };

    /**
     * Returns the string table for this attribute.
     */
    @Override
    protected String[] getStringTable()
    {
        // A clone is returned so callers cannot alter the shared table that maps values to names.
        return stringTable.clone();
    }

    /**
     * Returns the enumeration value table for this attribute.
     */
    @Override
    protected EnumSyntax[] getEnumValueTable()
    {
        return (EnumSyntax[])valueTable.clone();
    }
}
