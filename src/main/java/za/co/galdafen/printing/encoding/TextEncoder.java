/*
 * Writes a plain text rendering into an in-memory buffer. writeText pads to the requested column
 * with spaces and writes the text as US-ASCII, ignoring attributes. newLine ends each line with LF
 * then CR, and the column position pos is the only state kept. Document start, font size and line
 * count write nothing, and the document end adds line breaks around a paper cut command.
 */
package za.co.galdafen.printing.encoding;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This is a LineDocumentEncoder. It creates a plain-text version of the document
 * definition and labeldatasources.
 */
public class TextEncoder implements LineDocEncoder {
    
    /**
     * Holds every byte written. The DataOutputStream adds no buffering, so toByteArray needs no
     * flush.
     */
    private final ByteArrayOutputStream bos = new ByteArrayOutputStream( 4096 );
    private final DataOutputStream dos = new DataOutputStream(bos);
    /**
     * newLine writes LF (10) then CR (13).
     */
    private static final byte CC_LF = 10;
    private static final byte CC_CR = 13;
    protected static final byte CC_ESC = 27;
    private static final byte[] CC_CUT_PAPER = { 0x1B, 0x69 };
    
    private int pos = 0;
    
    protected TextEncoder() {
    }
    
    public void writeDocumentStart(String jobName, int leftMargin, int pageHeight, int topMargin, int linesPerPage, boolean condensed, boolean pageLandscape, boolean tallerHeightDraftMode) throws IOException {
    }

    /**
     * pos returns to 0 so padding on the next line counts from the left edge.
     */
    public void newLine() throws IOException {
        dos.write( CC_LF );
        dos.write( CC_CR );
        pos = 0;
    }
    
    /**
     * The output ends with two line breaks, the cut bytes, then one more line break.
     */
    public void writeDocumentEnd() throws IOException {
        newLine();
        newLine();
        write( CC_CUT_PAPER );
        newLine();
    }
    
    protected void writeString( String s ) throws IOException {
        // Characters that US-ASCII cannot encode become '?' at one byte each, so the byte count
        // equals s.length().
        dos.write(s.getBytes( "US-ASCII" ));
    }
    
    /**
     * Adds no line break and does not move pos.
     */
    protected void writeLine( String line ) throws IOException {
        writeString( line );
    }
    
    protected void write( byte[] b ) throws IOException {
        dos.write( b );
    }
    
    protected void write( byte b ) throws IOException {
        dos.write( b );
    }
    
    protected void write( int i ) throws IOException {
        dos.write( i );
    }
    
    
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
    
    /**
     * Each padding character also advances pos, so after writeSpaces in writeText pos already
     * equals hPosStart.
     */
    protected void writeChars( char character, int count ) throws IOException {
        for( int i = 0; i < count; i++ ) {
            write( character );
            pos += 1;
        }
    }    
    
    public boolean isTextAttributeSupported( TextAttribute textAttribute ) {
        return true;
    }
    
    /**
     * If pos is already past hPosStart, no spaces are sent and the text follows on directly.
     */
    public void writeText( String s, TextAttribute[] textAttributes, int hPosStart, int length ) throws IOException {
        if( pos < hPosStart ) {
            writeSpaces( hPosStart - pos );
            pos = hPosStart;
        }
                
        writeString( s );
        // pos moves by the number of characters written, not by the declared length.
        pos += s.length();
        
    }
    
    public void setFontSize( int size ) throws IOException { }
    
    public final byte[] toByteArray() {
        return bos.toByteArray();
    }

    public void setLineCount(int lines) throws IOException {
    }
}
