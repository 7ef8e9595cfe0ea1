/*
 * Print attribute enumeration naming the command encoding a printer expects. It can be used in
 * document, request, service and job attribute sets under the category Encoding with the name
 * encoding. EnumSyntax maps each integer value to an index in the two tables, which give the text
 * form and resolve deserialised instances back to these constants. Both arrays must therefore stay
 * in the 0 to 4 order of the constants.
 */
package za.co.galdafen.printing.encoding;

import java.io.Serializable;

import javax.print.attribute.Attribute;
import javax.print.attribute.DocAttribute;
import javax.print.attribute.EnumSyntax;
import javax.print.attribute.PrintJobAttribute;
import javax.print.attribute.PrintRequestAttribute;
import javax.print.attribute.PrintServiceAttribute;

import za.co.galdafen.utils.Copyright;

@Copyright(value="2007 Example Printing Co")
public class Encoding extends EnumSyntax implements Serializable, DocAttribute, PrintRequestAttribute,
        PrintServiceAttribute, PrintJobAttribute {

    public static final Encoding EPSON_FX = new Encoding(0);

    public static final Encoding EPL2 = new Encoding(1);

    public static final Encoding EPSON_POS = new Encoding(2);

    public static final Encoding GRAPHICS = new Encoding(3);

    public static final Encoding TEXT = new Encoding(4);

    private static final String[] stringTable = {"epson-fx", "epl2", "epson-pos", "graphics",
            "text",};

    private static final Encoding[] valueTable = {Encoding.EPSON_FX, Encoding.EPL2,
            Encoding.EPSON_POS, Encoding.GRAPHICS, Encoding.TEXT,};

    /**
     * @param value
     */
    protected Encoding(int value) {
        super(value);
    }

    /*
     * (non-Javadoc)
     * @see javax.print.attribute.Attribute#getCategory()
     */
    @Override
    public Class<? extends Attribute> getCategory() {
        // Every instance shares this category, so an attribute set holds at most one Encoding at a
        // time.
        return Encoding.class;
    }

    /*
     * (non-Javadoc)
     * @see javax.print.attribute.Attribute#getName()
     */
    @Override
    public String getName() {
        return "encoding"; //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * @see javax.print.attribute.EnumSyntax#getStringTable()
     */
    @Override
    protected String[] getStringTable() {
        // Returns copies so callers cannot change the shared tables.
        return stringTable.clone();
    }

    /*
     * (non-Javadoc)
     * @see javax.print.attribute.EnumSyntax#getEnumValueTable()
     */
    @Override
    protected EnumSyntax[] getEnumValueTable() {
        return valueTable.clone();
    }

}
