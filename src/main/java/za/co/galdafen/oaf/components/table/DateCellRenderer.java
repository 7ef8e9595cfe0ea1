package za.co.galdafen.oaf.components.table;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A renderer that formats dates according to the specified format.
 * <br>Uses dd/MM/yyyy as the default format.
 *
 */
public class DateCellRenderer extends DefaultTableCellRenderer {

	/**
	 * Formats dates.
	 */
	private SimpleDateFormat df;
	

	public DateCellRenderer() {
		this(null);
	}
	
	/**
	 * Creates a new renderer using the specified date format.
	 * @param dateFormat the date format in which to display dates
	 */
	public DateCellRenderer(String dateFormat) {
		
		// A null format falls back to dd/MM/yyyy. SimpleDateFormat is not thread-safe, but
		// renderers run on the event dispatch thread.
		if (dateFormat == null) {
			df = new SimpleDateFormat("dd/MM/yyyy");
		} else {
			df = new SimpleDateFormat(dateFormat);
		}
		setHorizontalAlignment(SwingConstants.CENTER);
	}
	
	public DateCellRenderer(String dateFormat, int alignment) {
		
		if (dateFormat == null) {
			df = new SimpleDateFormat("dd/MM/yyyy");
		} else {
			df = new SimpleDateFormat(dateFormat);
		}
		// Horizontal alignment is always centred; the alignment argument sets vertical alignment
		// only.
		setHorizontalAlignment(SwingConstants.CENTER);
		setVerticalAlignment(alignment);
	}


	/**
	 * @see DefaultTableCellRenderer#setValue(Object)
	 */
	protected void setValue(Object value) {
		
		String s = "";

		if (value != null) {
			// A non-null value that is not a Date throws ClassCastException here.
			s = df.format((Date)value);
		}
		
		setText(s);
	}
	
}
