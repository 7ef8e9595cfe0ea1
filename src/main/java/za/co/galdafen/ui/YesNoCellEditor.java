/*
 * Replaces the uppercase document with a YesNoDocument and centres the field's text.
 */
package za.co.galdafen.ui;

import javax.swing.JTextField;

public class YesNoCellEditor extends UppercaseTextCellEditor
{
	public YesNoCellEditor()
	{
		super();
		editor.setDocument(new YesNoDocument());
		editor.setHorizontalAlignment(JTextField.CENTER);
	}
}
