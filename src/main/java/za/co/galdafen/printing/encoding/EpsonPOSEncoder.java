/*
 * Builds the byte stream for an Epson point-of-sale printer in an in-memory buffer.
 * writeDocumentStart resets the printer and sets left justification. writeText pads out to the
 * start column and wraps the text in attribute on and off commands, newLine sends a line feed, and
 * writeDocumentEnd cuts the paper. Only the horizontal column is tracked, with no form length or
 * vertical position, so a document is a run of lines that ends in a cut. Callers read the result
 * with toByteArray.
 */
package za.co.galdafen.printing.encoding;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *  Title:        EpsonPOSEncoder<p>
 *  Description:  A concrete LineDocEncoder implementation which supports an
 *                Epson POS (Point-Of-Sale) command protocol.
 *<p>
 *                This encoder implements a sub-set of the commands for the POS
 *                range.
 */
public class EpsonPOSEncoder implements LineDocEncoder {
    
    protected static final byte CC_ESC = 27;
    
    private static final byte CC_LF = 10;
    private static final byte CC_GS = 29;
    private static final byte[] CC_INITIALIZE = { 0x1B, 0x40 };
    
    private static final byte[] CC_ESC_E_ON = { 0x1B, 0x45, 0x01 };      // Emphasize
    private static final byte[] CC_ESC_E_OFF = { 0x1B, 0x45, 0x00 };
    private static final byte[] CC_ESC_G_ON = { 0x1B, 0x47, 0x01 };      // Double strike
    private static final byte[] CC_ESC_G_OFF = { 0x1B, 0x47, 0x00 };
    private static final byte[] CC_ESC_M_FONTA = { 0x1B, 0x4D, 0x00 };
    private static final byte[] CC_ESC_M_FONTB = { 0x1B, 0x4D, 0x01 };
    private static final byte[] CC_ESC_M_FONTC = { 0x1B, 0x4D, 0x02 };
    private static final byte[] CC_ESC_a_LEFT_JUSTIFY = { 0x1B, 0x61, 0x00 };
    private static final byte[] CC_ESC_a_CENTER_JUSTIFY = { 0x1B, 0x61, 0x01 };
    private static final byte[] CC_ESC_a_RIGHT_JUSTIFY = { 0x1B, 0x61, 0x02 };
    private static final byte[] CC_GS_V = { 0x1D, 0x56, 0x00 };
    
    
    /**
     * Holds every byte written. The DataOutputStream has no buffer of its own, so toByteArray sees
     * each write without a flush. Nothing clears the buffer, so a later document on the same
     * encoder is appended.
     */
    private final ByteArrayOutputStream bos = new ByteArrayOutputStream( 4096 );
    private final DataOutputStream dos = new DataOutputStream(bos);
    
    /**
     * Current column in characters; writeDocumentStart and newLine set it to zero and writeText
     * moves it forward.
     */
    private int hPos;
    
    protected EpsonPOSEncoder() {
    }
    
    /**
     * None of the arguments affects the output. Left justification is sent right after the reset,
     * so lines print left aligned unless a later justify command changes that.
     */
    public void writeDocumentStart(String jobName, int leftMargin, int height, int topMargin, int linesPerPage, boolean condensed, boolean pageLandscape, boolean tallerHeightDraftMode) throws IOException {
        hPos = 0;
        writeInitialize();
        writeLeftJustify(); // all document output (left justify)
    }

    /**
     * Ends the line with a single LF and no carriage return. hPos returns to 0 so the next
     * writeText pads from the left edge.
     */
    public void newLine() throws IOException {
        writeLineFeed();
        hPos = 0;
    }
    
    public void writeDocumentEnd() throws IOException {
        // Each document ends with a paper cut. The GS V bytes are written with a full cut mode byte
        // after them.
        cutPaper();
    }
    
    protected void writeString( String s ) throws IOException {
        dos.writeBytes( s );
    }
    
    protected void writeLine( String line ) throws IOException {
        writeString( line );
        writeLineFeed();
    }
    
    protected void write( byte[] b ) throws IOException {
        dos.write( b );
    }
    
