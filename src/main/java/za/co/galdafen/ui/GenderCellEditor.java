/*
 * Turns the inherited text editor into a gender editor: centred input limited by a gender
 * document, plus a Genders lookup.
 */
package za.co.galdafen.ui;

import javax.swing.SwingConstants;

import za.co.galdafen.oaf.components.text.GenderDocument;

/**
 * A cell editor for gender
 */
public class GenderCellEditor extends UppercaseTextCellEditor {

	public GenderCellEditor() {
		editor.setDocument(new GenderDocument());
		editor.setHorizontalAlignment(SwingConstants.CENTER);
		Lookups.attachSimpleLookup("Genders", editor, 0, 0, 20, 0);
	}
}
