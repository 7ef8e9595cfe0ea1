/*
 * A text cell editor whose field gets an UppercaseDocument, with maxLen passed to it by the second
 * constructor.
 */
package za.co.galdafen.ui;

import za.co.galdafen.oaf.components.table.TextCellEditor;
import za.co.galdafen.oaf.components.text.UppercaseDocument;

public class UppercaseTextCellEditor extends TextCellEditor
{
	public UppercaseTextCellEditor()
	{
		editor.setDocument(new UppercaseDocument());
	}
	
	public UppercaseTextCellEditor(int maxLen)
	{
		editor.setDocument(new UppercaseDocument(maxLen));
	}
}
