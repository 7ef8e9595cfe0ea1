/*
 * Highlights the cells that match the given predicate by setting their foreground to a fixed dark
 * blue, leaving the background and selection colours unset.
 */
package za.co.galdafen.dispensing.ui;

import java.awt.Color;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

class FormularyColorHighlihgter extends ColorHighlighter {
	public FormularyColorHighlihgter(HighlightPredicate predicate) {
		super(predicate, null, Color.decode("#0F3459"), null, null);
	}
}
