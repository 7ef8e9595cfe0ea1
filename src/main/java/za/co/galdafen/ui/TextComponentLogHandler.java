package za.co.galdafen.ui;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import za.co.galdafen.utils.logging.LogUtils;

/**
 * Text component log handler for quick and dirty logging into a text component.
 */
public class TextComponentLogHandler extends Handler {

	private JTextComponent editor;

	/**
	 * Constructs an instance of TextComponentLogHandler that acts as a log handler
	 * appending messages (not including severe) to the specified text component.
	 * @param editor The text component to append log messages to.
	 */
	public TextComponentLogHandler(JTextComponent editor) {
		this.editor = editor;
	}
	
	public void close() throws SecurityException {
	}

	public void flush() {
	}

	public void publish(LogRecord record) {
		// SEVERE records are always dropped, whatever level is set on the handler.
		if (record.getLevel().intValue() < getLevel().intValue() || record.getLevel().equals(Level.SEVERE))
			return;
		try {
			// Waits until the text is added; on the event thread itself the text is added directly.
			if (SwingUtilities.isEventDispatchThread())
				new AppendRecord(record).run();
			else
				SwingUtilities.invokeAndWait(new AppendRecord(record));
		} catch (InterruptedException ie) {
			LogUtils.logException(ie);
		} catch (InvocationTargetException ite) {
			LogUtils.logException(ite);
		}
	}
	
    /**
     * Internal runnable.
     */
    private class AppendRecord implements Runnable {
    	private LogRecord record;
		
		public AppendRecord(LogRecord record) {
    		this.record = record;
    	}

		public void run() {
			try {
		    	Document doc = editor.getDocument();
		    	Formatter f = getFormatter();
		    	String txt;
		    	if (f == null) {
		    		txt = record.getMessage();
		    	} else {
		    		txt = f.format(record);
		    	}
				// Each record is added at the end of the document on its own line.
				doc.insertString(doc.getLength(), txt + "\n", null);
			} catch (BadLocationException bad) {
				LogUtils.logException(bad);
			}
	    }	    	
	}
}