    protected void write( byte b ) throws IOException {
        dos.write( b );
    }
    
    protected void write( int i ) throws IOException {
        // write(int) keeps only the low eight bits of its argument.
        dos.write( i );
    }
    
    protected void writeLineFeed() throws IOException {
        write( CC_LF );
    }
    
    protected void writeEsc() throws IOException {
        write( CC_ESC );
    }
    
    protected void cutPaper() throws IOException {
        write( CC_GS_V );
    }
    
    public final byte[] toByteArray() {
        // Returns a copy, so later writes do not change an array already handed out.
        return bos.toByteArray();
    }
    
    protected void writeInitialize() throws IOException {
        write( CC_INITIALIZE );
    }
    
    protected void writeStartEmphasize() throws IOException {
        write( CC_ESC_E_ON );
    }
    
    protected void writeEndEmphasize() throws IOException {
        write( CC_ESC_E_OFF );
    }
    
    protected final void writeStartDblStrike() throws IOException {
        write( CC_ESC_G_ON );
    }
    
    protected final void writeEndDblStrike() throws IOException {
        write( CC_ESC_G_OFF );
    }
    
    protected final void writeLeftJustify() throws IOException {
        write( CC_ESC_a_LEFT_JUSTIFY );
    }
    
    protected final void writeCenterJustify() throws IOException {
        write( CC_ESC_a_CENTER_JUSTIFY );
    }
    
    protected final void writeRightJustify() throws IOException {
        write( CC_ESC_a_RIGHT_JUSTIFY );
    }
    
    protected void fontA() throws IOException {
        write( CC_ESC_M_FONTA );
    }
    
    protected void fontB() throws IOException {
        write( CC_ESC_M_FONTB );
    }
    
    protected void fontC() throws IOException {
        write( CC_ESC_M_FONTC );
    }
    
    protected void writeEscape() throws IOException {
        write( EpsonPOSEncoder.CC_ESC );
    }
    
    /**
     * Writes exactly width characters: longer text is cut and shorter text is padded with spaces.
     * width must not be negative.
     */
    protected void writeString( String value, int width ) throws IOException {
        if( value.length() > width ) {
            value = value.substring( 0, width );
        }
        writeString( value );
        writeSpaces( width - value.length() );
    }
    
    protected void writeSpaces( int count ) throws IOException {
        writeChars( ' ', count );
    }
    
    protected void writeChars( char character, int count ) throws IOException {
        for( int i = 0; i < count; i++ ) {
            write( character );
        }
    }    
    
    public boolean isTextAttributeSupported( TextAttribute textAttribute ) {
        return true;
    }
    
    /**
     * hPos only moves forward; if hPosStart lies left of it, no spaces are sent. hPos then grows
     * by length rather than by s.length(), so the two must match for later padding to land right.
     */
    public void writeText( String s, TextAttribute[] textAttributes, int hPosStart, int length ) throws IOException {
        if( hPos < hPosStart ) {
            writeSpaces( hPosStart - hPos );
            hPos = hPosStart;
        }
        
        // Only BOLD (as double strike) and EMPHASIZE send start bytes, in array order. The
        // matching off commands follow the text in the same order.
        for( int i = 0; i < textAttributes.length; i++ ) {
            switch( textAttributes[i] ) {
                case BOLD:
                    writeStartDblStrike();
                    break;
                case EMPHASIZE:
                    writeStartEmphasize();
                    break;
                default:
                    break;
            }
        }
        
        writeString( s );
        hPos += length;
        
        for( int i = 0; i < textAttributes.length; i++ ) {
            switch( textAttributes[i] ) {
                case BOLD:
                    writeEndDblStrike();
                    break;
                case EMPHASIZE:
                    writeEndEmphasize();
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Every size, including ones the FX encoder ignores, selects font B.
     */
    public void setFontSize( int size ) throws IOException {
        fontB();
    }
    
    /**
     * Sends no bytes, so the line count has no effect on the output.
     */
    public void setLineCount(int lines) throws IOException {
    }
}
