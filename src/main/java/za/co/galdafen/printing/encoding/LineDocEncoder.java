package za.co.galdafen.printing.encoding;

import java.io.IOException;

import za.co.galdafen.utils.Copyright;

/**
 *  Title:        LineDocEncoder<p>
 *  Description:  Interface that specifies all the logic required to write
 *                any print server format to a binary document format.
 */
@Copyright("2007 Sample Vendor")
public interface LineDocEncoder {
    
    /**
     * The parameters are all hints. Each implementation uses only the ones its printer supports,
     * and some ignore them entirely.
     */
    void writeDocumentStart( String jobName, int leftMargin, int pageHeight, int topMargin, int linesPerPage, boolean condensed, boolean pageLandscape, boolean tallerHeightDraftMode ) throws IOException;
    void writeText( String text, TextAttribute[] textEnhancements, int hPosStart, int length ) throws IOException;
    void newLine() throws IOException;
    void writeDocumentEnd() throws IOException;
    void setFontSize( int fontSize ) throws IOException;
    /**
     * Returns every byte buffered since construction. An encoder is not reset between documents,
     * so use a new encoder for each job.
     */
    byte[] toByteArray() throws IOException;
    boolean isTextAttributeSupported( TextAttribute textAttribute );
    void setLineCount(int lines) throws IOException;
    
    /**
     * Enumerated style type.
     */
    public enum TextAttribute {
        BOLD,
        UNDERLINE,
        ITALIC,
        
        /** Emphasized printing */
        EMPHASIZE;
    }
}
