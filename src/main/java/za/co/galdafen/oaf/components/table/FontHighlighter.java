package za.co.galdafen.oaf.components.table;

import java.awt.Component;
import java.awt.Font;

import org.jdesktop.swingx.decorator.AbstractHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

import za.co.galdafen.utils.Utils;

public class FontHighlighter extends AbstractHighlighter {

	private Font font;
	
	public FontHighlighter(Font font) {
		this(null, font);
	}
	
	/**
	 * @param predicate the predicate deciding which cells are highlighted
	 * @param font the font to use for highlighting
	 */
	public FontHighlighter(HighlightPredicate predicate, Font font) {
		super(predicate);
		
		this.font = font;
		
	}

	/* (non-Javadoc)
	 * @see org.jdesktop.swingx.decorator.AbstractHighlighter#doHighlight(java.awt.Component, org.jdesktop.swingx.decorator.ComponentAdapter)
	 */
	protected Component doHighlight(Component component,
			ComponentAdapter adapter) {

		// A null font is set as is, so the component falls back to inheriting its parent's font.
		component.setFont(font);
		
		return component;
	}

	/**
	 * Sets the font to use for highlighting.
	 * 
	 * @param font Font to use for highlighting, may be <code>null</code>
	 */
	public final void setFont(Font font) {
		
		// Equal fonts fire no change event, avoiding needless repaints of highlighted tables.
		if (Utils.equals(font,this.font)) 
			return;
		
		this.font = font;
		fireStateChanged();
	}


}
