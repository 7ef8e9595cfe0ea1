/*
 * Decimal cell editor whose document is built with 999999.99 and drops an insert consisting of a
 * single space.
 */
package za.co.galdafen.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

import za.co.galdafen.oaf.components.table.DecimalCellEditor;
import za.co.galdafen.oaf.components.text.DecimalDocument;

public final class NoBeepDecimalEditor extends DecimalCellEditor {
	
	public NoBeepDecimalEditor() {
		editor.setDocument( new DecimalDocument( 999999.99 ) {
			public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
				// Only an exact one-space string is dropped. Text that contains spaces among other
				// characters still goes to the decimal document.
				if( str.equals(" ") ) // Silently ignore a single space
					return;
				super.insertString( offset, str, a );
			}
		});
	}
}
