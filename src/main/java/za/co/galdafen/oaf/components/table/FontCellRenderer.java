/*
 * Renders list entries through a shared DefaultListCellRenderer. A Font entry is shown as its
 * family name in that font, while any other entry shows empty text in the list's font and colour.
 */
package za.co.galdafen.oaf.components.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renders list entries that are fonts, showing each font's family name in that font.
 */
public class FontCellRenderer implements ListCellRenderer {

	protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

	/* (non-Javadoc)
	 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
	 */
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Color fontColor = null;
		JLabel renderer = null;
		Font displayFont = null;
		String displayText = "";
		// The default renderer supplies the selection colours and border first; text and font are
		// then overwritten.
		renderer = (JLabel) this.defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof Font) {
			displayFont = (Font) value;
			displayText = displayFont.getFamily();
		} else {
			displayFont = list.getFont();
			fontColor = list.getForeground();
		}
		// Selected entries keep the selection foreground set by the default renderer.
		if (!isSelected) {
			renderer.setForeground(fontColor);
		}
		renderer.setText(displayText);
		renderer.setFont(displayFont);
		return renderer;
	}

}
