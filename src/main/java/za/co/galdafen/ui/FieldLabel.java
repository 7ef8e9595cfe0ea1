package za.co.galdafen.ui;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Enhanced label for use in the right hand column
 */
@SuppressWarnings("serial")
public class FieldLabel extends JLabel {

	/**
	 * The font used by this label
	 */
	private static Font boldFont = new Font("Arial", Font.PLAIN, 11);
	
	/**
	 * @param text 
	 * @param icon
	 * @param horizontalAlignment
	 */
	public FieldLabel(String text, Icon icon, int horizontalAlignment) {
		super(text, icon, horizontalAlignment);
		init();
	}

	/**
	 * @param text 
	 * @param horizontalAlignment
	 */
	public FieldLabel(String text, int horizontalAlignment) {
		super(text, horizontalAlignment);
		init();
	}

	/**
	 * @param text 
	 */
	public FieldLabel(String text) {
		super(text);
		init();
	}

	/**
	 * @param icon
	 * @param horizontalAlignment
	 */
	public FieldLabel(Icon icon, int horizontalAlignment) {
		super(icon, horizontalAlignment);
		init();
	}

	/**
	 * @param icon
	 */
	public FieldLabel(Icon icon) {
		super(icon);
		init();
	}

	public FieldLabel() {
		super();
		init();
	}

	/**
	 * Initializes the instance output
	 */
	private void init() {
		setFocusable(false);
		// The font is plain despite the field's name; labels are kept out of the focus cycle so
		// tabbing skips them.
		setFont(boldFont);
	}
}
