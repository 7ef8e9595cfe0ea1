/*
 * Builds the byte stream for an Epson line printer in an in-memory buffer. writeDocumentStart
 * resets the printer and sends the form length, condensed mode, print quality and left margin.
 * writeText pads out to the start column and wraps the text in attribute commands, and
 * writeDocumentEnd feeds whatever part of the form length is still unused. The vertical position
 * grows by the line pitch that the last setFontSize chose, so setFontSize must come before any
 * lines if the final feed is to be right.
 */
package za.co.galdafen.printing.encoding;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *  Title:        EpsonFXEncoder<p>
 *  Description:  A concrete LineDocEncoder implementation which supports an
 *                Epson line printing command protocol.
 */
public class EpsonFXEncoder implements LineDocEncoder {
    
    protected static final byte CC_ESC = 27;
    
    private static final byte CC_LF = 10;
    private static final byte CC_FF = 12;
    private static final byte CC_CR = 13;
    private static final byte CC_CONDENSED = 15;
    private static final byte CC_NON_CONDENSED = 18;
    private static final byte[] CC_FORM_SIZE = { 0x1B, 0x28, 0x43 };
    private static final byte[] CC_INITIALIZE = { 0x1B, 0x40 };
    private static final byte[] CC_DRAFT_MODE = { 0x1B, 0x78, 0x30 };
    private static final byte[] CC_NLQ_MODE = { 0x1B, 0x78, 0x31 };
    private static final byte[] CC_ADVANCE = { 0x1B, 0x4A };
    private static final byte[] CC_LEFT_MARGIN = { 0x1B, 0x6C };
    private static final byte[] CC_RIGHT_MARGIN = { 0x1B, 0x51 };
    private static final byte[] CC_START_EMPHASIZE = { 0x1B, 0x45 };
    private static final byte[] CC_END_EMPHASIZE = { 0x1B, 0x46 };
    
    private static final byte[] CC_CPI_12 = { 0x1B, 0x4D };
    private static final byte[] CC_CPI_10 = { 0x1B, 0x50 };
    private static final byte[] CC_LPI_8 = { 0x1B, 0x30 };
    private static final byte[] CC_LPI_6 = { 0x1B, 0x32 };
    
    private static final byte[] CC_START_DBL_STRIKE = { 0x1B, 0x47 };
    private static final byte[] CC_END_DBL_STRIKE = { 0x1B, 0x48 };
    
    private static final byte[] CC_CUT_PAPER = { 0x1B, 0x69 };
    
    // Set the number of lines on the page (i.e. the number of lines from the top of the page to the bottom of the page)
    private static final byte[] CC_LINES_PER_PAGE = { 0x1b, 0x43 };    
    
    /**
     * Holds every byte written. The DataOutputStream has no buffer of its own, so toByteArray sees
     * each write without a flush. Nothing clears the buffer, so a second document on the same
     * encoder is appended after the first.
     */
    private final ByteArrayOutputStream bos = new ByteArrayOutputStream( 4096 );
    private final DataOutputStream dos = new DataOutputStream(bos);
    
    /**
     * Current column in characters; writeDocumentStart and newLine set it to zero and writeText
     * moves it forward.
     */
    private int hPos;
    /**
     * vPos and sizeInUnits are both in 216ths of an inch: vPos is how far the lines have fed,
     * sizeInUnits is the form length. unitsPerLine is the feed per newLine and stays 0 until
     * setFontSize runs.
     */
    private int vPos = 0;
    private int height = 0;
    private int unitsPerLine = 0;
    private int sizeInUnits = 0;
    
    protected EpsonFXEncoder() {
    }
    
    /**
     * The value passed as leftMargin is sent as the left margin column. tallerHeightDraftMode
     * picks draft (true) or letter quality (false). The form length is sent only when height is
     * positive.
     */
    public void writeDocumentStart(String jobName, int unused, int height, int topMargin, int leftMargin, boolean condensed, boolean pageLandscape, boolean tallerHeightDraftMode) throws IOException {
        hPos = 0;
        vPos = 0;
        this.height = height;
        writeInitialize();
        if( height > 0 ) {
            // For height 100 and topMargin 10: 110 * 216 / 25.43 is about 934.33, adding 0.5 gives
            // 934.83, and ceil gives 935.
            this.sizeInUnits = (int)Math.ceil( ( height + topMargin ) * 216.0 / 25.43 + 0.5d );   // convert to units for this encoder
            // split the size into its low and high bytes
            int l = this.sizeInUnits % 256;
            // The count goes out low byte first, so 935 gives l = 167 and h = 3.
            int h = this.sizeInUnits / 256;
            // After the command come the fixed bytes 2 and 0, then the two count bytes.
            write( CC_FORM_SIZE );
            write( 0x02 );
            write(0);
            write(l);
            write(h);
        }
        setCondensed( condensed );
        setDraftQuality( tallerHeightDraftMode );
        setLeftMargin( leftMargin );
    }

    public void newLine() throws IOException {
        writeNewLine();
        hPos = 0;
        // At 27 units per line, ten newLines bring vPos to 270. Before any setFontSize the step is
        // 0, so vPos stays put.
        vPos += unitsPerLine;
    }
    
