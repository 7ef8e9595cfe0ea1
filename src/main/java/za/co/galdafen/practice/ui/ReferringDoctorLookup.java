package za.co.galdafen.practice.ui;

import java.awt.Dimension;
import java.beans.Beans;

import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;

import za.co.galdafen.practice.ReferringDoctor;
import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.LookupController;

public class ReferringDoctorLookup extends AbstractLookup {

	/**
	 * The two int arguments are passed on to LookupController as they stand; a width of 0 means
	 * the text field's preferred width.
	 */
	public static final ReferringDoctorLookup attachLookup(JTextComponent c, int r, int c1, int width, int height) {
		ReferringDoctorLookup referringDoctorMPLookup = getLookup(c, width, height);
		LookupController lc = new LookupController(c, referringDoctorMPLookup, r, c1) {
			@Override
			public void removeUpdate(DocumentEvent e) {
				// do nothing
			}
		};
		lc.setFixedList(false);
		return referringDoctorMPLookup;
	}

	private static final ReferringDoctorLookup getLookup(JTextComponent c, int width, int height) {
		Dimension size = new Dimension(width == 0 ? c.getPreferredSize().width : width, height);
		return new ReferringDoctorLookup(size);
	}	

	private ReferringDoctorLookup(Dimension d) {
		super(d, true, true);
		
		ReferringDoctorLookupTableModel model = new ReferringDoctorLookupTableModel();
		// Data loads only at run time, so GUI builders can create the lookup without reaching the
		// cache.
		if (!Beans.isDesignTime())
			model.reload();
		setTableModel(model);
	}
	
	/**
	 * @see za.co.galdafen.ui.AbstractLookup#getSelectedText()
	 */
	public String getSelectedText() {
		if (lookupTable.getSelectedRow() < 0)
			return null;
		// The table model holds the key, return the Name from the table
		return lookupTable.getValueAt(lookupTable.getSelectedRow(), lookupTable.convertColumnIndexToView(0)).toString();
	}

	/**
	 * @see za.co.galdafen.ui.AbstractLookup#getSelectedObjectKey()
	 */
	public Object getSelectedObjectKey() {
		if (lookupTable.getSelectedRow() < 0)
			return "";
		// The selected view row is converted to a model row before the key is looked up.
		return ((ReferringDoctorLookupTableModel) tableModel).getKey(lookupTable.convertRowIndexToModel(lookupTable.getSelectedRow()));
	}

	/**
	 * @see za.co.galdafen.ui.AbstractLookup#find(java.lang.String)
	 */
	public void find(String searchFor) {

		int rowToFind = -1;
		if (searchFor != null && searchFor.length() != 0)
			rowToFind = ((ReferringDoctorLookupTableModel) tableModel).find(searchFor);

		if (rowToFind < 0)
			lookupTable.clearSelection();
		else
			lookupTable.getSelectionModel().setSelectionInterval(lookupTable.convertRowIndexToView(rowToFind), lookupTable.convertRowIndexToView(rowToFind));
	}

	public void setColumnWidth(int column, int width) {
		lookupTable.getColumnModel().getColumn(column).setPreferredWidth(width);
	}

	/**
	 * @param viewIndex
	 *            the index of the selected row in the table
	 * @return the Referring Doctor at that view index
	 */
	public ReferringDoctor getDoctor(int viewIndex) {
		if (viewIndex < 0)
			return null;
		return ((ReferringDoctorLookupTableModel) tableModel).getReferringDoctor(lookupTable.convertRowIndexToModel(viewIndex));
	}

	/**
	 * Highlights a doctor
	 * 
	 * @param r
	 *            the doctor to highlight
	 */
	public void select(ReferringDoctor r) {
		int modelIndex = ((ReferringDoctorLookupTableModel) tableModel).indexOf(r);
		if (modelIndex > -1) {
			lookupTable.getSelectionModel().setSelectionInterval(lookupTable.convertRowIndexToView(modelIndex), lookupTable.convertRowIndexToView(modelIndex));
			lookupTable.getColumnModel().getSelectionModel().setSelectionInterval(lookupTable.convertRowIndexToView(0),0);
		}
	}

	/**
	 * Reloads the lookup.
	 */
	public void reload() {
		((ReferringDoctorLookupTableModel) tableModel).reload();
	}

}
