/*
 * Uppercase title cell editor: attaches the "Titles" lookup to its editor and installs a fresh
 * UppercaseDocument.
 */
package za.co.galdafen.ui;

import za.co.galdafen.oaf.components.text.UppercaseDocument;

public class TitleCellEditor extends UppercaseTextCellEditor {
    
	public TitleCellEditor() {
		Lookups.attachSimpleLookup("Titles", editor, 0, 0, 40, 0);  
		super.setDocument(new UppercaseDocument(5));		
	}
}
