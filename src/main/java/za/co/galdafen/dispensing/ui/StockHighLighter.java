/*
 * IconHighlighter for the cells chosen by a highlight predicate, constructed together with an
 * array of marker icons. Highlighting itself is handed unchanged to IconHighlighter's own
 * doHighlight.
 */
package za.co.galdafen.dispensing.ui;

import java.awt.Component;

import javax.swing.Icon;

import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.IconHighlighter;

class StockHighLighter extends IconHighlighter
{
	private Icon[] markerIcons;

	public StockHighLighter(HighlightPredicate predicate, Icon[] markerIcons)
	{
		super(predicate);
		this.markerIcons = markerIcons;
	}
	
	@Override
	protected Component doHighlight(Component component, ComponentAdapter adapter)
	{
    return super.doHighlight(component, adapter);
	}
}
