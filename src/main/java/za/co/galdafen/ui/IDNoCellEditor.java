package za.co.galdafen.ui;

import za.co.galdafen.oaf.components.text.NumberDocument;

/**
 *  A cell editor for ID Numbers
 */
public class IDNoCellEditor extends UppercaseTextCellEditor {
	
	public IDNoCellEditor() {
		// Limits entry to 13 characters via NumberDocument.
		editor.setDocument(new NumberDocument(13));
		setInputHint(Strings.getString("idInfoText"));
	}
}
