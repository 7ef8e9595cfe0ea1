package za.co.galdafen.ui;

import static org.junit.Assert.assertEquals;

import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * What a user types into a masked cell is what the table gets when editing stops, also when it
 * stops by a click on another cell (before the field has lost focus and committed its text).
 */
public class MaskedCellEditorsTest {

	@Test
	public void typedRepeatsReachTheTable() {
		RepeatsCellEditor editor = new RepeatsCellEditor();
		// The editor's component is its text field.
		JTextComponent field = (JTextComponent) editor.getTableCellEditorComponent(new JTable(), "1 of 2", true, 0, 0);
		// The text is changed without a focus loss; the value must come from the field's current
		// text, as when a click on another cell stops editing.
		field.setText("3 of 5");
		assertEquals("3 of 5", editor.getCellEditorValue());
	}

	@Test
	public void typedExpiryReachesTheTable() {
		MonthYearCellEditor editor = new MonthYearCellEditor();
		JTextComponent field = (JTextComponent) editor.getTableCellEditorComponent(new JTable(), "01/2027", true, 0, 0);
		field.setText("06/2028");
		assertEquals("06/2028", editor.getCellEditorValue());
	}
}
