package za.co.galdafen.reactor.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * List cell renderer that shows each value as the HTML its {@link HTMLTemplate} makes of it.
 */
public class HTMLListCellRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	private final HTMLTemplate template;

	public HTMLListCellRenderer(HTMLTemplate template) {
		this.template = template;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
	    boolean cellHasFocus) {
		// The template's fragment is wrapped in html tags so the label renders it as HTML.
		// Selection and focus colours still come from the default renderer.
		return super.getListCellRendererComponent(list, "<html>" + template.bind(value) + "</html>", index,
		    isSelected, cellHasFocus);
	}
}
