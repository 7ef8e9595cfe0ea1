/*
 * Provides a lookup list of scheme names for a text component. The static attach methods build a
 * sized lookup, grey out rows ending in (DISC), and bind it to the text component through a
 * FilteredLookupController. find reloads the SchemeLookupTableModel with a filter and points the
 * selection anchor and lead at the first row. A selected row reads back as the scheme name for the
 * text and as the scheme code for the key.
 */
package za.co.galdafen.medicalaids.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;

import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.FilteredLookupController;

public class SchemeLookup extends AbstractLookup {
 
	public static final SchemeLookup attachSchemeLookup(JTextComponent parent) {
		// Zero offsets, width and height: the width then follows the text component's preferred
		// width and the height is zero.
		return attachSchemeLookup(parent, 0, 0, 0, 0);
	}

	public static final SchemeLookup attachSchemeLookup(JTextComponent parent, int offX, int offY, int width, int height) {
        SchemeLookup look = getSchemeLookup(parent, width, height);
        new FilteredLookupController(parent, look, offX, offY);
        return look;
	}
	
	private static final SchemeLookup getSchemeLookup(JTextComponent parent, int width, int height) {
        // A width of 0 means the parent's preferred width at this moment. For example, width 0 on
        // a field preferring 150 pixels gives 150 wide by the given height.
        Dimension size = new Dimension(width==0?parent.getPreferredSize().width:width, height);
        SchemeLookup look = new SchemeLookup(size);
		
		 HighlightPredicate predicate = new HighlightPredicate() {
			 
		     public boolean isHighlighted(Component renderer, ComponentAdapter adapter) {
				// Grey out rows whose name ends with "(DISC)"
		    	 Object val = adapter.getValue(0);
		    	 return (val!=null) && (val.toString().endsWith("(DISC)"));
		     }
		 };
		 // A null background leaves each matching row's background as it is and only turns its
		 // text grey.
		 ColorHighlighter highlighter = new ColorHighlighter(predicate, null,
                 Color.GRAY);

		 look.lookupTable.setHighlighters(new Highlighter[] {highlighter });
		
		return look;

	}

	
	public SchemeLookup(Dimension size) {
		super(size);
        setTableModel(new SchemeLookupTableModel());
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.ui.AbstractLookup#getSelectedText()
	 */
	@Override
	public String getSelectedText() {
		// With no row selected, the result is an empty string rather than null; a null cell also
		// gives an empty string.
		if (lookupTable.getSelectedRow() < 0) {
			return "";
		}
		Object val = lookupTable.getValueAt(lookupTable.getSelectedRow(), 0);
		return (val == null) ? "" : val.toString();
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.ui.AbstractLookup#find(java.lang.String)
	 */
	@Override
	public void find(String partial) {
        ((SchemeLookupTableModel) tableModel).setFilter(partial);
        // Anchor and lead move to row 0 only when the filter matched something, since an empty
        // table has no row 0.
        if (tableModel.getRowCount()>0) {
            lookupTable.getSelectionModel().setAnchorSelectionIndex(0);
            lookupTable.getSelectionModel().setLeadSelectionIndex(0);
        }
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.ui.AbstractLookup#getSelectedObjectKey()
	 */
	@Override
	public Object getSelectedObjectKey() {
		// No selection gives an empty string, while a selected row gives the scheme code held by
		// the model.
		if (lookupTable.getSelectedRow() < 0) {
			return "";
		}
		return tableModel.getKey(lookupTable.getSelectedRow()); 
	}

}