    public void writeDocumentEnd() throws IOException {
        // Nothing is sent when height was 0, or when the lines already fed reach or pass the form
        // length.
        if( height > 0 && ( sizeInUnits - vPos ) > 0 ) {
            // The unit count is sent in steps of at most 255, because write(int) keeps one byte.
            int remaining = sizeInUnits - vPos;
            // For sizeInUnits 935 and vPos 270, the remaining 665 goes out as advances of 255, 255
            // and 155.
            while( remaining > 0 ) {
                int step = Math.min( remaining, 255 );
                advance( step );
                remaining -= step;
            }
        }
    
    }
    
    protected void writeString( String s ) throws IOException {
        // writeBytes keeps only the low eight bits of each char, so a char above 255 is not
        // written as it stands.
        dos.writeBytes( s );
    }
    
    /**
     * Ends the line with LF alone and leaves hPos and vPos unchanged.
     */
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
    
    /**
     * write(int) keeps only the low eight bits, so each one-byte parameter sent through it
     * (margin, advance, line count) must lie between 0 and 255.
     */
    protected void write( int i ) throws IOException {
        dos.write( i );
    }
    
    protected void writeLineFeed() throws IOException {
        write( CC_LF );
    }
    
    protected void writeCarriageReturn() throws IOException {
        write( CC_CR );
    }
    
    protected void writeNewLine() throws IOException {
        write( CC_CR );
        write( CC_LF );
    }
    
    protected void writeFormFeed() throws IOException {
        write( CC_FF );
    }
    
    protected void writeEsc() throws IOException {
        write( CC_ESC );
    }
    
    protected void setCondensed( boolean condensed ) throws IOException {
        write( condensed ? CC_CONDENSED : CC_NON_CONDENSED );
    }
    
    protected void setDraftQuality( boolean draft ) throws IOException {
        write( draft ? CC_DRAFT_MODE : CC_NLQ_MODE );
    }
    
    protected void cutPaper() throws IOException {
        write( CC_CUT_PAPER );
    }
    
    /**
     * Returns a copy, so later writes do not change an array already handed out.
     */
    public final byte[] toByteArray() {
        return bos.toByteArray();
    }
    
    protected void setLinesPerPage( int lines ) throws IOException {
        write( CC_LINES_PER_PAGE );
        write( lines );
    }
    
    protected void advance( int units ) throws IOException {    // advances in 216ths of an inch
        write( CC_ADVANCE );
        write( units );
    }
    
    protected void setLeftMargin( int column ) throws IOException { // in characters width
        write( CC_LEFT_MARGIN );
        write( column );
    }
    
    protected void setRightMargin( int column ) throws IOException {    // in characters width
        write( CC_RIGHT_MARGIN );
        write( column );
    }
    
    protected void writeInitialize() throws IOException {
        write( CC_INITIALIZE );
    }
    
    protected void writeStartEmphasize() throws IOException {
        write( CC_START_EMPHASIZE );
    }
    
    protected void writeEndEmphasize() throws IOException {
        write( CC_END_EMPHASIZE );
    }
    
    protected final void writeCPI10() throws IOException {
        write( CC_CPI_10 );
    }
    
    protected final void writeCPI12() throws IOException {
        write( CC_CPI_12 );
    }
    
    protected final void writeLPI6() throws IOException {
        write( CC_LPI_6 );
    }
    
    protected final void writeLPI8() throws IOException {
        write( CC_LPI_8 );
    }
    
    protected final void writeStartDblStrike() throws IOException {
        write( CC_START_DBL_STRIKE );
    }
    
    protected final void writeEndDblStrike() throws IOException {
        write( CC_END_DBL_STRIKE );
    }

    protected void writeEscape() throws IOException {
        write( EpsonFXEncoder.CC_ESC );
    }
    
    /**
     * Writes exactly width characters: longer text is cut and shorter text is padded with spaces,
     * so "Total" at width 8 gets three spaces. width must not be negative.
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
        
        // Only BOLD (as double strike) and EMPHASIZE send start bytes, in array order.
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
        
        // End commands go out in the same order as the starts did, not reversed.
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
     * Each call first sends a default of non-condensed, 12 cpi and 8 lpi, then the branch for 20,
     * 17, 12 or 10 repeats or overrides it. Any other size keeps the default, and size 10 leaves
     * condensed off.
     */
    public void setFontSize( int size ) throws IOException {
        setCondensed( false );
        writeCPI12();
        writeLPI8();
        // At 8 lines per inch, one line is 216 / 8 = 27 units; at 6 lines per inch it is 36.
        this.unitsPerLine = 27;
        if( size == 20 ) {
            setCondensed( true );
            writeCPI12();
            writeLPI8();
            this.unitsPerLine = 27;
        } else if( size == 17 ) {
            setCondensed( true );
            writeCPI10();
            writeLPI6();
            this.unitsPerLine = 36;
        } else if( size == 12 ) {
            setCondensed( false );
            writeCPI12();
            writeLPI8();
            this.unitsPerLine = 27;
        } else if( size == 10 ) {
            writeCPI10();
            writeLPI6();
            this.unitsPerLine = 36;
        }
    }
    
    /**
     * The line count goes out as a single byte, so it must lie between 0 and 255.
     */
    public void setLineCount(int lines) throws IOException {
        setLinesPerPage(lines);
    }
}
