package za.co.galdafen.billing.ui;

import java.awt.Dimension;

import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.FilteredLookupController;

/**
 * Provides a list of employers available in the <code>Database</code> as
 * a lookup table.
 * 
 */
public class EmployerNameLookup extends AbstractLookup {
	/**
	 * Attach a new instance of an employer lookup to
	 * the specified text component.
	 * @param tf
	 * 				The text field to which the lookup will be attached.
	 * @return	A reference to the attached lookup.
	 */
	public static final EmployerNameLookup attachEmployerNameLookup(JTextComponent tf) {
		// Zero offsets, and width and height 0, which makes the width follow the text field.
		return attachEmployerNameLookup(tf, 0, 0, 0, 0);
	}
	
	/**
	 * Attach a new instance of an employer lookup to
	 * the specified text component.
	 * @param tf
	 * 				The text field to which the lookup will be attached.
	 * @param xOffset
	 * 				The horizontal offset of the lookup.
	 * @param yOffset
	 * 				The vertical offset of the lookup.
	 * @param xSize
	 * 				The initial width in pixels of the lookup; 0 uses the text field's width.
	 * @param ySize
	 * 				The initial height in pixels of the lookup.
	 * @return	A reference to the attached lookup.
	 */
	public static final EmployerNameLookup attachEmployerNameLookup(JTextComponent tf, int xOffset, int yOffset,
			int xSize, int ySize) {
		EmployerNameLookup eQ = getEmployerNameLookup(tf, xSize, ySize);
		// The controller connects the field's typing to the lookup; its reference is not kept
		// here.
		new FilteredLookupController(tf, eQ, xOffset, yOffset);
		return eQ;
	}
	
	private static final EmployerNameLookup getEmployerNameLookup(JTextComponent tf, int xSize, int ySize) {
		// Width 0 means the text field's preferred width, e.g. xSize 0 on a 250-pixel field gives
		// 250 wide; height is always used as given.
		Dimension d = new Dimension(xSize == 0 ? tf.getPreferredSize().width : xSize, ySize);
		return new EmployerNameLookup(d);
	}

	/**
	 * Creates a new lookup item.
	 */
	public EmployerNameLookup(Dimension size) {
		super(size);
		setTableModel(new EmployerLookupTableModel());
		// Column 0 minimum 330 is above its preferred 230, so the name column shows at least 330
		// pixels.
		TableColumnModel tcm = lookupTable.getColumnModel();
		tcm.getColumn(0).setPreferredWidth(230);
		tcm.getColumn(0).setMinWidth(330);
		tcm.getColumn(1).setPreferredWidth(50);
		tcm.getColumn(1).setMinWidth(50);
	}

	/**
	 * @return
	 * 				The text of the selected row in the "Name"-column.
	 */
	public String getSelectedText() {
			// An empty string, not null, means nothing is selected.
			if (lookupTable.getSelectedRow() < 0)
				return "";
			return lookupTable.getValueAt(lookupTable.getSelectedRow(), 0).toString();
	}
	
	@Override
	public void find(String filter) {
		((EmployerLookupTableModel) tableModel).setFilter(filter);
		// Selects the first match so that accepting the lookup picks it without moving the cursor.
		if (tableModel.getRowCount() > 0)
			lookupTable.getSelectionModel().setSelectionInterval(0, 0);
	}
    
    @Override
    public Object getSelectedObjectKey() {
        // Returns "" with no selection, whereas the model's getKey would give null.
        if (lookupTable.getSelectedRow() < 0)
            return "";
        return tableModel.getKey(lookupTable.getSelectedRow());
    }
    
    /**
     * Reloads rows without changing the selection, unlike find.
     */
    public void setFilter(String filter) {
        ((EmployerLookupTableModel) tableModel).setFilter(filter);
    }
}
