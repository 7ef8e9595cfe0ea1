/*
 * Parses patient notes stored as DATE and NOTE tag pairs, the records PatientNote.write appends,
 * into PatientNote objects. The constructor does all the reading: it pulls characters into a
 * buffer and hands the buffer to check each time it passes 2000 characters, and once more at the
 * end. check looks for an opening date tag, its closing tag, then a note's opening and closing
 * tags, records a PatientNote and calls itself on the text after the record. When a record is
 * incomplete, createBufferStartingFrom refills the buffer from the reader and checks again, until
 * EOF is set. Errors are logged, not thrown, so a missing file gives getNotes an empty array.
 */
package za.co.galdafen.patient.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.text.ParseException;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Reads notes about a patient from a file.
 *
 */
public class PatientNoteReader {
    
    /** The file reader */
    private PushbackReader reader;
    
    /** The array of Notes to be retrieved*/
    private PatientNote[] notes;
    
    /**
     * Notes in the order they were found in the file.
     */
    private List<PatientNote> noteList;
    
    /**
     * Set only by readIntoBuffer when the reader reports end of input; it stops further refills.
     */
    private boolean EOF = false;
    
    private static final Pattern startDatepattern = Pattern.compile( "<DATE>" );
    private static final Pattern endDatepattern = Pattern.compile( "</DATE>" );
    private static final Pattern startNotepattern = Pattern.compile( "<NOTE>" );
    private static final Pattern endNotepattern = Pattern.compile( "</NOTE>" );
    
    public PatientNoteReader(File notesFile) {
        
        noteList = new Vector();
        
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(notesFile));
            // The pushback buffer of 2000 characters lets createBufferStartingFrom push back the
            // tail of a chunk.
            reader = new PushbackReader(bufferedReader, 2000);
            StringBuilder buffer = new StringBuilder(2048);
            int read = -1;
            int pos = buffer.length();
            while ((read = reader.read()) >= 0) {
                buffer.append((char)read);
                pos++;
                // Characters accumulate until the buffer passes 2000; then the chunk is checked
                // and cleared.
                if (buffer.length() <= 2000) {
                ;
                } else {
                    check(buffer);
                    buffer.setLength(0);
                    pos = buffer.length();
                }
            }
            // Checks whatever remains after the last full chunk.
            check(buffer);
        } catch (FileNotFoundException fnfe) {
            LogUtils.logException(fnfe);
        } catch (IOException ioe) {
            LogUtils.logException(ioe);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ioe) {
                LogUtils.logException(ioe);
            }
        }
    }
    
    
    public void check( StringBuilder buffer ){
        String sDate = "";
        String sNote = "";
        Matcher m1 = startDatepattern.matcher(buffer.toString());
        if ( m1.find() ){
            int startDateLen = m1.end();
            Matcher m2 = endDatepattern.matcher(buffer.substring(startDateLen, buffer.length()));
            if ( m2.find() ) {
                // m2 searched only the text after "<DATE>", so its start is shifted back to a
                // buffer index. If "<DATE>" ends at 6 and "</DATE>" starts 10 characters further
                // on, the date is characters 6 to 15.
                int endDateLen = startDateLen + m2.start();
                sDate = buffer.substring(startDateLen, endDateLen);
                // Now move past
                int noteStart = startDateLen + endDateLen;
                Matcher m3 = startNotepattern.matcher(buffer.substring(noteStart, buffer.length()));
                if ( m3.find() ) {
                    int startNoteLength = m3.end();
                    Matcher m4 = endNotepattern.matcher(buffer.substring(noteStart+startNoteLength, buffer.length()));
                    if ( m4.find() ) {
                        int endNoteLength = m4.start();
                               sNote = buffer.substring(noteStart+startNoteLength, noteStart+startNoteLength+endNoteLength);
                               addNote(sDate, sNote);
                               // The buffer is replaced by the text after "</NOTE>" and checked
                               // again, so every complete record in one buffer is added. Each
                               // record adds one level of recursion.
                               check(buffer.replace(0, buffer.length(), buffer.substring(noteStart+startNoteLength+m4.end(), buffer.length())));
                    } else {
                        // The record is incomplete in this buffer, so it is kept from its "<DATE>"
                        // and more text is read.
                        createBufferStartingFrom(buffer, m1);
                    }
                } else {
                    createBufferStartingFrom(buffer, m1);
                }
            } else {
                createBufferStartingFrom(buffer, m1);
            }
        } else {
            // No start date found, so re-read from the end of the buffer
            // unless we are at EOF
            if (!EOF) createBufferStartingFrom(buffer); 
        }
    }
    
    /**
     * Keeps the text from the matched "<DATE>" onward, reads a fresh chunk and puts the kept text
     * in front before checking again. At end of input it returns, and the partial record is not
     * added.
     */
    private void createBufferStartingFrom( StringBuilder buffer, Matcher m1 ){
        String outStr = buffer.substring(m1.start(), buffer.length());
        if (EOF) return;
        try {
          readIntoBuffer(buffer);
          buffer.insert(0, outStr);
          check(buffer);
        } catch (IOException ioe){
            LogUtils.logException(ioe);
        }
    }
    
    
    private void createBufferStartingFrom( StringBuilder buffer ){
        // keep the last few chars in case a tag was split across reads
        String outStr = buffer.substring(buffer.length() > 6 ? buffer.length() - 6 : 0, buffer.length());
        try {
          // The kept characters are pushed back onto the reader so the next chunk starts with
          // them.
          reader.unread(outStr.toCharArray());
          readIntoBuffer(buffer);
          check(buffer);
        } catch (IOException ioe){
            LogUtils.logException(ioe);
        }
    }
    
    /**
     * Clears the buffer, then reads until end of input or until the buffer passes 2000 characters.
     */
    private void readIntoBuffer(StringBuilder buffer) throws IOException {
        int rdd = -1;
        buffer.setLength(0);
        while ((rdd = reader.read()) >= 0 && buffer.length() <= 2000){
            buffer.append((char)rdd);
        }
        // The character read by the last loop test is appended here so that it is not lost.
        buffer.append((char)rdd);
    
        if (rdd < 0) {
            EOF = true;
        }
    }
    
    private void addNote( String date, String note ){
        PatientNote patientNote = new PatientNote();
        patientNote.setNote(note);
        try{
            // Dates are parsed as yyyy-MM-dd. If parsing fails, the error is logged and the note
            // is still added with no date set.
            patientNote.setNoteDate(Utils.stringToDate(date, "yyyy-MM-dd"));
        } catch (ParseException pe) {
            LogUtils.logException(pe);
        }
        noteList.add(patientNote);
    }
    
    public PatientNote[] getNotes() {
        // A new array is built on every call.
        notes = new PatientNote[noteList.size()];
        noteList.toArray(notes);
        return notes;
    }
}
