/*
 * Replaces the text of cells in one model column with a centred "AUTO" whenever the given
 * predicate matches the row.
 */
package za.co.galdafen.payments.ui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.decorator.AbstractHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

public class WriteOffHighlighter extends AbstractHighlighter {

	private int column;

	public WriteOffHighlighter(HighlightPredicate predicate, int column) {
		super(predicate);
		this.column = column;
	}

	@Override
	protected Component doHighlight(Component component, ComponentAdapter adapter) {
		// adapter.column is a view index, so it is converted to the model index to keep matching
		// the right column after columns are moved or hidden.
		if (adapter.viewToModel(adapter.column) == column) {
			// Expects the renderer component to be a JLabel, as the default table cell renderers
			// are.
			final JLabel l = (JLabel) component;
			l.setHorizontalAlignment(SwingConstants.CENTER);
			l.setText("AUTO");
			return l;
		}
		return component;
	}

}
