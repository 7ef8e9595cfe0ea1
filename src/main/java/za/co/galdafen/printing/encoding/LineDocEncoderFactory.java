package za.co.galdafen.printing.encoding;

import za.co.galdafen.utils.Copyright;

/**
 *  Title:        LineDocEncoderFactory<p>
 *  Description:  Factory to create concrete LineDocEncoder classes of
 *                different types used by the print system.
 */
@Copyright("2007 Sample Vendor")
public class LineDocEncoderFactory {
    
    private LineDocEncoderFactory() {
    }
    
    /**
     * <p>Creates the particular {@link LineDocEncoder LineDocEncoder} type
     * based on the {@link Encoding Encoding} object passed in. This
     * will decide what the concrete implementation class will be for the
     * {@link LineDocEncoder LineDocEncoder},  but will return it to the
     * caller as the interface type.</p>
     * 
     * @param encoding The encoding type to generate.
     * 
     * @return A new {@link LineDocEncoder LineDocEncoder} of the encoding type provided,
     *         or null if the encoding is not supported.
     */
    public static LineDocEncoder createLineDocEncoder(Encoding encoding) {
        if( encoding.equals( Encoding.EPSON_FX ) ) {
            return new EpsonFXEncoder();
        } else if( encoding.equals( Encoding.EPL2 ) ) {
            return new EPL2Encoder();
        } else if( encoding.equals( Encoding.EPSON_POS ) ) {
            return new EpsonPOSEncoder();
        } else if( encoding.equals( Encoding.TEXT ) ) {
            return new TextEncoder();           
        }
        return null;
    }
}
