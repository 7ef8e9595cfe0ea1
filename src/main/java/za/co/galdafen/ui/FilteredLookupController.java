package za.co.galdafen.ui;

import java.awt.Point;
import java.awt.event.FocusEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;

/**
 * This class is a subclass of LookupController that overrides a couple of key
 * methods in order to provide better filtering behaviour.
 */
public class FilteredLookupController extends LookupController {

	/**
	 * Constructor.
	 * 
	 * @param editor
	 *            The editor.
	 * @param lookup
	 *            The lookup.
	 * @param x
	 *            x-offset from editor.
	 * @param y
	 *            y-offset from editor.
	 */
	public FilteredLookupController(JTextComponent editor, Lookup lookup,
			int x, int y) {
		super(editor, lookup, x, y);
	}

	/**
	 * Override FocusListener's abstract method. Placeholder.
	 */
	@Override
	public void focusGained(FocusEvent e) {
	}

	/**
	 * Override DocumentListener's method. Auto-popup onto screen to choose the
	 * desired entry. Filter the results for what has already been entered.
	 */
	@Override
	public void insertUpdate(DocumentEvent e) {
		// A change that leaves the field empty opens no popup.
		if (editor.getText().length() <= 0)
			return;

		// Text set programmatically while the field is unfocused must not pop up the list.
		if (editor.hasFocus()) { // Don't want popup unless editor has focus
			// The popup is placed below the editor, offset by the given x and y, then converted to
			// screen coordinates.
			Point point = new Point(x, y + editor.getSize().height);

			SwingUtilities.convertPointToScreen(point, editor);

			// The filter runs before showing, so the popup opens with matches for the current
			// text.
			lookup.find(editor.getText());
			showPopup(point);
		}
	}

	/**
	 * Override DocumentListener's method. Try to keep filtered lookup active
	 * while entries are being removed. If all text is removed, kill the popup.
	 */
	@Override
	public void removeUpdate(DocumentEvent e) {
		// Clearing the field closes the popup rather than showing an unfiltered list.
		if (editor.getText().length() == 0)
			killPopup();
		else
			super.removeUpdate(e);
	}
}
